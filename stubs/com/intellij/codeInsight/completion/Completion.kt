// Stand-in for the host IDE platform: code completion.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

open class CompletionContributor {
  open fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {}
}

class CompletionParameters(val position: PsiElement, val originalFile: PsiFile, editor: Editor, offset: Int)

class CompletionResultSet(val prefix: String) {
  val elements = ArrayList<LookupElement>()
  var isStopped = false
    private set

  fun addElement(element: LookupElement) {
    // Keeps elements containing the prefix anywhere, ignoring case; the platform's result set
    // matches through its prefix matcher instead.
    if (element.lookupString.contains(prefix, true)) elements += element
  }

  fun addAllElements(elements: Iterable<LookupElement>) = elements.forEach(::addElement)

  fun stopHere() {
    isStopped = true
  }
}

interface InsertHandler<T : LookupElement> {
  fun handleInsert(context: InsertionContext, item: T)
}

class InsertionContext(val editor: Editor, file: PsiFile, startOffset: Int, tailOffset: Int) {
  private val myStart = document.marker(startOffset, false)
  private val myTail = document.marker(tailOffset, true)

  val document get() = editor.document
  val startOffset get() = myStart.offset
  val tailOffset get() = myTail.offset
}
