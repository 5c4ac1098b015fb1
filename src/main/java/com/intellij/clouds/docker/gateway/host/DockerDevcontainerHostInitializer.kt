/*
 * Initializes a devcontainer host when a project opens. In a background coroutine it reads the
 * host config, and if the config names a git repository not yet marked initialized, it clones that
 * repository into the project directory and writes the config back with the flag set. Cloning runs
 * gitClone inside a loop: a failed GitHub ssh URL is retried once as https, and after that a
 * yes/no dialog on the EDT asks whether to try again. gitClone reuses or creates the project-root
 * repository, points origin at the configured URL, fetches, checks out origin's branch and
 * refreshes the local file system. Failed git commands become GitException carrying the exit code,
 * which the dialog uses to choose its message.
 */
package com.intellij.clouds.docker.gateway.host

import com.intellij.clouds.docker.gateway.DockerGatewayBundle
import com.intellij.docker.agent.devcontainers.DevcontainerHostService
import com.intellij.docker.agent.util.safeCatching
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.indeterminateStep
import com.intellij.openapi.progress.withBackgroundProgress
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.ui.MessageDialogBuilder
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.util.ui.UIUtil
import git4idea.actions.GitInit
import git4idea.commands.Git
import git4idea.commands.GitCommandResult
import git4idea.repo.GitRemote
import git4idea.repo.GitRepository
import git4idea.repo.GitRepositoryManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * All work starts from the constructor and runs in the given scope; nothing happens when
 * tryCreateInstance returns null.
 */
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
        // Stops when there is no git section or it was already cloned, so a later start does not
        // clone again.
        if (gitConfig == null || gitConfig.isInitialized) return@withBackgroundProgress

        indeterminateStep(DockerGatewayBundle.message("DockerDevcontainerHostInitializer.progress.text.cloning.git.repository")) {
          // Pauses five seconds before the first clone attempt.
          delay(5000L)
          logger.info("Cloning repository...")
          gitCloneWithUserVisibleErrorAndReAsking(gitConfig, project) {
            // Runs only after a successful clone; if the user cancels, the flag stays false and
            // the next start tries again.
            hostService.writeConfig(
              config.copy(gitConfig = gitConfig.copy(isInitialized = true))
            )
          }
        }
      }
    }
  }
}

private val logger by lazy { Logger.getInstance(DockerDevcontainerHostInitializer::class.java) }

private const val GITHUB_SSH_PREFIX = "git@github.com:"

internal suspend fun gitCloneWithUserVisibleErrorAndReAsking(config: DevcontainerHostService.GitConfig, project: Project, onSuccess: suspend () -> Unit) {
  val isGithubSshUrl = listOf(GITHUB_SSH_PREFIX, "ssh://git@github.com:").any { config.url.startsWith(it) }
  var attemptGithubHttpsUrl = isGithubSshUrl

  while (true) {
    val exception = safeCatching { gitClone(config, project) }
      .onSuccess {
        logger.info("Sources is successfully cloned")
        onSuccess()
        return
      }
      .exceptionOrNull() ?: continue

    // A GitHub ssh url that failed is tried once more as the matching https url
    if (attemptGithubHttpsUrl) {
      attemptGithubHttpsUrl = false
      logger.info("Trying to use https url for git clone...")

      val httpsUrl = config.url.removePrefix("ssh://").removePrefix(GITHUB_SSH_PREFIX).let {
        "https://github.com/${it}"
      }
      val httpsConfig = config.copy(url = httpsUrl)
      safeCatching { gitClone(httpsConfig, project) }
        .onSuccess {
          logger.info("Sources is successfully cloned with https git url")
          onSuccess()
          return
        }
        .onFailure {
          logger.warn("Cannot clone sources with https git url")
        }
    }

    // After a failed https fallback, the dialog still shows the first ssh error.
    val doRetry = askUserAboutRetry(ex = exception)
    if (doRetry) {
      logger.info("Retry git clone...", exception)
      continue
    }

    logger.warn("Devcontainer is not properly initialized", exception)
    break
  }
}

private suspend fun askUserAboutRetry(ex: Throwable): Boolean {
  val message = when (ex) {
    is GitException -> when {
      // Exit code 128 shows git's error text, or a default permission-denied line when the message
      // is null, followed by help text.
      isPermissionsError(ex) -> (
        ex.message
                 ?.let {
                   "$it\n"
                 }
               ?: "${DockerGatewayBundle.message("DockerDevcontainerHostInitializer.failed.dialog.message.permission.denied")}\n\n"
        ) + DockerGatewayBundle.message("DockerDevcontainerHostInitializer.failed.dialog.message.permission.denied.help.message")
      else -> ex.message
    }
    else -> ex.message
  }

  // The dialog is shown on the EDT, and Yes means retry.
  return withContext(Dispatchers.EDT) {
    MessageDialogBuilder
      .yesNo(DockerGatewayBundle.message("DockerDevcontainerHostInitializer.dialog.title.cloning.git.repository.failed"), message ?: "Unknown error")
      .icon(UIUtil.getErrorIcon())
      .yesText(DockerGatewayBundle.message("DockerDevcontainerHostInitializer.failed.dialog.button.retry"))
      .noText(DockerGatewayBundle.message("DockerDevcontainerHostInitializer.failed.dialog.button.cancel"))
      .guessWindowAndAsk()
  }
}

private fun isPermissionsError(ex: GitException): Boolean =
  ex.exitCode == 128

private fun throwGitExceptionOnError(result: GitCommandResult) {
  if (!result.success()) {
    // The message is git's error output joined into one string.
    throw GitException(result.exitCode, result.errorOutputAsJoinedString)
  }
}

private suspend fun gitClone(config: DevcontainerHostService.GitConfig, project: Project) {
  val git: Git = Git.getInstance()

  // Throws if no project directory can be guessed.
  val root = ProjectUtil.guessProjectDir(project)!!
  val repositoryManager = GitRepositoryManager.getInstance(project)
  // Reuses a repository already registered for the root. Otherwise it runs git init, updates the
  // VCS mappings and looks the repository up again.
  val repository: GitRepository = repositoryManager.getRepositoryForFile(root)
    ?: git.init(project, root)
      .also { throwGitExceptionOnError(it) }
      .let {
        GitInit.refreshAndConfigureVcsMappings(project, root, root.path)
        repositoryManager.getRepositoryForFile(root) ?: error("Cannot find repository")
      }

  val remote: GitRemote? = repository.remotes.find { it.name == "origin" }
  if (remote == null) {
    git.addRemote(repository, "origin", config.url).also { throwGitExceptionOnError(it) }
  }
  else {
    // Overwriting an existing origin lets retries and the https fallback replace the URL left by
    // an earlier attempt.
    git.setRemoteUrl(repository, "origin", config.url).also { throwGitExceptionOnError(it) }
  }
  // Reloads the repository state so the fetch below sees the origin that was just added.
  repository.update()

  git.fetch(repository, repository.remotes.first(), emptyList()).also { throwGitExceptionOnError(it) }
  // For branch main this checks out origin/main.
  git.checkout(repository, "origin/${config.branch}", null, true, false).also { throwGitExceptionOnError(it) }
  // The refresh runs inside a write action so the IDE picks up the checked-out files.
  writeAction {
    LocalFileSystem.getInstance().refresh(false)
  }
}
