/*
 * Supplies Gateway with a Docker connector whose availability depends on the advanced setting
 * "dev.containers.in.gateway", and which creates the deploy view and the recent-connections panel
 * on request.
 */
package com.intellij.clouds.docker.gateway

import com.intellij.clouds.docker.gateway.connection.recent.DockerGatewayRecentConnections
import com.intellij.clouds.docker.gateway.ui.DockerDeployView
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.jetbrains.gateway.api.GatewayConnector
import com.jetbrains.gateway.api.GatewayConnectorDocumentation
import com.jetbrains.gateway.api.GatewayConnectorView
import com.jetbrains.gateway.api.GatewayRecentConnections
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Component
import javax.swing.Icon

class DockerGatewayConnector : GatewayConnector {
  override val connectorId: String
    get() = "docker.connector"

  override val icon: Icon
    get() = DockerGatewayIcons.Docker

  /**
   * Title, action text and description are looked up in DockerGatewayBundle on each access rather
   * than stored.
   */
  override val title: String
    get() = DockerGatewayBundle.message("DockerGatewayConnector.title")

  override val actionText: String
    get() = DockerGatewayBundle.message("DockerGatewayConnector.action.text")

  override val description: String
    get() = DockerGatewayBundle.message("DockerGatewayConnector.description")

  override val documentationAction: GatewayConnectorDocumentation?
    get() = null

  /**
   * The setting is read on every call and not cached here.
   */
  override fun isAvailable(): Boolean = AdvancedSettings.getBoolean("dev.containers.in.gateway")

  /**
   * Each call builds a new DockerDeployView bound to the caller's lifetime.
   */
  override fun createView(lifetime: Lifetime): GatewayConnectorView = DockerDeployView(lifetime)

  /**
   * The callback is passed unchanged to DockerGatewayRecentConnections.
   */
  override fun getRecentConnections(setContentCallback: (Component) -> Unit): GatewayRecentConnections =
    DockerGatewayRecentConnections(setContentCallback)
}
