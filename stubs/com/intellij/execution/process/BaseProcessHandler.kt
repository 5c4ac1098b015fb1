// Stand-in for the host IDE platform: a handler over a started process.
package com.intellij.execution.process

import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

abstract class BaseProcessHandler<T : Process>(val process: T, val commandLine: String, charset: Charset?) {
  val processInput = process.outputStream
  val isProcessTerminated get() = !process.isAlive

  fun destroyProcess() = process.destroy()

  fun waitFor(timeoutInMilliseconds: Long) = process.waitFor(timeoutInMilliseconds, TimeUnit.MILLISECONDS)
}
