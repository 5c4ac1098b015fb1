package com.intellij.clouds.docker.gateway.connection.recent

import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentContainer

/**
 * A failed container query gives an empty map. When ids repeat, the last container wins.
 */
internal suspend fun DockerAgent.obtainContainersAssociatedById(): Map<String, DockerAgentContainer> {
  return obtainContainers().getOrNull()?.associateBy { it.containerId } ?: emptyMap()
}
