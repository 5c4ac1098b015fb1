// Stand-in for the host IDE platform: command lines run with ProcessBuilder.
package com.intellij.execution.configurations

import java.io.File

class GeneralCommandLine(exePath: String, vararg args: String) {
  val command = listOf(exePath, *args)
  val environment = HashMap<String, String>()
  var workDirectory: File? = null
    private set

  fun withEnvironment(env: Map<String, String>) = apply { environment += env }

  fun withWorkDirectory(dir: File?) = apply { workDirectory = dir }

  /**
   * Failures surface as ProcessBuilder's IOException, not the platform's ExecutionException.
   */
  fun createProcess(): Process = ProcessBuilder(command).directory(workDirectory).also { it.environment() += environment }.start()
}
