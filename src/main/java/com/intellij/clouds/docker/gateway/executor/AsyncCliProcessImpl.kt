/*
 * Wraps a process handler as an AsyncCliProcess whose await polls until the process exits and maps
 * the exit code through resultProducer; on timeout or caller cancellation it destroys the process
 * and throws.
 */
package com.intellij.clouds.docker.gateway.executor

import com.intellij.docker.agent.cli.AsyncCliProcess
import com.intellij.execution.process.BaseProcessHandler
import java.io.OutputStream

internal class AsyncCliProcessImpl<T>(
  private val handler: BaseProcessHandler<Process>,
  private val resultProducer: (Int) -> T) : AsyncCliProcess<T> {

  override val processInput: OutputStream = handler.processInput
  override val process: Process
    get() = handler.process

  override fun isTerminated(): Boolean = handler.isProcessTerminated

  override fun cancel() {
    handler.destroyProcess()
  }

  /**
   * The timeout counts completed 10 ms polls, not wall time: with timeout 25, the third miss
   * reaches 30 and throws TimeoutException, and the timeout is checked before cancellation.
   */
  override fun await(timeout: Long, isCancelled: () -> Boolean): T {
    val waitInterval = 10L
    var waitingTime = 0L
    while(true) {
      if (handler.waitFor(waitInterval))
        break
      waitingTime += waitInterval
      if (waitingTime >= timeout) {
        cancel()
        throw AsyncCliProcess.TimeoutException()
      }
      if (isCancelled()) {
        cancel()
        throw AsyncCliProcess.CancellationException()
      }
    }
    return resultProducer(handler.process.exitValue())
  }

  override fun toString(): String = handler.commandLine
}
