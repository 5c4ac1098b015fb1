/*
 * Gives the split Docker registry view its frontend registry manager and registry action
 * utilities, behind an enablement check. Each getter fetches its object through getInstance on
 * every call.
 */
package com.intellij.clouds.docker.frontend.split

import com.intellij.docker.registry.shouldEnableSplitDockerRegistryServiceView
import com.intellij.docker.splitApi.FrontendDockerRegistryActionUtils
import com.intellij.docker.splitApi.registry.DockerRegistryActionUtilsInterface
import com.intellij.docker.splitApi.registry.DockerRegistryManagerProxy
import com.intellij.docker.splitApi.registry.FrontendDockerRegistryManager
import com.intellij.platform.ide.productMode.IdeProductMode

class FrontendDockerRegistryManagerProxy : DockerRegistryManagerProxy {
  /**
   * Recomputed on each call: true in frontend product mode, or else when the split registry view
   * check enables it.
   */
  override fun isEnabled(): Boolean =
    IdeProductMode.isFrontend || shouldEnableSplitDockerRegistryServiceView()

  override fun getManager(): FrontendDockerRegistryManager = FrontendDockerRegistryManager.getInstance()

  /**
   * Typed as the interface, unlike getManager, which exposes the concrete frontend manager type.
   */
  override fun getRegistryActionUtils(): DockerRegistryActionUtilsInterface = FrontendDockerRegistryActionUtils.getInstance()
}
