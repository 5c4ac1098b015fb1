package com.intellij.clouds.docker.gateway.git

import com.intellij.clouds.docker.gateway.executor.CliExecutor
import com.intellij.clouds.docker.gateway.utils.tryFindExePath
import com.intellij.docker.agent.cli.ProcessResult
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.externalProcessAuthHelper.NativeSshAuthService
import com.intellij.externalProcessAuthHelper.NativeSshGuiAuthenticator
import com.intellij.externalProcessAuthHelper.AuthenticationMode
import com.intellij.externalProcessAuthHelper.PassthroughAuthenticationGate
import com.intellij.externalProcessAuthHelper.ScriptGeneratorImpl
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.SystemInfo
import com.intellij.util.io.awaitExit
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * Application-level service that runs git with environment variables that send ssh password and
 * passphrase prompts to an IDE callback script. getInstance returns the instance held by the
 * service container.
 */
@Service
class GitWithAuthService private constructor() : Disposable {
  companion object {
    fun getInstance(): GitWithAuthService = service()

    private const val SCRIPT_ID = "com.intellij.clouds.docker.gateway.git"
  }

  /**
   * The port, handler id and script path are set once in init and are then copied unchanged into
   * every git environment by getAskPassEnvs.
   */
  private val mySshAskPort: Int
  private val mySshAskHandlerUUID: UUID
  private val myAskPassScriptPath: File

  init {
    val project = ProjectManager.getInstance().defaultProject

    val ideService = NativeSshAuthService.getInstance()
    val gate = PassthroughAuthenticationGate.getInstance()
    val uiAuthenticator = NativeSshGuiAuthenticator(project, gate, AuthenticationMode.FULL, false)
    // This service is passed as the parent disposable of the registration. The returned id is
    // handed to the script through INTELLIJ_SSH_ASKPASS_HANDLER.
    this.mySshAskHandlerUUID = ideService.registerHandler(uiAuthenticator, this)
    this.mySshAskPort = ideService.idePort
    this.myAskPassScriptPath = ideService.getCallbackScriptPath(SCRIPT_ID, ScriptGeneratorImpl(), SystemInfo.isWindows)
  }

  /**
   * Runs git with args in workingDir, which may be null. It returns the exit code together with
   * stdout and stderr, each split into lines.
   */
  suspend fun exec(args: Array<String>, workingDir: File?): ProcessResult {
    val gitExe = tryFindExePath("git", false) {
      CliExecutor(it)
    }
    val cmd: GeneralCommandLine = GeneralCommandLine(gitExe, *args)
      .withEnvironment(getAskPassEnvs())
      .withWorkDirectory(workingDir)
    val process = cmd.createProcess()
    // Both streams are drained while the process runs, so a full pipe cannot block it.
    val (stdout, stderr) = withContext(Dispatchers.IO) {
      val stderr = async { process.errorReader().readLines() }
      process.inputReader().readLines() to stderr.await()
    }
    // Both streams have reached end of file by this point, so waiting for the exit code last
    // cannot stall on unread output.
    val exit = process.awaitExit()
    return ProcessResult(exit, stdout, stderr)
  }

  /**
   * An ssh started by git inherits these variables. SSH_ASKPASS_REQUIRE=force makes OpenSSH call
   * the askpass script even when a terminal is available.
   */
  fun getAskPassEnvs(): Map<String, String> {
    return mapOf(
      "SSH_ASKPASS" to myAskPassScriptPath.absolutePath,
      "INTELLIJ_SSH_ASKPASS_HANDLER" to mySshAskHandlerUUID.toString(),
      "INTELLIJ_SSH_ASKPASS_PORT" to mySshAskPort.toString(),
      // used by ssh
      "SSH_ASKPASS_REQUIRE" to "force",
    )
  }

  override fun dispose() = Unit
}
