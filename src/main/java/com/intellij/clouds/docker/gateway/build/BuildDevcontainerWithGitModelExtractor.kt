/*
 * Builds a devcontainer from a git repository: the model extractor fetches the repository using a
 * git executable found on the host and the ask-pass environment from the git auth service, and its
 * result becomes the build context with no project mount. After the container is created, the
 * parent's handling runs first, then the extracted working directory is deleted recursively and
 * its path is reported on the terminal pipe.
 */
package com.intellij.clouds.docker.gateway.build

import com.intellij.clouds.docker.gateway.DockerDevcontainerDeployContext
import com.intellij.clouds.docker.gateway.DockerGatewayBundle
import com.intellij.clouds.docker.gateway.executor.CliExecutor
import com.intellij.clouds.docker.gateway.executor.DockerCommandExecutor
import com.intellij.clouds.docker.gateway.git.GitWithAuthService
import com.intellij.clouds.docker.gateway.utils.tryFindExePath
import com.intellij.docker.agent.devcontainers.DockerDevcontainerModelExtractor
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe

internal class BuildDevcontainerWithGitModelExtractor(
  private val data: DockerDevcontainerDeployContext.GitData,
  private val hostEnvironments: Map<String, String>,
) : BuildDevcontainerFromGit(data) {
  override suspend fun provideBuildContext(pipe: DockerTerminalPipe.WithTty): DevcontainerBuildHelper.BuildContext {
    val gitExePath = tryFindExePath("git", false, ::CliExecutor)
    val git = CliExecutor(gitExePath)

    val extractor = DockerDevcontainerModelExtractor(
      url = data.url,
      branch = data.branch,
      gitAskPassEnvs = GitWithAuthService.getInstance().getAskPassEnvs(),
      git = git
    )

    // A null extraction result throws IllegalStateException with this message, so the build stops
    // before any Docker work starts.
    val result = checkNotNull(extractor.extract(pipe, hostEnvironments)) {
      "Cannot extract devcontainer model from git repository"
    }

    // The extracted working directory is the Docker build context and holds the devcontainer dir,
    // so deleting it later removes both.
    return DevcontainerBuildHelper.BuildContext(
      dockerContextDir = result.workingDir,
      devcontainerDir = result.devcontainerDir,
      model = result.model,
      projectMount = null,
    )
  }

  override suspend fun onContainerCreated(executor: DockerCommandExecutor, pipe: DockerTerminalPipe.WithTty, buildContext: DevcontainerBuildHelper.BuildContext, context: DockerDevcontainerDeployContext) {
    super.onContainerCreated(executor, pipe, buildContext, context)
    // This check runs after the parent's handling but before cleanup, so a context with local
    // sources throws and leaves the extracted directory on disk.
    check(context.buildFromLocalSources == null)

    pipe.printlnSystem(DockerGatewayBundle.message("DockerDeployDevcontainerProgressPanel.cleanup", buildContext.dockerContextDir.path))
    // The Boolean result of deleteRecursively is ignored, so a partial deletion does not fail the
    // deployment.
    buildContext.dockerContextDir.deleteRecursively()
  }
}
