// Stand-in for the host IDE platform: completion lookup items.
package com.intellij.codeInsight.lookup

import com.intellij.codeInsight.completion.InsertHandler
import com.intellij.codeInsight.completion.InsertionContext
import javax.swing.Icon

abstract class LookupElement {
  abstract val lookupString: String

  open fun handleInsert(context: InsertionContext) {}
}

class LookupElementBuilder private constructor(
  override val lookupString: String,
  val typeText: String? = null,
  val insertHandler: InsertHandler<LookupElement>? = null,
) : LookupElement() {
  fun withTypeText(typeText: String?) = LookupElementBuilder(lookupString, typeText, insertHandler)
  /**
   * Drops the icon and returns this builder; the platform's builder returns one carrying the icon.
   */
  fun withIcon(icon: Icon?) = this
  fun withInsertHandler(handler: InsertHandler<LookupElement>) = LookupElementBuilder(lookupString, typeText, handler)

  override fun handleInsert(context: InsertionContext) {
    insertHandler?.handleInsert(context, this)
  }

  companion object {
    fun create(lookupString: String) = LookupElementBuilder(lookupString)
  }
}
