// Stand-in for the host IDE platform: the text field component.
package com.intellij.ui.components

class JBTextField : javax.swing.JTextField()
