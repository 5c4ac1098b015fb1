/*
 * Serves as the expand/collapse callback of the SSH row: on each toggle it picks the expanded or
 * collapsed title text from the bundle, then stores the new state in the panel's
 * mySshGroupExpanded flag.
 */
package com.intellij.clouds.docker.gateway.ui

import com.intellij.clouds.docker.gateway.DockerGatewayBundle
import com.intellij.ui.dsl.builder.CollapsibleRow

internal class SshSectionExpandedListener(val row: CollapsibleRow, val panel: DockerSetupGitRepositoryAndSSHPanel) : (Boolean) -> Unit {
  override fun invoke(expanded: Boolean) {
    if (expanded) {
      row.title = DockerGatewayBundle.message("DockerSetupGitRepositoryAndSSHPanel.ssh.expanded.section.title")
    }
    else {
      row.title = DockerGatewayBundle.message("DockerSetupGitRepositoryAndSSHPanel.ssh.section.title")
    }
    panel.mySshGroupExpanded = expanded
  }
}
