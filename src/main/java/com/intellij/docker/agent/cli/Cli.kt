/*
 * Sets out how processes are run: runAsync starts a process and maps its exit code through
 * resultProducer when awaited, run waits for all output, and DockerCliFacade hands out the docker
 * CLI or any named executable as a Cli.
 */
package com.intellij.docker.agent.cli

import java.io.OutputStream

interface Cli {
  fun <T> runAsync(vararg args: String, envs: Map<String, String> = emptyMap(), resultProducer: (Int) -> T): AsyncCliProcess<T>

  /** Runs to the end with stdin closed, collecting both outputs. */
  suspend fun run(vararg args: String): ProcessResult
}

interface DockerCli : Cli

interface DockerCliFacade {
  fun docker(exePath: String?): DockerCli
  fun general(exePath: String): Cli
}

data class ProcessResult(val exitCode: Int, val stdOut: List<String>, val stdErr: List<String>)

interface AsyncCliProcess<T> {
  val processInput: OutputStream
  val process: Process
  fun isTerminated(): Boolean
  fun cancel()
  fun await(timeout: Long, isCancelled: () -> Boolean): T

  class TimeoutException : java.util.concurrent.TimeoutException()
  class CancellationException : java.util.concurrent.CancellationException()
}
