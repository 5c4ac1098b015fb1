/*
 * Clones one branch of a repository at depth 1 into a new temporary folder, streaming git's
 * progress to the terminal pipe, then parses the first devcontainer.json it finds, with the clone
 * as the workspace folder. After a successful extract the caller owns that folder.
 */
package com.intellij.docker.agent.devcontainers

import com.intellij.docker.agent.cli.Cli
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.nio.file.Files

/**
 * Reads devcontainer.json from a shallow clone of one branch of a Git repository.
 */
class DockerDevcontainerModelExtractor(
  private val url: String,
  private val branch: String,
  private val gitAskPassEnvs: Map<String, String>,
  private val git: Cli,
) {
  data class Extracted(val workingDir: File, val devcontainerDir: File, val model: DevcontainerJsonModel)

  /**
   * The clone stays in the returned working folder; it is removed again when it fails or has no devcontainer.json.
   */
  suspend fun extract(pipe: DockerTerminalPipe.WithTty, hostEnvironments: Map<String, String?>): Extracted? {
    val workingDir = withContext(Dispatchers.IO) { Files.createTempDirectory("devcontainer-git").toFile() }
    try {
      pipe.printlnSystem("git clone --depth 1 --branch $branch $url")
      // GIT_TERMINAL_PROMPT=0 makes git fail instead of waiting for typed credentials, and --
      // keeps the URL from being read as an option.
      val process = git.runAsync("clone", "--progress", "--depth", "1", "--branch", branch, "--", url, workingDir.path,
                                 envs = gitAskPassEnvs + ("GIT_TERMINAL_PROMPT" to "0")) { it }
      // withContext returns only once the stderr reader ends too, which happens when git closes
      // stderr; the await stops early once this coroutine is cancelled.
      val exitCode = withContext(Dispatchers.IO) {
        launch {
          val reader = process.process.errorStream.reader()
          val buffer = CharArray(4096)
          while (true) {
            val n = reader.read(buffer).takeIf { it >= 0 } ?: break
            pipe.printTty(String(buffer, 0, n))
          }
        }
        val context = coroutineContext
        process.await(Long.MAX_VALUE) { !context.isActive }
      }
      check(exitCode == 0) { "Cannot clone $url (branch $branch): git exited with code $exitCode" }

      // .devcontainer/devcontainer.json is tried before .devcontainer.json.
      val json = listOf(".devcontainer/devcontainer.json", ".devcontainer.json").map { File(workingDir, it) }.firstOrNull(File::isFile)
      if (json != null) {
        val model = DevcontainerJsonModel.fromString(json.readText(), hostEnvironments, workingDir)
        return Extracted(workingDir, json.parentFile, model)
      }
      pipe.printlnError("No .devcontainer/devcontainer.json or .devcontainer.json in $url (branch $branch)")
    }
    catch (e: Throwable) {
      workingDir.deleteRecursively()
      throw e
    }
    workingDir.deleteRecursively()
    return null
  }
}
