package com.intellij.clouds.docker.gateway.build

import com.intellij.clouds.docker.gateway.DockerDevcontainerDeployContext
import com.intellij.clouds.docker.gateway.executor.DockerCommandExecutor
import com.intellij.docker.agent.devcontainers.DevcontainerJsonModel
import com.intellij.docker.agent.settings.DockerMount
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import java.io.File

/**
 * Strategy for creating devcontainer
 */
internal interface DevcontainerBuildHelper {
  companion object {
    const val DEFAULT_WORK_DIR_PATH = "/IdeaProjects"

    /**
     * Local sources take precedence over git data, and a mounted project takes precedence over
     * cloning. Throws IllegalStateException when neither local sources nor git data are set, or
     * when local sources are not mounted and no git data is given.
     */
    fun createFor(context: DockerDevcontainerDeployContext): DevcontainerBuildHelper {
      // Checked before choosing a strategy, so a missing value fails even when the other inputs
      // would be enough.
      val hostEnvironments = checkNotNull(context.hostEnvironments) { "Host environments is not specified" }
      val localBuildData = context.buildFromLocalSources
      val gitData = context.gitData

      if (localBuildData != null) {
        //Create devcontainer from local build
        return if (localBuildData.mountProject) {
          //Create devcontainer from local build and inject project files as mount to container
          BuildDevcontainerFromSourcesWithMount(localBuildData, hostEnvironments)
        }
        else if (gitData != null) {
          //Create devcontainer from local files and inject means for cloning project to created devcontainer
          BuildDevcontainerFromSourcesWithGit(gitData, localBuildData, hostEnvironments)
        }
        else {
          error("Cannot create CreateDevocntainerStrategy from passed context")
        }
      }
      else {
        if (gitData != null) {
          //Build devcontainer with git model injection
          return BuildDevcontainerWithGitModelExtractor(gitData, hostEnvironments)
        }
        else {
          error("Cannot create CreateDevocntainerStrategy from passed context")
        }
      }
    }
  }

  suspend fun provideBuildContext(pipe: DockerTerminalPipe.WithTty): BuildContext?

  suspend fun onContainerCreated(
    executor: DockerCommandExecutor,
    pipe: DockerTerminalPipe.WithTty,
    buildContext: BuildContext,
    context: DockerDevcontainerDeployContext,
  ) {
  }

  /**
   * projectMount is nullable, so consumers must handle the case where the project is not mounted
   * into the container.
   */
  data class BuildContext(
    val dockerContextDir: File,
    val devcontainerDir: File,
    val model: DevcontainerJsonModel,
    val projectMount: DockerMount?,
  )
}
