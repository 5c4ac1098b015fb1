/*
 * Contract for the registry proxy: whether it is enabled, the frontend registry manager it hands
 * out, and its action utils. FrontendDockerRegistryManager is an application-level service fetched
 * through getInstance.
 */
package com.intellij.docker.splitApi.registry

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

interface DockerRegistryManagerProxy {
  fun isEnabled(): Boolean

  fun getManager(): FrontendDockerRegistryManager

  fun getRegistryActionUtils(): DockerRegistryActionUtilsInterface
}

interface DockerRegistryActionUtilsInterface

@Service(Service.Level.APP)
class FrontendDockerRegistryManager {
  companion object {
    fun getInstance(): FrontendDockerRegistryManager = service<FrontendDockerRegistryManager>()
  }
}
