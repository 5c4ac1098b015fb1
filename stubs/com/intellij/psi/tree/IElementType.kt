// Stand-in for the host IDE platform: PSI element types.
package com.intellij.psi.tree

class IElementType(debugName: String)
