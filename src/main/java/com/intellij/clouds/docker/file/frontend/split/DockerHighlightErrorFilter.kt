/*
 * Decides per parser error element whether the editor highlights it, hiding Docker-language errors
 * only when running as the JetBrains client.
 */
package com.intellij.clouds.docker.file.frontend.split

import com.intellij.codeInsight.highlighting.HighlightErrorFilter
import com.intellij.docker.dockerFile.DockerLanguage
import com.intellij.psi.PsiErrorElement
import com.intellij.util.PlatformUtils

class DockerHighlightErrorFilter : HighlightErrorFilter() {
  override fun shouldHighlightErrorElement(element: PsiErrorElement): Boolean {
    // Only the Docker language is checked; any other language falls through to true.
    return when (element.language) {
      DockerLanguage.INSTANCE -> {
        // Docker file error elements are not highlighted in the JetBrains client
        !PlatformUtils.isJetBrainsClient()
      }
      else -> true
    }
  }
}
