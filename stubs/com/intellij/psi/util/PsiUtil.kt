// Stand-in for the host IDE platform: PSI tree utilities.
package com.intellij.psi.util

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementBase
import com.intellij.psi.tree.IElementType

val PsiElement?.elementType: IElementType? get() = (this as? PsiElementBase)?.myType

/**
 * Uses textOffset; the platform uses the start of textRange, which can differ.
 */
val PsiElement.startOffset: Int get() = textOffset

object PsiTreeUtil {
  fun <T : PsiElement> getChildrenOfTypeAsList(element: PsiElement, aClass: Class<T>): List<T> = element.children.filterIsInstance(aClass)
}
