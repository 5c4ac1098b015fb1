// Stand-in for the host IDE platform: dialogs, message boxes and input validation.
package com.intellij.openapi.ui

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Frame
import java.awt.GraphicsEnvironment
import javax.swing.*
import javax.swing.border.Border

/**
 * apply does nothing here, whereas the platform's DialogPanel pushes bound component values into
 * their properties.
 */
class DialogPanel : JPanel() {
  fun apply() {}
}

class ValidationInfo(val message: String, component: JComponent?)

class ComponentValidator(parentDisposable: com.intellij.openapi.Disposable) {
  private var myComponent: JComponent? = null
  private var myBorder: Border? = null

  fun installOn(component: JComponent) {
    myComponent = component
    myBorder = component.border
  }

  /**
   * Shows the message as a tooltip and a red line border, restoring the saved border on null,
   * instead of the platform's validation popup and outline.
   */
  fun updateInfo(info: ValidationInfo?) {
    myComponent?.run {
      toolTipText = info?.message
      border = if (info == null) myBorder else BorderFactory.createLineBorder(Color.RED)
    }
  }
}

abstract class DialogWrapper(project: com.intellij.openapi.project.Project?) {
  private var myDialog: JDialog? = null

  // Headless, the content is still built but no window is made.
  protected fun init() {
    val content = JPanel(BorderLayout()).apply {
      border = createContentPaneBorder()
      add(createCenterPanel())
      add(createButtonsPanel(mutableListOf()), BorderLayout.SOUTH)
    }
    if (GraphicsEnvironment.isHeadless()) return
    myDialog = JDialog(null as Frame?, true).apply {
      contentPane = content
      defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
      pack()
      setLocationRelativeTo(null)
    }
  }

  fun setSize(width: Int, height: Int) {
    myDialog?.run { setSize(width, height); setLocationRelativeTo(null) }
  }

  protected abstract fun createContentPaneBorder(): Border
  protected abstract fun createCenterPanel(): JComponent
  protected abstract fun createButtonsPanel(buttons: MutableList<out JButton>): JPanel

  fun show() {
    myDialog?.isVisible = true
  }

  /**
   * The exit code is ignored and the dialog is only disposed.
   */
  fun close(exitCode: Int) {
    myDialog?.dispose()
  }

  companion object {
    const val OK_EXIT_CODE = 0
    const val CANCEL_EXIT_CODE = 1
  }
}

interface DoNotAskOption {
  fun rememberChoice(isSelected: Boolean, exitCode: Int)
  fun shouldSaveOptionsOnCancel(): Boolean
  fun isSelectedByDefault(): Boolean

  abstract class Adapter : DoNotAskOption {
    override fun shouldSaveOptionsOnCancel() = false
    override fun isSelectedByDefault() = false
  }
}

object Messages {
  const val OK = 0
}

object MessageDialogBuilder {
  fun yesNo(title: String, message: String) = YesNo(title, message)

  class YesNo internal constructor(private val myTitle: String, private val myMessage: String) {
    private var myIcon: Icon? = null
    private var myYesText = "Yes"
    private var myNoText = "No"
    private var myType = JOptionPane.QUESTION_MESSAGE
    private var myDoNotAsk: DoNotAskOption? = null

    fun icon(icon: Icon?) = apply { myIcon = icon }
    fun yesText(text: String) = apply { myYesText = text }
    fun noText(text: String) = apply { myNoText = text }
    fun asWarning() = apply { myType = JOptionPane.WARNING_MESSAGE }
    fun doNotAsk(option: DoNotAskOption?) = apply { myDoNotAsk = option }

    // Headless, the answer comes from the system property dialog.answer (yes or no, default yes) and the
    // do-not-ask box keeps its default.
    fun guessWindowAndAsk(): Boolean {
      val doNotAsk = myDoNotAsk
      val box = JCheckBox("Do not ask again", doNotAsk?.isSelectedByDefault() == true)
      val exitCode = if (GraphicsEnvironment.isHeadless()) (if (System.getProperty("dialog.answer", "yes") == "yes") Messages.OK else 1)
      else JOptionPane.showOptionDialog(null, if (doNotAsk == null) myMessage else arrayOf(myMessage, box), myTitle,
                                        JOptionPane.YES_NO_OPTION, myType, myIcon, arrayOf(myYesText, myNoText), myYesText)
      if (doNotAsk != null && (exitCode == Messages.OK || doNotAsk.shouldSaveOptionsOnCancel())) doNotAsk.rememberChoice(box.isSelected, exitCode)
      return exitCode == Messages.OK
    }
  }
}
