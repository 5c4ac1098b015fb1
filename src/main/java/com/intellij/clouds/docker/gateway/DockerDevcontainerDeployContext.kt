/*
 * Builds a deployment context for a Docker devcontainer from link parameters and turns it back
 * into those parameters. fromParameters reads the container id and name, an optional SSH config
 * and a shutdown action. It creates an executor for the container and stores host info in
 * deployData before running DeployFlowUtil's host checks and worker deployment against this
 * context. If a worker is deployed and a project path and deploy target are present, deployData is
 * replaced by fully specified inputs that wrap a Docker-patched host accessor. hostAccessor,
 * deployTarget and remoteProjectPath are read from whichever deployData variant is current.
 */
package com.intellij.clouds.docker.gateway

import com.intellij.clouds.docker.gateway.connection.findSshConfigByIdOrThrowError
import com.intellij.clouds.docker.gateway.executor.createExecutor
import com.intellij.clouds.docker.gateway.executor.wrap
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.devcontainers.DevcontainerJsonModel
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.util.text.nullize
import com.jetbrains.gateway.ssh.DeployFlowUtil
import com.jetbrains.gateway.ssh.HighLevelHostAccessor
import com.jetbrains.gateway.ssh.HostDeployContext
import com.jetbrains.gateway.ssh.HostDeployInputs
import com.jetbrains.gateway.ssh.deploy.DeployTargetInfo
import java.io.File

class DockerDevcontainerDeployContext : HostDeployContext<DockerDevcontainerDeployContext.Config> {
  companion object {
    internal const val TYPE_ID: String = "docker"
    internal const val CONTAINER_ID_KEY = "docker-container-id"
    internal const val CONTAINER_NAME_KEY = "docker-container-name"
    internal const val SHUTDOWN_ACTION_KEY = "docker-container-shutdown-action"

    suspend fun fromParameters(progressIndicator: ProgressIndicator, parameters: Map<String, String>, isInvokedLocally: Boolean): DockerDevcontainerDeployContext {
      // A missing or blank id or name throws through error(), so no context is built without both.
      val containerId = parameters[CONTAINER_ID_KEY].nullize(nullizeSpaces = true) ?: error("Cannot find a docker container ID")
      val containerName = parameters[CONTAINER_NAME_KEY].nullize(nullizeSpaces = true) ?: error("Cannot find a docker container name")
      val remoteProjectPath = parameters["projectPath"]
      val deployTarget = DeployTargetInfo.fromGtwLinkParameters(parameters, isInvokedLocally)
      val idOfSshConfig = parameters["ssh"]
      val sshConfig = idOfSshConfig?.let { findSshConfigByIdOrThrowError(it) }
      // Config and deployData are filled in before the context is passed to
      // checkHostAndDeployWorker.
      val context = DockerDevcontainerDeployContext()
      // A missing or blank value gives null. Any other text must match an enum constant name
      // exactly, or valueOf throws.
      context.shutdownAction = parameters[SHUTDOWN_ACTION_KEY].nullize(nullizeSpaces = true)?.let { DevcontainerJsonModel.ShutdownAction.valueOf(it) }
      context.config = Config(containerName, containerId, sshConfig)
      val executorBase = createExecutor(containerId, sshConfig)
      val hostData: HostDeployInputs.WithHostInfo = HostDeployInputs.WithHostInfo(executorBase.wrap())
      context.deployData = hostData
      context.container = executorBase.container

      val stepsConfig = DeployFlowUtil.ChecksConfig(
        DeployFlowUtil.ChecksConfig.SoftChecks(true, true, false),
        DeployFlowUtil.ChecksConfig.HardChecks(false),
      )
      val deployedHost = DeployFlowUtil.checkHostAndDeployWorker(progressIndicator, context, stepsConfig)
      // If any of the three is null, deployData stays WithHostInfo, and the getters below that
      // cast it to other variants return null.
      if (deployedHost != null && remoteProjectPath != null && deployTarget != null) {
        val dockerHost = DockerPatchedHighLevelHostAccessor(executorBase, deployedHost)
        val hostDataDeployed = HostDeployInputs.WithDeployedWorker(dockerHost, hostData)
        context.deployData = HostDeployInputs.FullySpecified(remoteProjectPath, deployTarget, hostDataDeployed)
      }

      return context
    }
  }

  var gitData: GitData? = null
  var buildFromLocalSources: LocalBuildData? = null
  var downloadDir: String? = null
  var shutdownAction: DevcontainerJsonModel.ShutdownAction? = null
  var hostEnvironments: Map<String, String>? = null
  var container: DockerAgentContainer? = null
  override var config: Config? = null
  override var deployData: HostDeployInputs? = null
  override val hostAccessor: HighLevelHostAccessor?
    get() = (deployData as? HostDeployInputs.WithDeployedWorker)?.hostAccessor
  private val deployTarget: DeployTargetInfo?
    get() = (deployData as? HostDeployInputs.FullySpecified)?.deployTarget

  /**
   * A value set directly takes precedence; otherwise the path stored in fully specified deployData
   * is used.
   */
  override var remoteProjectPath: String? = null
    get() = field ?: (deployData as? HostDeployInputs.FullySpecified)?.remoteProjectPath
    internal set


  fun toParameters(): Map<String, String> {
    // Absent values are written as empty strings; fromParameters treats empty id, name and
    // shutdown action as missing. Keys from the deploy target are added last, so on a clash they
    // replace the entries above.
    return mapOf("type" to TYPE_ID,
                 "ssh" to (this.config?.sshConfig?.id ?: ""),
                 "projectPath" to (this.remoteProjectPath ?: ""),
                 CONTAINER_ID_KEY to (this.config?.containerId ?: ""),
                 CONTAINER_NAME_KEY to (this.config?.presentableName ?: ""),
                 SHUTDOWN_ACTION_KEY to (this.shutdownAction?.name ?: ""),
    ) + deployTarget?.gtwLinkParameters.orEmpty()
  }

  /**
   * presentableName is what goes under the container-name key in toParameters.
   */
  data class Config(val presentableName: String, val containerId: String, val sshConfig: SshConfig?)

  data class GitData(val url: String, val branch: String)
  data class LocalBuildData(val projectDir: File, val devcontainerDir: File, val rawModel: String, val mountProject: Boolean)
}
