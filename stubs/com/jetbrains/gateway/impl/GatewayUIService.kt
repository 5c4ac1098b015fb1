// Stand-in for the host IDE platform: the gateway's UI service.
package com.jetbrains.gateway.impl

import com.jetbrains.rd.util.reactive.Signal

class GatewayUIService {
  val connected = Signal<Unit>()

  suspend fun reset() {}

  fun setLastConnectorId(id: String, remember: Boolean) {}

  companion object {
    private val myInstance = GatewayUIService()
    fun getServiceInstance() = myInstance
  }
}
