/*
 * Once the container exists, gives git-based devcontainer builds a project folder inside it, named
 * after the repository, and records that path in the deploy context.
 */
package com.intellij.clouds.docker.gateway.build

import com.intellij.clouds.docker.gateway.DockerDevcontainerDeployContext
import com.intellij.clouds.docker.gateway.executor.DockerCommandExecutor
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import com.jetbrains.gateway.ssh.deploy.executeAssertSuccess

internal abstract class BuildDevcontainerFromGit(private val gitData: DockerDevcontainerDeployContext.GitData) : DevcontainerBuildHelper {
  override suspend fun onContainerCreated(
    executor: DockerCommandExecutor,
    pipe: DockerTerminalPipe.WithTty,
    buildContext: DevcontainerBuildHelper.BuildContext,
    context: DockerDevcontainerDeployContext,
  ) {
    val projectDir = "${DevcontainerBuildHelper.DEFAULT_WORK_DIR_PATH}/${getProjectNameFromGitUrl()}"
    executor.executeAssertSuccess("mkdir", "-p", projectDir)
    context.remoteProjectPath = projectDir
  }

  private fun getProjectNameFromGitUrl(): String {
    val urlWithoutGit = gitData.url.trimEnd('/').removeSuffix(".git")

    return urlWithoutGit.substringAfterLast("/")
  }
}
