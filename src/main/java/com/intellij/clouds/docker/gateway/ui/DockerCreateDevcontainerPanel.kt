/*
 * Runs the wizard stage that builds and starts the dev container, streaming its output into a TTY
 * terminal pipe shown in the panel. init builds the UI, and onEnter launches createDevcontainer on
 * the panel lifetime. createDevcontainer resolves the build context and adds a config-path
 * variable and a persistent IDE volume to the devcontainer model. It then hands everything to
 * CreateDevcontainerWorker. The status label, restart button and wizard buttons report progress
 * and failure. Leaving backward removes the created container, and leaving forward passes the
 * backend choice into the context.
 */
package com.intellij.clouds.docker.gateway.ui

import com.intellij.clouds.docker.gateway.DockerDevcontainerDeployContext
import com.intellij.clouds.docker.gateway.DockerGatewayBundle
import com.intellij.clouds.docker.gateway.build.DevcontainerInstalledIdesPersistentVolumesManager
import com.intellij.clouds.docker.gateway.build.DevcontainerBuildHelper
import com.intellij.clouds.docker.gateway.executor.agent.createAgent
import com.intellij.docker.agent.DockerAgentDeployment
import com.intellij.docker.agent.settings.DockerMount
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import com.intellij.icons.AllIcons
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.rd.util.launchUnderModalProgress
import com.intellij.openapi.util.Disposer
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.TopGap
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.gateway.ssh.HighLevelHostAccessor
import com.jetbrains.gateway.welcomeScreen.MultistagePanel
import com.jetbrains.rd.framework.util.launch
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CancellationException
import javax.swing.JButton
import kotlinx.coroutines.coroutineScope
import java.io.File
import com.jetbrains.gateway.ssh.deploy.DeployErrorProcessor
import com.jetbrains.gateway.ssh.DeployFlowUtil
import com.intellij.remote.RemoteCredentials
import com.intellij.docker.agent.devcontainers.DevcontainerJsonModel
import com.intellij.docker.agent.DockerAgent
import javax.swing.JLabel
import javax.swing.JPanel
import kotlinx.coroutines.withContext

/**
 * pipe, statusLabel and restartButton are lateinit, so init, including the row lambdas it runs,
 * must finish before onEnter touches them.
 */
internal class DockerCreateDevcontainerPanel(private val lifetime: Lifetime) : MultistagePanel<DockerDevcontainerDeployContext> {
  internal val disposable = lifetime.createNestedDisposable("DockerDeployDevcontainerProgressPanel.kt")
  private lateinit var canGoBackAndForthConsumer: (Boolean, Boolean) -> Unit
  private lateinit var panel: JPanel
  internal lateinit var pipe: DockerTerminalPipe.WithTty
  internal lateinit var statusLabel: JLabel
  internal lateinit var restartButton: JButton
  internal val myBackendSelectionComponent = ContainerBackendSelectionComponent()
  /**
   * Set on every forward entry, so a restart replays the context from the most recent forward
   * entry.
   */
  internal var myLastContext: DockerDevcontainerDeployContext? = null

  companion object {
    internal val logger = logger<DockerCreateDevcontainerPanel>()
  }

  override fun init(context: DockerDevcontainerDeployContext, canGoBackAndForthConsumer: (Boolean, Boolean) -> Unit) {
    this.canGoBackAndForthConsumer = canGoBackAndForthConsumer
    pipe = DockerTerminalPipe.WithTty()
      .setShowCursor(false)

    // The pipe is closed once the lifetime-bound disposable is disposed.
    Disposer.register(disposable) {
      pipe.close()
    }

    // The rows run top to bottom: status row, then the backend selection row (absent when that
    // setting is off), then the terminal row, which takes the spare height.
    panel = panel {
      row { InitRowLambda(this@DockerCreateDevcontainerPanel, canGoBackAndForthConsumer)(this) }.bottomGap(BottomGap.NONE).topGap(TopGap.SMALL)

      myBackendSelectionComponent.installTo(this)

      row { InitTerminalRowLambda(this@DockerCreateDevcontainerPanel)(this) }.resizableRow()
    }.also {
      it.apply()
    }
  }

