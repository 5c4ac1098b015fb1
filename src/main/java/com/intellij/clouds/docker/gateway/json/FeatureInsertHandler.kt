/*
 * Completion insert handler that, after the chosen item is processed by surroundWithQuotes,
 * appends an object-valued entry and then repositions the caret.
 */
package com.intellij.clouds.docker.gateway.json

import com.intellij.codeInsight.completion.InsertHandler
import com.intellij.codeInsight.completion.InsertionContext
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorModificationUtil

internal object FeatureInsertHandler : InsertHandler<LookupElement> {
  override fun handleInsert(context: InsertionContext, item: LookupElement) {
    val editor: Editor = context.editor
    surroundWithQuotes(context, item)
    // The caret ends up after the comma, so subtracting 2 below steps back over the comma and the
    // closing brace. That 2 must change if this text changes.
    EditorModificationUtil.insertStringAtCaret(editor, " : {},")
    val currPos = editor.caretModel.currentCaret.offset
    // place the caret inside the inserted braces
    editor.caretModel.moveToOffset(currPos - 2)
  }
}
