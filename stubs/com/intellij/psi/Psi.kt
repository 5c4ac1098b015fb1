// Stand-in for the host IDE platform: PSI tree elements and PsiDocumentManager.
package com.intellij.psi

import com.intellij.json.psi.JsonFile
import com.intellij.lang.Language
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.tree.IElementType
import java.util.WeakHashMap

open class PsiElementBase(internal val myType: IElementType?, internal val myLeaf: Boolean = false) : PsiElement {
  internal var myParent: PsiElement? = null
  internal val myKids = ArrayList<PsiElementBase>()
  internal var myStart = 0
  internal var myText = ""
  internal val myEnd get() = myStart + myText.length

  internal fun add(kid: PsiElementBase) {
    kid.myParent = this
    myKids += kid
  }

  override fun getProject(): Project = myParent!!.project
  override fun getLanguage(): Language = myParent!!.language
  override fun getText(): String = myText
  override fun getParent(): PsiElement? = myParent
  override fun getChildren(): Array<PsiElement> = myKids.filter { !it.myLeaf }.toTypedArray()
  override fun getFirstChild(): PsiElement? = myKids.firstOrNull()
  override fun getPrevSibling(): PsiElement? = (myParent as? PsiElementBase)?.myKids?.let { it.getOrNull(it.indexOf(this) - 1) }
  override fun getTextOffset() = myStart
  override fun findElementAt(offset: Int): PsiElement? = leafAt(myStart + offset)

  private fun leafAt(offset: Int): PsiElement? =
    if (myLeaf) this else myKids.firstOrNull { offset >= it.myStart && offset < it.myEnd }?.leafAt(offset)
}

class PsiWhiteSpace : PsiElementBase(TokenType.WHITE_SPACE, true)

class PsiErrorElement(errorDescription: String, private val myLanguage: Language? = null) : PsiElementBase(TokenType.ERROR_ELEMENT) {
  override fun getLanguage(): Language = myLanguage ?: super.getLanguage()
}

class PsiDirectory(val virtualFile: VirtualFile) : PsiElementBase(null) {
  val name: String get() = virtualFile.name
}

object TokenType {
  val WHITE_SPACE = IElementType("WHITE_SPACE")
  val ERROR_ELEMENT = IElementType("ERROR_ELEMENT")
  val BAD_CHARACTER = IElementType("BAD_CHARACTER")
}

class PsiDocumentManager private constructor(private val myProject: Project) {
  /**
   * Every document is parsed as JSON whatever its file, and an outdated file is reparsed right
   * here, whereas the platform keeps stale PSI until commitDocument.
   */
  fun getPsiFile(document: Document): PsiFile? = synchronized(ourFiles) {
    ourFiles.getOrPut(document) { JsonFile(myProject, FileDocumentManager.getInstance().getFile(document), document.text) }
  }.also { if (it.text != document.text) it.reparse(document.text) }

  fun commitDocument(document: Document) {
    synchronized(ourFiles) { ourFiles[document] }?.reparse(document.text)
  }

  companion object {
    private val ourFiles = WeakHashMap<Document, JsonFile>()

    /**
     * Makes a new manager on each call, unlike the platform's per-project service; the parsed
     * files are shared statically.
     */
    fun getInstance(project: Project) = PsiDocumentManager(project)
  }
}
