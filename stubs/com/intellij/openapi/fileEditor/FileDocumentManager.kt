// Stand-in for the host IDE platform: documents of files, saved back to disk.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile
import kotlin.io.path.readText
import kotlin.io.path.writeText

/**
 * Rereads disk on every getDocument call and adopts that text only while the document is unchanged
 * since its last load or save.
 */
class FileDocumentManager {
  private val myDocuments = LinkedHashMap<VirtualFile, Document>()
  private val mySaved = HashMap<VirtualFile, String>()

  @Synchronized
  fun getDocument(file: VirtualFile): Document? {
    if (file.isDirectory || !file.exists()) return null
    val text = file.toNioPath().readText()
    val document = myDocuments.getOrPut(file) { Document(text) }
    if (document.text == mySaved.put(file, text)) document.text = text
    return document
  }

  @Synchronized
  fun getFile(document: Document) = myDocuments.entries.firstOrNull { it.value === document }?.key

  @Synchronized
  fun saveAllDocuments() = myDocuments.forEach { (file, document) ->
    file.toNioPath().writeText(document.text)
    mySaved[file] = document.text
  }

  companion object {
    private val INSTANCE = FileDocumentManager()

    fun getInstance() = INSTANCE
  }
}
