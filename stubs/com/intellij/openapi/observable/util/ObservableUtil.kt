// Stand-in for the host IDE platform: listener helpers bound to a disposable.
package com.intellij.openapi.observable.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import javax.swing.event.DocumentListener
import javax.swing.text.Document

fun addDocumentListener(document: Document, parentDisposable: Disposable, listener: DocumentListener) {
  document.addDocumentListener(listener)
  Disposer.register(parentDisposable) { document.removeDocumentListener(listener) }
}
