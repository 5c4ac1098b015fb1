/*
 * Fills a combo box with the install paths of the IDEs found on the container host and turns the
 * chosen path into the deploy target. installTo adds the row, awaitInitialization loads the list,
 * and updateContext rewrites the deploy data. Each of them does nothing while the advanced setting
 * is off.
 */
package com.intellij.clouds.docker.gateway.ui

import com.intellij.clouds.docker.gateway.DockerDevcontainerDeployContext
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.rd.util.withUiAnyModalityContext
import com.intellij.ui.CollectionComboBoxModel
import com.intellij.ui.dsl.builder.Panel
import com.jetbrains.gateway.ssh.HighLevelHostAccessor
import com.jetbrains.gateway.ssh.HostDeployInputs
import com.jetbrains.gateway.ssh.deploy.DeployTargetInfo

/**
 * Lets the user pick the IDE backend installed in the new container. When it is disabled, the
 * DockerLocateRemoteProjectPanel step completes the deploy data instead.
 */
internal class ContainerBackendSelectionComponent {
  companion object {
    fun isEnabled(): Boolean = AdvancedSettings.getBoolean("dev.containers.backend.selection")
  }

  private val myIdesModel = CollectionComboBoxModel<String>()

  fun installTo(panel: Panel) {
    if (!isEnabled()) return
    panel.row { comboBox(myIdesModel) }
  }

  suspend fun awaitInitialization(accessor: HighLevelHostAccessor) {
    if (!isEnabled()) return
    val ides = accessor.getInstalledIDEs(false).map { it.pathToIde }
    withUiAnyModalityContext { myIdesModel.replaceAll(ides) }
  }

  fun updateContext(context: DockerDevcontainerDeployContext) {
    if (!isEnabled()) return
    // The context stays unchanged unless its deploy data already holds a deployed worker and a
    // remote project path is known.
    val worker = context.deployData as? HostDeployInputs.WithDeployedWorker ?: return
    val remoteProjectPath = context.remoteProjectPath ?: return
    // With nothing selected the target gets an empty map. Otherwise its only entry is "idePath".
    val target = DeployTargetInfo(myIdesModel.selected?.let { mapOf("idePath" to it) }.orEmpty())
    context.deployData = HostDeployInputs.FullySpecified(remoteProjectPath, target, worker)
  }
}
