/*
 * Declares the interfaces through which the split frontend reaches Docker models and registries.
 * It also declares two frontend services that implement the marker interfaces, one for server
 * runtimes managers and one for registry action utils. The runtimes manager is fetched from a
 * project and the action utils from the application, each through its own getInstance.
 */
package com.intellij.docker.splitApi

import com.intellij.docker.splitApi.registry.DockerRegistryActionUtilsInterface
import com.intellij.docker.view.DockerTreeFilterInterface
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.productMode.IdeProductMode
import com.intellij.platform.project.ProjectId

interface DockerModelProxyRegistry {
  /**
   * Tests expect this to be true in frontend mode or when the split service view property is on.
   */
  val isEnabled: Boolean

  fun getTreeFilter(): DockerTreeFilterInterface

  fun getRuntimesManager(projectId: ProjectId): DockerServerRuntimesManagerInterface?
}

interface DockerServerRuntimesManagerInterface

/**
 * True when the IDE runs in frontend product mode.
 */
val isDockerPluginInFrontendIde: Boolean
  get() = IdeProductMode.isFrontend

@Service
class FrontendDockerServerRuntimesManager : DockerServerRuntimesManagerInterface {
  companion object {
    fun getInstance(project: Project): FrontendDockerServerRuntimesManager = project.service<FrontendDockerServerRuntimesManager>()
  }
}

@Service(Service.Level.APP)
class FrontendDockerRegistryActionUtils : DockerRegistryActionUtilsInterface {
  companion object {
    fun getInstance(): FrontendDockerRegistryActionUtils = service<FrontendDockerRegistryActionUtils>()
  }
}
