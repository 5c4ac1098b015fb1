// Stand-in for the host IDE platform: language injection (nothing is injected).
package com.intellij.lang.injection

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

class InjectedLanguageManager {
  fun getInjectionHost(element: PsiElement): PsiElement? = null

  companion object {
    fun getInstance(project: Project) = InjectedLanguageManager()
  }
}