  /**
   * The same panel built in init is returned for every context.
   */
  override fun getComponent(context: DockerDevcontainerDeployContext): JPanel = panel

  override fun onEnter(context: DockerDevcontainerDeployContext, isForward: Boolean) {
    // Returning to this stage from a later one keeps the existing container instead of
    // redeploying.
    if (!isForward) {
      return
    }

    myLastContext = context

    // Must match the volume mount target added in createDevcontainer, so the downloaded IDE lands
    // in the persistent volume and survives container rebuilds.
    context.downloadDir = INSTALL_DIR

    // Back and forward stay disabled while the deployment runs; a failure re-enables only back.
    canGoBackAndForthConsumer.invoke(false, false)

    // The restart button stays hidden while a deployment runs, and the animated icon shows
    // progress.
    restartButton.isVisible = false
    statusLabel.icon = AnimatedIcon.Default.INSTANCE
    // The job runs on the panel lifetime, so ending the lifetime cancels it and leads to the
    // CancellationException branch.
    lifetime.launch {
      try {
        val highLevelHostAccessor = createDevcontainer(context)

        // No icon is shown while the backend list loads.
        statusLabel.icon = null

        // The success icon and forward button wait until the backend selection is initialized with
        // the new host.
        myBackendSelectionComponent.awaitInitialization(highLevelHostAccessor)

        statusLabel.icon = AllIcons.General.InspectionsOK
        canGoBackAndForthConsumer.invoke(true, true)
      }
      catch (ce: CancellationException) {
        // A cancelled run re-enables back only, like any other failure.
        canGoBackAndForthConsumer.invoke(true, false)

        restartButton.isVisible = true
        statusLabel.icon = AllIcons.General.Error

        // Rethrown so coroutine cancellation still propagates; this catch must stay before the
        // Throwable catch, which would otherwise swallow it.
        throw ce
      }
      catch (e: Throwable) {
        // A null message is only logged, not printed to the terminal.
        e.message?.let(pipe::printlnError)

        canGoBackAndForthConsumer.invoke(true, false)

        // The whole throwable, stack trace included, goes to the log.
        logger.warn(e)

        restartButton.isVisible = true
        statusLabel.icon = AllIcons.General.Error
      }
    }
  }

  /**
   * The order matters: the build context must exist before its model can be changed, and the agent
   * and persistent volume id come before the mounts that use them.
   */
  private suspend fun createDevcontainer(context: DockerDevcontainerDeployContext): HighLevelHostAccessor {
    val buildHelper = DevcontainerBuildHelper.createFor(context)
    // A null config or sshConfig makes sshCredentials null, and that null is passed on as it is.
    val sshConfig = context.config?.sshConfig
    val sshCredentials = sshConfig?.copyToCredentials()
    val agent = createAgent(sshCredentials)

    // The agent lives as long as the panel lifetime, not just this deployment.
    lifetime.onTermination { agent.disconnect() }

    // A missing configuration throws IllegalStateException with this message. onEnter's Throwable
    // catch then prints it to the terminal and shows the restart button.
    val buildContext = checkNotNull(buildHelper.provideBuildContext(pipe)) { "Cannot find the dev container configuration" }
    val (dockerContextDir, devcontainerDirectory, model, mount) = buildContext

    // The model's shutdownAction is copied into the context, so it is available after this stage.
    context.shutdownAction = model.shutdownAction

    // Map plus replaces an existing key, so this path always wins over a user-set
    // DEVCONTAINER_CONFIG_PATH.
    val modifiedContainerEnv = model.containerEnv.orEmpty() + ("DEVCONTAINER_CONFIG_PATH" to HOST_CONFIG_PATH)

    val customMounts = model.mounts.orEmpty()

    // Source name of the named volume that holds downloaded IDEs, derived from this agent and SSH
    // config.
    val mountId = DevcontainerInstalledIdesPersistentVolumesManager.getInstance().getMountId(agent, sshConfig)

    // The volume is appended after the user's mounts, so a model with two mounts yields three.
    val newMounts = customMounts + DockerMount(source = mountId,
                                               target = INSTALL_DIR,
                                               type = "volume")

    // The run gets the modified model, while the unmodified one is passed alongside as
    // devcontainerOriginalModel.
    val overriddenModel = model.copy(containerEnv = modifiedContainerEnv,
                                     mounts = newMounts)

    // Label for the deploy output printed through the TTY printer.
    val taskName = DockerGatewayBundle.message("DockerGateway.devcontainer")

    // The printer is added to the coroutine context only for the deploy run.
    return withContext(DockerAgentDeployment.DeployTtyPrinter(taskName, pipe)) {
      runDeployDevcontainerAsync(agent = agent,
                                 dockerContextDir = dockerContextDir,
                                 devcontainerDirectory = devcontainerDirectory,
                                 devcontainerModel = overriddenModel,
                                 devcontainerMounts = mount,
                                 deployContext = context,
                                 devcontainerOriginalModel = model,
                                 sshCredentials = sshCredentials,
                                 tty = pipe,
                                 buildManager = buildHelper,
                                 buildContext = buildContext)
    }
  }

