/*
 * Supplies the frontend pieces that the split Docker service view uses: an enablement check, a
 * tree filter and a runtimes manager for a project. Both objects come from getInstance lookups
 * made on each call.
 */
package com.intellij.clouds.docker.frontend.split

import com.intellij.docker.shouldEnableSplitDockerServiceView
import com.intellij.docker.splitApi.DockerModelProxyRegistry
import com.intellij.docker.splitApi.DockerServerRuntimesManagerInterface
import com.intellij.docker.splitApi.FrontendDockerServerRuntimesManager
import com.intellij.docker.splitApi.isDockerPluginInFrontendIde
import com.intellij.docker.view.DockerTreeFilterInterface
import com.intellij.platform.project.ProjectId
import com.intellij.platform.project.findProjectOrNull

private class FrontendDockerModelProxyRegistry : DockerModelProxyRegistry {
  /**
   * Evaluated on every read, not cached. It is true when the Docker plugin runs in a frontend IDE
   * or the split service view check passes.
   */
  override val isEnabled: Boolean
    get() = isDockerPluginInFrontendIde || shouldEnableSplitDockerServiceView()

  override fun getTreeFilter(): DockerTreeFilterInterface = FrontendDockerTreeFilter.getInstance()

  override fun getRuntimesManager(projectId: ProjectId): DockerServerRuntimesManagerInterface? {
    // Yields null when the id resolves to no project, so callers get no manager instead of a
    // failure.
    return projectId.findProjectOrNull()?.let { FrontendDockerServerRuntimesManager.getInstance(it) }
  }
}
