/*
 * Adapts the Gateway panel for locating a remote project to devcontainer deploy contexts. Terminal
 * support is turned off, the remote path text field is left untouched, and the displayed name
 * comes from the context's container ID.
 */
package com.intellij.clouds.docker.gateway.ui

import com.intellij.clouds.docker.gateway.DockerDevcontainerDeployContext
import com.intellij.openapi.ui.ComponentValidator
import com.intellij.ui.TextFieldWithAutoCompletionWithBrowseButton
import com.jetbrains.gateway.ssh.panels.LocateRemoteProjectPanel

class DockerLocateRemoteProjectPanel : LocateRemoteProjectPanel<DockerDevcontainerDeployContext>() {
  override val supportsTerminal: Boolean = false

  override fun setRemotePathTextFieldLater(textField: TextFieldWithAutoCompletionWithBrowseButton, foldersOnly: Boolean, validator: ComponentValidator) {
    // intentionally does nothing
  }

  /**
   * Returns null when the context has no config.
   */
  override fun extractName(context: DockerDevcontainerDeployContext): String? {
    return context.config?.containerId
  }
}
