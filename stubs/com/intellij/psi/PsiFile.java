// Stand-in for the host IDE platform: the PSI file.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;

public interface PsiFile extends PsiElement {
  String getName();
  PsiDirectory getParent();
  VirtualFile getVirtualFile();
}
