// Stand-in for the host IDE platform: the code formatter (leaves text as is).
package com.intellij.psi.codeStyle

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

class CodeStyleManager {
  fun reformatText(file: PsiFile, startOffset: Int, endOffset: Int) {}

  companion object {
    fun getInstance(project: Project) = CodeStyleManager()
  }
}
