/*
 * Small Swing helpers for the gateway UI: a bold h3 label font, a terminal handler over a Docker
 * pipe's streams, and a one-way text field binding.
 */
package com.intellij.clouds.docker.gateway.ui

import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import com.intellij.openapi.Disposable
import com.intellij.openapi.observable.util.addDocumentListener
import com.intellij.openapi.project.ProjectManager
import com.intellij.remoteServer.impl.runtime.log.TerminalHandlerBase
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.Cell
import com.intellij.util.ui.JBFont
import javax.swing.JLabel
import javax.swing.event.DocumentEvent
import kotlin.reflect.KMutableProperty0
import org.jetbrains.plugins.terminal.cloud.TerminalHandlerImpl

internal fun Cell<out JLabel>.withH3Font(): Cell<JLabel> = applyToComponent { font = JBFont.h3().asBold() }

internal fun createTerminal(pipe: DockerTerminalPipe): TerminalHandlerBase =
  TerminalHandlerImpl("", ProjectManager.getInstance().defaultProject, pipe.terminalOutput, pipe.terminalInput, true)

/**
 * Seeds the field from the property once, after which edits flow only from field to property.
 */
internal fun JBTextField.bindText(prop: KMutableProperty0<String>, disposable: Disposable) {
  this.text = prop.get()

  addDocumentListener(this.document, disposable, object : DocumentAdapter() {
    override fun textChanged(e: DocumentEvent) {
      // Reads the whole field text, so each insert or removal stores the complete current value.
      prop.set(this@bindText.text)
    }
  })
}
