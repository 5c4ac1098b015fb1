/*
 * Checks whether a local SSH agent can be reached and, with the user's consent, runs ssh-add to
 * load keys into it. Before running ssh-add, a yes/no dialog is shown unless a stored property
 * says not to ask again. That property is written only when the user answers yes with the checkbox
 * ticked.
 */
package com.intellij.clouds.docker.gateway.utils

import com.intellij.clouds.docker.gateway.DockerGatewayBundle
import com.intellij.execution.Platform
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.rd.util.withUiAnyModalityContext
import com.intellij.openapi.ui.DoNotAskOption
import com.intellij.openapi.ui.MessageDialogBuilder
import com.intellij.openapi.ui.Messages
import com.intellij.util.io.awaitExit
import java.nio.file.Files
import java.nio.file.Paths

const val SSH_AUTH_SOCK: String = "SSH_AUTH_SOCK"
const val WINDOWS_SSH_AGENT_PIPE_NAME: String = "\\\\.\\pipe\\openssh-ssh-agent"

fun isSshAgentConfigured(): Boolean {
  val env = System.getenv()
  val sshAgentSocket = env[SSH_AUTH_SOCK]
  val isSshAgentSocketPresent = !(sshAgentSocket.isNullOrBlank())
  // A blank or unset variable counts as absent without touching the file system, and a set
  // variable counts only if its path exists.
  val isSshAgentSocketExists = isSshAgentSocketPresent && Files.exists(Paths.get(sshAgentSocket))

  return when (Platform.current()) {
    Platform.UNIX -> isSshAgentSocketExists
    // On Windows the agent can also be reached through the OpenSSH named pipe, so either the
    // socket or the pipe is enough; any other platform reports false.
    Platform.WINDOWS -> isSshAgentSocketExists || Files.exists(Paths.get(WINDOWS_SSH_AGENT_PIPE_NAME))
    else -> false
  }
}

private fun shouldInformUser(): Boolean {
  val propertiesComponent = PropertiesComponent.getInstance()
  return !propertiesComponent.getBoolean(DO_NOT_INFORM_USER_ABOUT_SSH_AGENT_CONFIGURATION)
}

suspend fun addDefaultKeysToLocalSshAgent(): Boolean {
  if (shouldInformUser()) {
    val doNotAsk = object : DoNotAskOption.Adapter() {
      override fun rememberChoice(isSelected: Boolean, exitCode: Int) {
        // The choice is saved only when the user answers yes, so answering no leaves the dialog to
        // be shown again next time.
        if (exitCode == Messages.OK) {
          PropertiesComponent.getInstance().setValue(DO_NOT_INFORM_USER_ABOUT_SSH_AGENT_CONFIGURATION, isSelected)
        }
      }
      // The checkbox starts ticked, and nothing is stored when the dialog is cancelled.
      override fun shouldSaveOptionsOnCancel() = false
      override fun isSelectedByDefault() = true
    }
    val shouldTellAboutConfiguration = withUiAnyModalityContext {
      MessageDialogBuilder
        .yesNo(
          DockerGatewayBundle.message("DockerGatewayConnector.action.text"),
          DockerGatewayBundle.message("SshAgent.configuration.dialog.message"))
        .doNotAsk(doNotAsk)
        .guessWindowAndAsk()
    }
    // Answering no returns false without running ssh-add.
    if (!shouldTellAboutConfiguration) {
      return false
    }
  }
  // Loads the default identities into the running agent, skipping certificates
  val exitCode = GeneralCommandLine("ssh-add", "-k").createProcess().awaitExit()
  // When the dialog is suppressed, ssh-add runs straight away; success means only that the process
  // exited with code zero.
  return exitCode == 0
}

private const val DO_NOT_INFORM_USER_ABOUT_SSH_AGENT_CONFIGURATION = "Do.Not.Show.Ssh.Agent.Configure.Notification"
