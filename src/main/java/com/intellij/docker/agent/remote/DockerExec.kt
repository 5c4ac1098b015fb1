package com.intellij.docker.agent.remote

import com.intellij.docker.agent.DockerAgent
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CompletableFuture

class DockerExecResult(val stdin: OutputStream, val stdout: InputStream, val stderr: InputStream, val exitCode: CompletableFuture<Int>)

/**
 * Runs [command] in the container through the agent's docker CLI (`docker exec -i`), so over SSH it runs on
 * the Docker host. With [combineStderr] the container's shell sends stderr into stdout.
 */
fun DockerAgent.exec(containerId: String, command: Array<String>, combineStderr: Boolean): DockerExecResult {
  val cmd = if (combineStderr) arrayOf("sh", "-c", "exec \"\$@\" 2>&1", "sh", *command) else command
  val process = cli.docker(null).runAsync("exec", "-i", containerId, *cmd) { it }
  val exitCode = process.process.onExit().thenApply { it.exitValue() }
  return DockerExecResult(process.processInput, process.process.inputStream, process.process.errorStream, exitCode)
}
