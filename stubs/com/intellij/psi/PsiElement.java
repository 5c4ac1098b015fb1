// Stand-in for the host IDE platform: the PSI element.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;

public interface PsiElement {
  Project getProject();
  Language getLanguage();
  String getText();
  PsiElement getParent();
  PsiElement[] getChildren();
  PsiElement getFirstChild();
  PsiElement getPrevSibling();
  int getTextOffset();
  PsiElement findElementAt(int offset);
}
