// Stand-in for the host IDE platform: reading a process's result.
package com.intellij.execution.processTools

import com.intellij.util.io.awaitExit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

suspend fun Process.getResultStdout(): Result<ByteArray> = withContext(Dispatchers.IO) {
  val stderr = async { errorStream.readBytes() }
  val stdout = inputStream.readBytes()
  val exitCode = awaitExit()
  if (exitCode == 0) Result.success(stdout) else Result.failure(IllegalStateException("Exit code $exitCode: ${String(stderr.await()).trim()}"))
}
