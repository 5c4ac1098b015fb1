/*
 * An application-level service that implements DockerTreeFilterInterface and adds no members of
 * its own. getInstance returns the shared instance through service().
 */
package com.intellij.clouds.docker.frontend.split

import com.intellij.docker.view.DockerTreeFilterInterface
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

@Service(Service.Level.APP)
class FrontendDockerTreeFilter : DockerTreeFilterInterface {
  companion object {
    fun getInstance(): FrontendDockerTreeFilter = service<FrontendDockerTreeFilter>()
  }
}
