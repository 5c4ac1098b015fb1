// Stand-in for the host IDE platform: documents, editors and carets.
package com.intellij.openapi.editor

/**
 * Offset markers shift on each replace, and each editor has a single caret kept as a marker that
 * is not greedy to the right; no listeners, undo or write-access checks exist, unlike the
 * platform.
 */
class Document(text: CharSequence) {
  private var myText = text.toString()
  private val myMarkers = ArrayList<OffsetMarker>()

  var text: String
    get() = myText
    set(value) = replaceString(0, myText.length, value)

  fun insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)

  fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
    myText = myText.replaceRange(startOffset, endOffset, s)
    myMarkers.forEach { it.update(startOffset, endOffset - startOffset, s.length) }
  }

  internal fun marker(offset: Int, greedyToRight: Boolean) = OffsetMarker(offset, greedyToRight).also { myMarkers += it }
}

class OffsetMarker internal constructor(var offset: Int, private val myGreedyToRight: Boolean) {
  internal fun update(start: Int, oldLength: Int, newLength: Int) {
    val end = start + oldLength
    if (end < offset || end == offset && (oldLength > 0 || myGreedyToRight)) offset += newLength - oldLength
    else if (start < offset) offset = start
  }
}

class Editor(val document: Document) {
  val caretModel = CaretModel(document)
}

class CaretModel(document: Document) {
  val currentCaret = Caret(document)
  val offset get() = currentCaret.offset

  fun moveToOffset(offset: Int) = currentCaret.moveToOffset(offset)
}

class Caret(document: Document) {
  private val myMarker = document.marker(0, false)
  val offset get() = myMarker.offset

  fun moveToOffset(offset: Int) {
    myMarker.offset = offset
  }
}

object EditorModificationUtil {
  fun insertStringAtCaret(editor: Editor, s: String) {
    val offset = editor.caretModel.offset
    editor.document.insertString(offset, s)
    editor.caretModel.moveToOffset(offset + s.length)
  }
}
