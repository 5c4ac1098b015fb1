// Stand-in for the host IDE platform: PSI element types.
package com.intellij.psi.tree

import com.intellij.lang.Language

open class IElementType(private val myDebugName: String, val language: Language?) {
  override fun toString() = myDebugName
}
