// Stand-in for the host IDE platform: gutter run markers.
package com.intellij.execution.lineMarker

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.psi.PsiElement
import com.intellij.util.Function
import javax.swing.Icon

abstract class RunLineMarkerContributor {
  abstract fun getInfo(element: PsiElement): Info?

  class Info(icon: Icon?, val tooltipProvider: Function<in PsiElement, String>?, vararg val actions: AnAction?)
}