  /**
   * Always returns true, so leaving this stage is never refused here.
   */
  override suspend fun onGoingToLeave(context: DockerDevcontainerDeployContext, isForward: Boolean): Boolean {
    if (!isForward) {
      // With no container created, going back does nothing.
      context.container?.let {
        // backward
        lifetime.launchUnderModalProgress(DockerGatewayBundle.message("DockerGateway.removing.container")) {
          // join() waits for removal to finish before the container is cleared and the stage is
          // left.
          DeleteContainerAction(it).invoke(this)
        }.join()
        // Cleared only after removal has finished.
        context.container = null
      }
    }
    else {
      // forward
      myBackendSelectionComponent.updateContext(context)
    }
    return true
  }

  /**
   * This stage is never skipped in either direction.
   */
  override fun shouldSkip(context: DockerDevcontainerDeployContext, isForward: Boolean): Boolean {
    return false
  }

  override fun forwardButtonText(): String {
    return DockerGatewayBundle.message("DockerDeployDevcontainerProgressPanel.continue")
  }

  /**
   * coroutineScope returns only after every coroutine the worker starts has finished. A failure in
   * one cancels the rest and is rethrown to onEnter.
   */
  private suspend fun runDeployDevcontainerAsync(agent: DockerAgent,
                                                 dockerContextDir: File,
                                                 devcontainerDirectory: File,
                                                 devcontainerModel: DevcontainerJsonModel,
                                                 devcontainerMounts: DockerMount?,
                                                 deployContext: DockerDevcontainerDeployContext,
                                                 devcontainerOriginalModel: DevcontainerJsonModel,
                                                 sshCredentials: RemoteCredentials?,
                                                 tty: DockerTerminalPipe.WithTty,
                                                 buildManager: DevcontainerBuildHelper,
                                                 buildContext: DevcontainerBuildHelper.BuildContext): HighLevelHostAccessor = coroutineScope {
    // The panel itself is passed in so the worker can reach its pipe, status label and context.
    CreateDevcontainerWorker(agent, devcontainerDirectory, dockerContextDir, devcontainerModel, devcontainerMounts, deployContext,
                             devcontainerOriginalModel, sshCredentials, this@DockerCreateDevcontainerPanel, buildManager, buildContext)(this)
  }
}

/**
 * Checks the deployed host and deploys the worker into it under a progress indicator, as
 * DockerDevcontainerDeployContext.fromParameters does.
 */
internal suspend fun deployWorker(context: DockerDevcontainerDeployContext, checkConfig: DeployFlowUtil.ChecksConfig): HighLevelHostAccessor? =
  DeployErrorProcessor.runDeployActionWithProgressAndErrorHandling { DeployFlowUtil.checkHostAndDeployWorker(it, context, checkConfig) }

internal fun String.isSshGitUrl(): Boolean = listOf("git@", "ssh://git@").any { startsWith(it) }

/**
 * Used both as the IDE download directory and as the target of the persistent volume mount.
 */
private val INSTALL_DIR = "/root/.cache/JetBrains/RemoteDev/dist"
/**
 * Value given to DEVCONTAINER_CONFIG_PATH in the container environment.
 */
internal val HOST_CONFIG_PATH = "/tmp/idea-devcontainers-config/host-config.json"
