// Stand-in for the host IDE platform: SSH connections, run with OpenSSH's `ssh`.
package com.intellij.ssh

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.remote.RemoteCredentials
import com.jetbrains.gateway.ssh.dialogs.GatewaySshPasswordPrompt

class ConnectionBuilder internal constructor(private val myCredentials: RemoteCredentials) {
  fun execBuilder(command: String) = ExecBuilder(sshCommand(command))

  internal fun sshCommand(command: String) = with(myCredentials) {
    listOf("ssh", "-o", "BatchMode=yes", "-p", "$port") + (privateKeyFile?.let { listOf("-i", it) } ?: emptyList()) +
    (if (userName.isEmpty()) host else "$userName@$host") + command
  }
}

class ExecBuilder internal constructor(private val myCommand: List<String>) {
  fun execute(): Process = ProcessBuilder(myCommand).start()
}

/**
 * The prompt and the other arguments are ignored, and with BatchMode=yes ssh fails instead of
 * asking for a password, as the platform can through the prompt.
 */
fun RemoteCredentials.connectionBuilder(project: Project?, progressIndicator: ProgressIndicator?, resetPasswordOnAuthFailure: Boolean,
                                        passwordPrompt: GatewaySshPasswordPrompt) =
  ConnectionBuilder(this)

fun ConnectionBuilder.processBuilder(commandLine: GeneralCommandLine): ProcessBuilder {
  fun quote(s: String) = "'" + s.replace("'", "'\\''") + "'"
  val cd = commandLine.workDirectory?.let { "cd ${quote(it.path)} && " }.orEmpty()
  return ProcessBuilder(sshCommand(cd + (listOf("env") + commandLine.environment.map { "${it.key}=${it.value}" } + commandLine.command).joinToString(" ", transform = ::quote)))
}
