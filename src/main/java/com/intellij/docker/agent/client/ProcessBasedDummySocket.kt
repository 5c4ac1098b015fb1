package com.intellij.docker.agent.client

import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.util.concurrent.TimeUnit

/** A socket whose two directions are the stdio of a process started with it; closing it ends the process. */
class ProcessBasedDummySocket(invoker: () -> Process) : Socket() {
  private val myProcess = invoker()

  override fun getInputStream(): InputStream = myProcess.inputStream
  override fun getOutputStream(): OutputStream = myProcess.outputStream

  /** What the process wrote to stderr, once it has ended. */
  internal fun errorText(): String =
    if (myProcess.waitFor(1, TimeUnit.SECONDS)) myProcess.errorStream.readAllBytes().decodeToString().trim() else ""

  override fun close() {
    myProcess.destroy()
    super.close()
  }
}
