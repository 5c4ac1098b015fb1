package com.intellij.clouds.docker.gateway.utils

import com.intellij.docker.agent.cli.Cli
import com.intellij.docker.agent.util.safeCatching
import java.io.File

/** The path of executable [name]: on this machine's PATH, or with [isRemote] on the host that [factory]'s CLIs run on. */
suspend fun tryFindExePath(name: String, isRemote: Boolean, factory: (String) -> Cli): String {
  if (isRemote) {
    val result = safeCatching { factory("which").run(name) }
    return result.getOrNull()?.takeIf { it.exitCode == 0 }?.stdOut?.firstOrNull()?.trim()?.ifEmpty { null }
           ?: throw IllegalStateException("Cannot find the '$name' executable on the remote host", result.exceptionOrNull())
  }
  return System.getenv("PATH").orEmpty().split(File.pathSeparator).filter { it.isNotEmpty() }
           .flatMap { listOf(File(it, name), File(it, "$name.exe")) }
           .firstOrNull { it.isFile && it.canExecute() }?.path
         ?: error("Cannot find the '$name' executable on PATH")
}
