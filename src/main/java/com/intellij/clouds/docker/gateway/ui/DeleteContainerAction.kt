package com.intellij.clouds.docker.gateway.ui

import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.openapi.rd.util.ProgressCoroutineScope
import com.intellij.util.io.await

/**
 * Bound to one container; every invoke deletes that same container.
 */
internal class DeleteContainerAction(private val container: DockerAgentContainer) {
  // Runs in a progress scope; deletes the container and waits until the deletion completes.
  suspend fun invoke(scope: ProgressCoroutineScope) {
    // Suspends rather than blocking the thread while the deletion runs.
    container.deleteContainer().await()
  }
}
