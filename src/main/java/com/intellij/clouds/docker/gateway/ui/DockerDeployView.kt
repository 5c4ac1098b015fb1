/*
 * Builds the Docker devcontainer deploy wizard as an ordered list of panels that share one deploy
 * context. When the container reports completion, the view connects to the dev container, records
 * the connection as recent, then runs the done callback on the UI thread; a back request runs the
 * close callback.
 */
package com.intellij.clouds.docker.gateway.ui

import com.intellij.clouds.docker.gateway.DockerDevcontainerDeployContext
import com.intellij.clouds.docker.gateway.connection.connectToDevContainer
import com.intellij.clouds.docker.gateway.connection.recent.DockerRecentConnectionsManager
import com.intellij.openapi.rd.util.withUiAnyModalityContext
import com.jetbrains.gateway.api.GatewayConnectorView
import com.jetbrains.gateway.welcomeScreen.MultistagePanelContainer
import com.jetbrains.gateway.welcomeScreen.MultistagePanelDelegate
import com.jetbrains.rd.framework.util.launch
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.JComponent

class DockerDeployView(
  private val lifetime: Lifetime,
  context: DockerDevcontainerDeployContext = DockerDevcontainerDeployContext(),
  private val doneAction: () -> Unit = {},
  private val closeAction: () -> Unit = {},
) : GatewayConnectorView, MultistagePanelDelegate<DockerDevcontainerDeployContext> {
  // Stages run in this order: repository, devcontainer creation, then remote project location,
  // where the first and last are optional.
  override val component: JComponent =
    MultistagePanelContainer(buildList {
      // The repository step is skipped when the project is mounted from local sources
      if (context.buildFromLocalSources?.mountProject != true) {
        add(DockerSetupGitRepositoryAndSSHPanel(lifetime))
      }
      add(DockerCreateDevcontainerPanel(lifetime))
      if (!ContainerBackendSelectionComponent.isEnabled()) {
        add(DockerLocateRemoteProjectPanel())
      }
    }, context, this)

  override fun onMultistagePanelDone(context: DockerDevcontainerDeployContext) {
    // Launched on the eternal lifetime rather than the view's, so the connection is not cancelled
    // when the view's lifetime ends.
    Lifetime.eternal.launch {
      connectToDevContainer(context) {
        DockerRecentConnectionsManager.getInstance().addConnection(context)
        // Switches to the UI context under any modality, so the callback can still run while a
        // modal dialog is showing.
        withUiAnyModalityContext { doneAction() }
      }
    }
  }

  override fun onMultistagePanelBack(context: DockerDevcontainerDeployContext) = closeAction()
}
