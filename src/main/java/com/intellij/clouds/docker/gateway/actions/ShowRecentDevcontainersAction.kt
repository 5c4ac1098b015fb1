/*
 * Opens a popup that lists recent devcontainer connections for the current project, and closes it
 * as a connection goes ahead. The recents view is built inside a nested lifetime that the popup
 * owns, so disposing the popup terminates it. Connection callbacks drive the popup: it is hidden
 * when connecting starts and disposed once the connection succeeds or fails.
 */
package com.intellij.clouds.docker.gateway.actions

import com.intellij.clouds.docker.gateway.DockerGatewayBundle
import com.intellij.clouds.docker.gateway.connection.recent.DockerGatewayRecentConnections
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.ide.ui.newItemPopup.NewItemPopupUtil
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.rd.createLifetime
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.util.Disposer
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.components.BorderLayoutPanel
import java.awt.Dimension

internal class ShowRecentDevcontainersAction: DumbAwareAction() {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    // Always shown and enabled; actionPerformed still returns without a popup when the event
    // carries no project.
    e.presentation.isEnabledAndVisible = true
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    // Nested under the project lifetime, so the view also ends if the project's lifetime ends
    // before the popup closes.
    val popupLifetime = project.createLifetime().createNested()

    val wrapper = BorderLayoutPanel().apply {
      isOpaque = false
    }

    val title = DockerGatewayBundle.message("DockerGatewayRecentConnections.title")
    val popup: JBPopup = NewItemPopupUtil.createNewItemPopup(title, wrapper, null)

    val recentConnections = DockerGatewayRecentConnections(
      connectionCallback = object : DockerGatewayRecentConnections.Callback {
        override fun onConnecting(container: DockerAgentContainer) {
          // The popup is hidden, not disposed, so the view's lifetime stays alive until the
          // connection succeeds or fails.
          popup.isUiVisible = false
        }

        override fun onFailed(container: DockerAgentContainer, ex: Throwable) {
          Disposer.dispose(popup)
        }

        override fun onConnected(container: DockerAgentContainer) {
          Disposer.dispose(popup)
        }
      },
      showTitle = false,
      showCreateDevcontainerButton = false
    )

    wrapper.addToCenter(
      panel {
        row {
          scrollCell(recentConnections.createRecentsView(popupLifetime)).align(Align.FILL)
        }.resizableRow()
      }
    )

    popup.apply {
      minimumSize = Dimension(500, 400)
      // Ties the view's lifetime to the popup, so both dispose calls in the callbacks also
      // terminate it.
      Disposer.register(this, Disposable { popupLifetime.terminate() })
    }

    popup.showInBestPositionFor(e.dataContext)
  }
}
