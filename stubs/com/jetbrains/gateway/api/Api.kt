// Stand-in for the host IDE platform: the remote gateway's connector API.
package com.jetbrains.gateway.api

import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Component
import javax.swing.Icon
import javax.swing.JComponent

interface GatewayConnectorDocumentation

interface GatewayConnectorView {
  val component: JComponent
}

interface GatewayConnector {
  val connectorId: String
  val title: String
  val actionText: String
  val description: String
  val icon: Icon
  val documentationAction: GatewayConnectorDocumentation?
  fun isAvailable(): Boolean
  fun createView(lifetime: Lifetime): GatewayConnectorView
  fun getRecentConnections(setContentCallback: (Component) -> Unit): GatewayRecentConnections
}

interface GatewayRecentConnections {
  val id: String
  val recentsTitle: String
  val recentsIcon: Icon
  fun updateRecentView()
  fun createRecentsView(lifetime: Lifetime): JComponent
  fun shouldRemember(): Boolean
}

abstract class GatewayConnectionHandle(lifetime: Lifetime) {
  abstract fun getTitle(): String
  abstract fun hideToTrayOnStart(): Boolean
}
