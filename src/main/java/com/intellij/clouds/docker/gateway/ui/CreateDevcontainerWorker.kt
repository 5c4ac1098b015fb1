/*
 * Turns the patched dev container model into a running container with a deployed worker and
 * records each stage's result on the shared deploy context. The single suspend entry point runs in
 * a fixed order. It creates the container, fills in the context config and host-info deploy data,
 * and checks the SSH agent for SSH git URLs. It then runs the build helper's post-create step,
 * uploads the JSON host config and deploys the worker. Progress lines go to the panel's pipe, and
 * a failed `check` or `error` aborts the remaining steps by throwing.
 */
package com.intellij.clouds.docker.gateway.ui

import com.intellij.clouds.docker.gateway.DockerDevcontainerDeployContext
import com.intellij.clouds.docker.gateway.DockerGatewayBundle
import com.intellij.clouds.docker.gateway.DockerPatchedHighLevelHostAccessor
import com.intellij.clouds.docker.gateway.build.DevcontainerBuildHelper
import com.intellij.clouds.docker.gateway.executor.DockerCommandExecutor
import com.intellij.clouds.docker.gateway.executor.wrap
import com.intellij.clouds.docker.gateway.utils.addDefaultKeysToLocalSshAgent
import com.intellij.clouds.docker.gateway.utils.isSshAgentConfigured
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.devcontainers.DevcontainerHostService
import com.intellij.docker.agent.devcontainers.DevcontainerJsonModel
import com.intellij.docker.agent.devcontainers.createDevcontainer
import com.intellij.docker.agent.settings.DockerMount
import com.intellij.docker.agent.terminal.pipe.printlnSuccess
import com.intellij.docker.agent.terminal.pipe.printlnWarning
import com.intellij.docker.agent.util.DockerUtil
import com.intellij.openapi.rd.util.withUiAnyModalityContext
import com.intellij.remote.RemoteCredentials
import com.intellij.util.text.nullize
import com.jetbrains.gateway.ssh.DeployFlowUtil
import com.jetbrains.gateway.ssh.HighLevelHostAccessor
import com.jetbrains.gateway.ssh.HostDeployInputs
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json

/**
 * Creates the dev container, prepares its environment, uploads the host service config
 * and deploys the worker into the container.
 */
internal class CreateDevcontainerWorker(
  private val agent: DockerAgent,
  private val devcontainerDir: File,
  private val dockerContextDir: File,
  private val patchedModel: DevcontainerJsonModel,
  private val mount: DockerMount?,
  private val context: DockerDevcontainerDeployContext,
  private val model: DevcontainerJsonModel,
  private val remoteCredentials: RemoteCredentials?,
  private val panel: DockerCreateDevcontainerPanel,
  private val buildHelper: DevcontainerBuildHelper,
  private val buildContext: DevcontainerBuildHelper.BuildContext,
) {
  /**
   * Returns the worker accessor wrapped with the command executor; by then `context.deployData`
   * has moved from the host-info stage to the deployed-worker stage.
   */
  suspend operator fun invoke(scope: CoroutineScope): DockerPatchedHighLevelHostAccessor {
    // The container is built from `patchedModel`, while the unpatched `model` later supplies the
    // display name and forwarded ports.
    val container = createDevcontainer(agent, devcontainerDir, dockerContextDir, patchedModel, mount)
    context.container = container

    // The name falls back in order: the model name if it is not blank, then the container name
    // without its leading "/", then the short container id. For example, a blank model name with
    // container name "/app" gives "app". An existing config is copied with the other fields kept;
    // otherwise a new Config is created with null as its third argument.
    context.config = context.config?.copy(
      presentableName = model.name.nullize(true)
                         ?: container.presentableName?.removePrefix("/")
                         ?: DockerUtil.shortedId(container.containerId),
      containerId = container.containerId
    ) ?: DockerDevcontainerDeployContext.Config(model.name.nullize(true)
                                                ?: container.presentableName?.removePrefix("/")
                                                ?: DockerUtil.shortedId(container.containerId),
                                                container.containerId,
                                                null)

    // connect to docker
    val executor = DockerCommandExecutor(remoteCredentials, agent, container)
    val dataWithHost = HostDeployInputs.WithHostInfo(hostInfo = executor.wrap())
    context.deployData = dataWithHost

    panel.pipe.printlnSystem(DockerGatewayBundle.message("DockerDeployDevcontainerProgressPanel.preparing.environment"))

    // Runs only when git data exists and its URL is in SSH form. A missing SSH agent throws
    // IllegalStateException before the build helper runs, but failing to add default keys only
    // warns and logs, and deployment continues.
    if (context.gitData != null && context.gitData!!.url.isSshGitUrl()) {
      check(isSshAgentConfigured()) { "SSH agent is not configured. Dev Container cannot be successfully initialized." }
      if (addDefaultKeysToLocalSshAgent())
        panel.pipe.println(DockerGatewayBundle.message("DockerDeployDevcontainerProgressPanel.add.default.ssh.keys.success"))
      else {
        panel.pipe.printlnWarning(DockerGatewayBundle.message("DockerDeployDevcontainerProgressPanel.add.default.ssh.keys.fail"))
        DockerCreateDevcontainerPanel.logger.warn("Default SSH keys is not added to local SSH agent")
      }
    }

    // Runs after the container exists and the SSH checks pass, with the executor, the output pipe
    // and the build context.
    buildHelper.onContainerCreated(executor, panel.pipe, buildContext, context)

    panel.pipe.printlnSuccess(DockerGatewayBundle.message("DockerDeployDevcontainerProgressPanel.environment.prepared"))
    // host service config: git checkout and forwarded ports

    val config = DevcontainerHostService.Config(
      gitConfig = context.gitData?.let {
        // A git config needs a remote project path; without one, `error` throws here, before
        // anything is uploaded.
        DevcontainerHostService.GitConfig(
          url = it.url,
          branch = it.branch,
          remoteProjectPath = context.remoteProjectPath ?: error("Remote project path should be specified"),
          useTerminalPrompt = false,
        )
      },
      portsForwarding = DevcontainerHostService.PortsForwardingConfig(
        ports = model.forwardPorts?.mapNotNull(String::toIntOrNull) ?: emptyList()
      ),
    )

    // The host config must be in the container before the worker is deployed. Forwarded ports that
    // do not parse as Int are dropped, so ["3000", "db:5432"] yields [3000], and a null list
    // yields an empty one.
    executor.fileAccessor.uploadFileFromLocalStream(HOST_CONFIG_PATH,
                                                    Json.encodeToString(DevcontainerHostService.Config.serializer(), config)
                                                      .toByteArray()
                                                      .inputStream(),
                                                    null)

    // deploy worker
    val checkConfig = DeployFlowUtil.ChecksConfig(
      softChecks = DeployFlowUtil.ChecksConfig.SoftChecks(ijAvailabilityCheck = true,
                                                          ijUpdateCheck = true,
                                                          fsCheck = false),
      hardChecks = DeployFlowUtil.ChecksConfig.HardChecks(pathIsWritableCheck = false)
    )
    // Only the IDE availability and update soft checks are enabled. The worker is deployed on the
    // UI context under any modality, and a null result is turned into an error.
    val accessor: HighLevelHostAccessor = withUiAnyModalityContext {
      deployWorker(context, checkConfig)
    } ?: error("Cannot create Dev Container")

    val patchedAccessor = DockerPatchedHighLevelHostAccessor(executor, accessor)
    context.deployData = HostDeployInputs.WithDeployedWorker(patchedAccessor, dataWithHost)
    return patchedAccessor
  }
}
