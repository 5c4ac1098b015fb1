/*
 * Runs an executable through the given process factory when there is one, or else as a local
 * process. The process is wrapped in a handler whose command text is the executable and its
 * arguments joined by spaces. run builds on runAsync: it closes the child's stdin, reads stdout
 * and stderr, and returns the exit code with both lists of lines.
 */
package com.intellij.clouds.docker.gateway.executor

import com.intellij.docker.agent.cli.AsyncCliProcess
import com.intellij.docker.agent.cli.Cli
import com.intellij.docker.agent.cli.ProcessResult
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.BaseProcessHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/** Runs [exePath] through [processCreator] when one is given (over SSH), otherwise on this machine. */
open class CliExecutor(val exePath: String, private val processCreator: ((GeneralCommandLine) -> Process)? = null) : Cli {
  override fun <T> runAsync(vararg args: String, envs: Map<String, String>, resultProducer: (Int) -> T): AsyncCliProcess<T> {
    val commandLine = GeneralCommandLine(exePath, *args).withEnvironment(envs)
    val process = processCreator?.invoke(commandLine) ?: commandLine.createProcess()
    val handler = object : BaseProcessHandler<Process>(process, (listOf(exePath) + args).joinToString(" "), Charsets.UTF_8) {}
    return AsyncCliProcessImpl(handler, resultProducer)
  }

  override suspend fun run(vararg args: String): ProcessResult = withContext(Dispatchers.IO) {
    val process = runAsync(*args) { it }.process
    process.outputStream.close()
    // Stderr is read in parallel so that a child filling its stderr pipe cannot stall while stdout
    // is being read.
    val stdErr = async { process.errorStream.bufferedReader().readLines() }
    val stdOut = process.inputStream.bufferedReader().readLines()
    ProcessResult(process.waitFor(), stdOut, stdErr.await())
  }
}
