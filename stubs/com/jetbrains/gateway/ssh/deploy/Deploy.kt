// Stand-in for the host IDE platform: the gateway's host command execution and deploy helpers.
package com.jetbrains.gateway.ssh.deploy

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.UserDataHolder
import com.jetbrains.gateway.ssh.HostTunnelConnector
import com.jetbrains.rd.util.lifetime.Lifetime
import java.io.InputStream
import java.io.OutputStream
import java.time.Duration
import java.util.Date
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

sealed class ShellArgument(val value: String) {
  class PlainText(text: String) : ShellArgument(text)
  class RemotePath(path: String) : ShellArgument(path) {
    operator fun div(child: String) = RemotePath("$value/$child")
  }

  override fun toString() = value
}

interface ShellFacade {
  class CompressionType
}

interface TransferProgressTracker

class CommandExecutionStreams(val stdout: InputStream?, val stderr: InputStream?, stdin: OutputStream?)

interface CommandExecutionResultWithRawStreams {
  val commandLine: String
  val lifetime: Lifetime
  val startTime: Date
  val userData: UserDataHolder
  fun extractStreams(): CommandExecutionStreams
  fun isAlive(): Boolean
  fun getExitCode(): Int?
  suspend fun await(timeout: Duration): Boolean
  suspend fun kill(force: Boolean)
}

interface HostFileAccessor {
  suspend fun uploadFileFromLocalStream(remoteTarget: String, sourceStream: InputStream, progressCallback: TransferProgressTracker?)
}

interface HostCommandExecutor {
  val fileAccessor: HostFileAccessor
  val tunnelConnector: HostTunnelConnector
  val connectionTypeId: String
  val uniqueConfigId: String
  val host: String
  val user: String
  val userData: UserDataHolder

  suspend fun executeCommand(lifetime: Lifetime, command: Array<out ShellArgument>, mergeStderrIntoStdout: Boolean, useTty: Boolean,
                             stringifier: (Array<out ShellArgument>) -> String): CommandExecutionResultWithRawStreams

  suspend fun executeCommand(lifetime: Lifetime, vararg command: ShellArgument): CommandExecutionResultWithRawStreams =
    executeCommand(lifetime, command, false, false) { it.joinToString(" ") }
}

// Runs the command, waits for it and returns its stdout; a non-zero exit throws.
suspend fun HostCommandExecutor.executeAssertSuccess(vararg command: String): String {
  val result = executeCommand(Lifetime.Eternal, command.map(ShellArgument::PlainText).toTypedArray(), false, false) { it.joinToString(" ") }
  val stdout = withContext(Dispatchers.IO) { result.extractStreams().stdout?.readAllBytes()?.decodeToString().orEmpty() }
  result.await(Duration.ofMinutes(10))
  val exitCode = result.getExitCode()
  check(exitCode == 0) { "`${result.commandLine}` on $host failed with exit code $exitCode" }
  return stdout
}

class LoggingHostCommandExecutorWrapper(private val myDelegate: HostCommandExecutor) : HostCommandExecutor by myDelegate {
  override suspend fun executeCommand(lifetime: Lifetime, command: Array<out ShellArgument>, mergeStderrIntoStdout: Boolean, useTty: Boolean,
                                      stringifier: (Array<out ShellArgument>) -> String): CommandExecutionResultWithRawStreams =
    myDelegate.executeCommand(lifetime, command, mergeStderrIntoStdout, useTty, stringifier).also {
      Logger.getInstance(LoggingHostCommandExecutorWrapper::class.java).info("$host: ${it.commandLine}")
    }
}

class DeployTargetInfo(val gtwLinkParameters: Map<String, String> = emptyMap()) {
  companion object {
    private val KEYS = setOf("idePath", "productCode", "buildNumber")

    fun fromGtwLinkParameters(parameters: Map<String, String>, isInvokedLocally: Boolean): DeployTargetInfo? =
      DeployTargetInfo(parameters.filterKeys { it in KEYS })
  }
}

object DeployErrorProcessor {
  suspend fun <T> runDeployActionWithProgressAndErrorHandling(action: suspend (ProgressIndicator) -> T?): T? =
    try {
      // The indicator is a bare object that shows no progress, and any other exception is only
      // logged and becomes null, whereas the platform's version shows progress and reports deploy
      // errors to the user.
      action(object : ProgressIndicator {})
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Exception) {
      Logger.getInstance(DeployErrorProcessor::class.java).warn("Deploy failed", e)
      null
    }
}
