/*
 * Builds a devcontainer from a local devcontainer.json while the project itself comes from git. No
 * host folder is mounted, and the inherited step creates the project folder in the container.
 */
package com.intellij.clouds.docker.gateway.build

import com.intellij.clouds.docker.gateway.DockerDevcontainerDeployContext
import com.intellij.docker.agent.devcontainers.DevcontainerJsonModel
import com.intellij.docker.agent.devcontainers.resolveContextDir
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import java.io.File

internal class BuildDevcontainerFromSourcesWithGit(
  gitData: DockerDevcontainerDeployContext.GitData,
  private val localBuildData: DockerDevcontainerDeployContext.LocalBuildData,
  private val hostEnvironments: Map<String, String?>,
) : BuildDevcontainerFromGit(gitData) {
  init {
    // Construction throws IllegalStateException when the data asks to mount the project; that case
    // is handled by the mount-based helper.
    check(!localBuildData.mountProject)
  }

  override suspend fun provideBuildContext(pipe: DockerTerminalPipe.WithTty): DevcontainerBuildHelper.BuildContext {
    val model = DevcontainerJsonModel.fromString(
      rawString = localBuildData.rawModel,
      hostEnvProperties = hostEnvironments,
      hostProjectDir = null, // project dir is used to compute mount which we do not need
    )

    val contextDir:String = model.resolveContextDir(localBuildData.devcontainerDir)
    return DevcontainerBuildHelper.BuildContext(
      dockerContextDir = File(contextDir),
      devcontainerDir = localBuildData.devcontainerDir,
      model = model,
      projectMount = null,
    )
  }
}
