package com.intellij.clouds.docker.gateway.host

import com.intellij.clouds.docker.gateway.DockerGatewayBundle
import com.intellij.docker.agent.devcontainers.DevcontainerHostService
import com.intellij.openapi.progress.indeterminateStep
import com.intellij.openapi.progress.withBackgroundProgress
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class DockerDevcontainerHostInitializer(
  project: Project,
  scope: CoroutineScope,
) {
  init {
    scope.launch {
      val hostService = DevcontainerHostService.tryCreateInstance() ?: return@launch

      logger.info("Init devcontainer")

      withBackgroundProgress(project, DockerGatewayBundle.message("DockerDevcontainerHostInitializer.progress.title.initializing.dev.container")) {
        val config = indeterminateStep(DockerGatewayBundle.message("DockerDevcontainerHostInitializer.progress.text.reading.config")) {
          hostService.readConfig()
        }

        val gitConfig = config.gitConfig
        // Without a git config there is nothing to clone, and an initialized flag means an earlier
        // run already cloned it, so later starts skip this step.
        if (gitConfig == null || gitConfig.isInitialized) return@withBackgroundProgress

        indeterminateStep(DockerGatewayBundle.message("DockerDevcontainerHostInitializer.progress.text.cloning.git.repository")) {
          delay(5000L)
          logger.info("Cloning repository...")
          gitCloneWithUserVisibleErrorAndReAsking(gitConfig, project) {
            // The flag is saved inside the clone callback, not before the clone starts, so the
            // config is never marked initialized ahead of cloning.
            hostService.writeConfig(
              config.copy(gitConfig = gitConfig.copy(isInitialized = true))
            )
          }
        }
      }
    }
  }
}
