/*
 * Adds a gutter marker with a Docker icon to a devcontainer.json file that sits directly inside a
 * .devcontainer directory, offering a menu of ways to start a dev container from it. getInfo
 * rejects every other element, and rejects everything when myIsInsideContainer is true. Each start
 * action builds a DockerDevcontainerDeployContext from the local project and devcontainer
 * directories and then opens DevcontainersDialog on the EDT.
 */
package com.intellij.clouds.docker.gateway.ui

import com.intellij.clouds.docker.gateway.DockerDevcontainerDeployContext
import com.intellij.clouds.docker.gateway.DockerGatewayBundle
import com.intellij.clouds.docker.gateway.DockerGatewayIcons
import com.intellij.docker.agent.devcontainers.DevcontainerHostService
import com.intellij.execution.lineMarker.RunLineMarkerContributor
import com.intellij.lang.injection.InjectedLanguageManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.application.EDT
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.util.Function
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DockerDevcontainersRunLineMarkerContributor : RunLineMarkerContributor() {
  /**
   * Evaluated once per contributor instance; when a DevcontainerHostService instance can be
   * created, no file ever gets this marker.
   */
  private val myIsInsideContainer = DevcontainerHostService.tryCreateInstance() != null

  override fun getInfo(element: PsiElement): Info? {
    if (myIsInsideContainer) {
      return null
    }

    if (InjectedLanguageManager.getInstance(element.project).getInjectionHost(element) != null) {
      // skip elements inside injected language fragments
      return null
    }

    // The marker is registered on the file itself, not on elements inside devcontainer.json,
    // and only for a devcontainer.json placed directly in a .devcontainer directory
    if (element !is PsiFile || element.name != "devcontainer.json") {
      return null
    }

    // A file with no parent directory gets no marker; for example,
    // project/.devcontainer/devcontainer.json passes the next check, but project/devcontainer.json
    // fails it.
    val workDir = element.parent ?: return null
    if (workDir.name != ".devcontainer") {
      return null
    }

    // The list order is the menu order: the optional clone-sources action, the mount-sources
    // action, a separator, then the registered recent-containers action. The element type is
    // nullable because getAction can return null.
    val actions: List<AnAction?> = buildList {
      // The clone-sources strategy is offered only while this advanced setting is enabled.
      if (AdvancedSettings.getBoolean("dev.containers.in.gateway")) {
        val cloneSourcesTitleMessage = DockerGatewayBundle.message("DockerDevcontainersRunLineMarkerContributor.strategy.clone.sources")
        // If the git remote URL cannot be read, the failure is only logged and the context gets no
        // git data, so the dialog still opens.
        add(createDevcontainerAction(cloneSourcesTitleMessage, element, workDir) { project, content, projectDir, devcontainerDir ->
          val gitUrl = getGitRemoteUrl(projectDir)
            .onFailure { logger.warn(it) }
            .getOrNull()?.trim()

          val context = DockerDevcontainerDeployContext()
          context.buildFromLocalSources = DockerDevcontainerDeployContext.LocalBuildData(
            projectDir, devcontainerDir, content, mountProject = false
          )
          if (gitUrl != null) {
            context.gitData = DockerDevcontainerDeployContext.GitData(gitUrl, "")
          }
          // The host environment is captured each time the action runs, not when the marker is
          // created.
          context.hostEnvironments = System.getenv()
          withContext(Dispatchers.EDT) {
            DevcontainersDialog(project, context).show()
          }
        })
      }

      val buildFromSourcesTitleMessage = DockerGatewayBundle.message("DockerDevcontainersRunLineMarkerContributor.strategy.mount.sources")
      add(createDevcontainerAction(buildFromSourcesTitleMessage, element, workDir) { project, content, projectDir, devcontainerDir ->
        val context = DockerDevcontainerDeployContext()
        context.buildFromLocalSources = DockerDevcontainerDeployContext.LocalBuildData(
          projectDir, devcontainerDir, content, mountProject = true
        )
        context.hostEnvironments = System.getenv()
        withContext(Dispatchers.EDT) {
          // When the warning applies and the user declines it, returning from withContext skips
          // the dialog entirely.
          if (shouldInformUserAboutPerformanceDegradation() && !informUserAboutPerformanceDegradation()) {
            // User rejected to proceed with the pointed volume mount
            return@withContext
          }
          DevcontainersDialog(project, context).show()
        }
      })

      add(Separator.getInstance())
      add(ActionManager.getInstance().getAction("Dev.Container.ShowRecent"))
    }

    return Info(DockerGatewayIcons.Docker16, Function(::tooltipText), *actions.toTypedArray())
  }

  /**
   * The element is ignored, so every marker shows the same bundled tooltip.
   */
  private fun tooltipText(element: PsiElement): String = DockerGatewayBundle.message("DockerDevcontainersRunLineMarkerContributor.tooltip")
}
