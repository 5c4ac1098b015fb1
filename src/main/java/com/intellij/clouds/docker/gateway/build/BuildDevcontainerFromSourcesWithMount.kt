/*
 * Builds a devcontainer from a local devcontainer.json with the host project folder mounted into
 * the container. provideBuildContext parses the model, computes the workspace mount and resolves
 * the Docker context directory. After creation, onContainerCreated takes the mount's target as the
 * remote project path, so it expects a context produced by provideBuildContext.
 */
package com.intellij.clouds.docker.gateway.build

import com.intellij.clouds.docker.gateway.DockerDevcontainerDeployContext
import com.intellij.clouds.docker.gateway.executor.DockerCommandExecutor
import com.intellij.docker.agent.devcontainers.DevcontainerJsonModel
import com.intellij.docker.agent.devcontainers.computeWorkspaceMount
import com.intellij.docker.agent.devcontainers.resolveContextDir
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import java.io.File

internal class BuildDevcontainerFromSourcesWithMount(
  private val data: DockerDevcontainerDeployContext.LocalBuildData,
  private val hostEnvironments: Map<String, String?>,
) : DevcontainerBuildHelper {
  init {
    // Only valid for mount-based data; otherwise construction throws IllegalStateException.
    check(data.mountProject)
  }

  override suspend fun provideBuildContext(pipe: DockerTerminalPipe.WithTty): DevcontainerBuildHelper.BuildContext {
    val model = DevcontainerJsonModel.fromString(
      rawString = data.rawModel,
      hostEnvProperties = hostEnvironments,
      hostProjectDir = data.projectDir,
    )

    // DEFAULT_WORK_DIR_PATH is passed as the default container folder, the same root the git-based
    // build uses.
    val mount = model.computeWorkspaceMount(
      hostProjectDir = data.projectDir,
      defaultContainerProjectDir = DevcontainerBuildHelper.DEFAULT_WORK_DIR_PATH
    )

    // The Docker build context is resolved against the devcontainer folder, as in the git-based
    // variant.
    val contextDir = model.resolveContextDir(data.devcontainerDir)
    return DevcontainerBuildHelper.BuildContext(
      dockerContextDir = File(contextDir),
      devcontainerDir = data.devcontainerDir,
      model = model,
      projectMount = mount,
    )
  }

  override suspend fun onContainerCreated(
    executor: DockerCommandExecutor,
    pipe: DockerTerminalPipe.WithTty,
    buildContext: DevcontainerBuildHelper.BuildContext,
    context: DockerDevcontainerDeployContext,
  ) {
    // The non-null assertion throws if the context carries no mount.
    context.remoteProjectPath = buildContext.projectMount!!.target
  }

}
