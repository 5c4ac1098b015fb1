// Stand-in for the host IDE platform: a BorderLayout panel.
package com.intellij.util.ui.components

import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

class BorderLayoutPanel : JPanel(BorderLayout()) {
  fun addToCenter(component: JComponent) = add(component, BorderLayout.CENTER)
}
