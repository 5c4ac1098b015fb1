// Stand-in for the host IDE platform: fonts, borders and standard icons.
package com.intellij.util.ui

import com.intellij.ui.blankIcon
import java.awt.Font
import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.UIManager
import javax.swing.border.Border

class JBFont private constructor(font: Font) : Font(font) {
  fun asBold() = JBFont(deriveFont(Font.BOLD))

  companion object {
    fun h3() = JBFont(Font(Font.DIALOG, Font.PLAIN, 16))
  }
}

object JBUI {
  object Borders {
    fun empty(): Border = BorderFactory.createEmptyBorder()
    /**
     * Unscaled, unlike the platform, which scales these insets for HiDPI.
     */
    fun empty(top: Int, left: Int, bottom: Int, right: Int): Border = BorderFactory.createEmptyBorder(top, left, bottom, right)
  }
}

object UIUtil {
  fun getErrorIcon(): Icon = UIManager.getIcon("OptionPane.errorIcon") ?: blankIcon()
}
