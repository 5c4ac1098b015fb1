package com.intellij.clouds.docker.gateway.json

import com.intellij.codeInsight.completion.InsertHandler
import com.intellij.codeInsight.completion.InsertionContext
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.editor.EditorModificationUtil

// Turns a chosen option name into a quoted key and a colon, with the caret where the value goes.
internal object OptionInsertHandler : InsertHandler<LookupElement> {
  override fun handleInsert(context: InsertionContext, item: LookupElement) {
    surroundWithQuotes(context, item)
    EditorModificationUtil.insertStringAtCaret(context.editor, ": ")
  }
}

internal object OptionStringValueInsertHandler : InsertHandler<LookupElement> {
  override fun handleInsert(context: InsertionContext, item: LookupElement) = surroundWithQuotes(context, item)
}

// The caret ends up after the closing quote.
internal fun surroundWithQuotes(context: InsertionContext, item: LookupElement) {
  context.document.insertString(context.tailOffset, "\"")
  context.document.insertString(context.startOffset, "\"")
  context.editor.caretModel.moveToOffset(context.tailOffset)
}
