// Stand-in for the host IDE platform: a transparent panel.
package com.intellij.ui.components.panels

class NonOpaquePanel : javax.swing.JPanel() {
  init {
    isOpaque = false
  }
}
