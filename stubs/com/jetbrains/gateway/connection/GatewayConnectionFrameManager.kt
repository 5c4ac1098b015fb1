// Stand-in for the host IDE platform: the gateway's connection frames (the client window is shown by DeployFlowUtil).
package com.jetbrains.gateway.connection

import com.jetbrains.gateway.api.GatewayConnectionHandle

class GatewayConnectionFrameManager {
  fun create(handle: GatewayConnectionHandle) {}
  fun closeWelcomeFrame() {}

  companion object {
    val instance = GatewayConnectionFrameManager()
  }
}
