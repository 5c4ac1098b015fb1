// Stand-in for the host IDE platform: the SSH_ASKPASS service (its script answers nothing, so ssh prompts fail).
package com.intellij.externalProcessAuthHelper

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import java.io.File
import java.util.UUID

object NativeSshAuthService {
  fun getInstance() = this

  val idePort = 0

  /**
   * Drops the handler and returns a fresh UUID; the platform records the handler to answer
   * prompts.
   */
  fun registerHandler(handler: NativeSshGuiAuthenticator, parentDisposable: Disposable): UUID = UUID.randomUUID()

  fun getCallbackScriptPath(id: String, generator: ScriptGeneratorImpl, useBatchFile: Boolean) =
    File(System.getProperty("java.io.tmpdir"), id + if (useBatchFile) ".bat" else ".sh").apply {
      writeText(if (useBatchFile) "@exit /b 1\r\n" else "#!/bin/sh\nexit 1\n")
      setExecutable(true)
    }
}

object PassthroughAuthenticationGate {
  fun getInstance() = this
}

enum class AuthenticationMode { FULL }

class NativeSshGuiAuthenticator(project: Project, gate: PassthroughAuthenticationGate, mode: AuthenticationMode, ignoreAuthenticationRequest: Boolean)

class ScriptGeneratorImpl
