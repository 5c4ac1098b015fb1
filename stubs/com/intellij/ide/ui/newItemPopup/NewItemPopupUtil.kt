// Stand-in for the host IDE platform: the "new item" popup, an undecorated dialog holding the content.
package com.intellij.ide.ui.newItemPopup

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.util.Disposer
import java.awt.*
import java.awt.event.KeyEvent
import javax.swing.*

object NewItemPopupUtil {
  // Ignores preferableFocusComponent, which the platform's popup focuses when shown.
  fun createNewItemPopup(title: String, content: JComponent, preferableFocusComponent: JComponent?): JBPopup = NewItemPopup(title, content)
}

// Headless, no window is made; Escape disposes the popup.
private class NewItemPopup(title: String, content: JComponent) : JBPopup {
  private val myDialog = if (GraphicsEnvironment.isHeadless()) null else JDialog().apply {
    isUndecorated = true
    contentPane = JPanel(BorderLayout()).apply {
      border = BorderFactory.createLineBorder(Color.GRAY)
      add(JLabel(title).apply { border = BorderFactory.createEmptyBorder(4, 8, 4, 8) }, BorderLayout.NORTH)
      add(content)
    }
    rootPane.registerKeyboardAction({ Disposer.dispose(this@NewItemPopup) }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                                    JComponent.WHEN_IN_FOCUSED_WINDOW)
  }

  override var isUiVisible = false
    set(value) { field = value; myDialog?.isVisible = value }
  override var minimumSize = Dimension()
    set(value) { field = value; myDialog?.minimumSize = value }

  override fun showInBestPositionFor(dataContext: DataContext) {
    // Centers on screen, ignoring dataContext, which the platform uses to place the popup.
    myDialog?.run { pack(); setLocationRelativeTo(null) }
    isUiVisible = true
  }

  override fun dispose() {
    myDialog?.dispose()
  }
}
