// Stand-in for the host IDE platform: icons, combo-box model and document listener helpers.
package com.intellij.ui

import java.awt.image.BufferedImage
import javax.swing.DefaultComboBoxModel
import javax.swing.Icon
import javax.swing.ImageIcon
import javax.swing.JPanel
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

internal fun blankIcon(): Icon = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))

object IconManager {
  @JvmStatic fun getInstance(): IconManager = this

  // Swing can't draw the SVG icons, so a found resource gives a blank icon.
  fun loadRasterizedIcon(path: String, classLoader: ClassLoader, cacheKey: Int, flags: Int): Icon =
    blankIcon().also { checkNotNull(classLoader.getResource(path)) { "Icon not found: $path" } }
}

object AnimatedIcon {
  object Default {
    val INSTANCE: Icon = blankIcon()
  }
}

class CollectionComboBoxModel<T> : DefaultComboBoxModel<T>() {
  @Suppress("UNCHECKED_CAST")
  val selected: T? get() = selectedItem as T?

  fun replaceAll(items: List<T>) {
    removeAllElements()
    items.forEach(::addElement)
  }
}

abstract class DocumentAdapter : DocumentListener {
  abstract fun textChanged(e: DocumentEvent)
  override fun insertUpdate(e: DocumentEvent) = textChanged(e)
  override fun removeUpdate(e: DocumentEvent) = textChanged(e)
  override fun changedUpdate(e: DocumentEvent) = textChanged(e)
}

class TextFieldWithAutoCompletionWithBrowseButton : JPanel()
