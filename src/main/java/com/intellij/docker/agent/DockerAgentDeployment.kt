package com.intellij.docker.agent

import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

object DockerAgentDeployment {
  /**
   * Where deployment steps running in this coroutine context print their progress.
   */
  class DeployTtyPrinter(val taskName: String, val pipe: DockerTerminalPipe.WithTty) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<DeployTtyPrinter>

    fun printStep(text: String) = pipe.printlnSystem("[$taskName] $text")
  }
}
