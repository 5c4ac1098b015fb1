// Stand-in for the host IDE platform: the text field component.
package com.intellij.ui.components

open class JBTextField : javax.swing.JTextField()
