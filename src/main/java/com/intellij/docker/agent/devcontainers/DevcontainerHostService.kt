/*
 * Lets code inside a dev container read and rewrite the JSON config file named by
 * DEVCONTAINER_CONFIG_PATH. An instance exists only when that variable is set, not blank and names
 * an existing file; readConfig and writeConfig then go straight to that file on each call.
 */
package com.intellij.docker.agent.devcontainers

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File

/**
 * Inside a dev container: the config that the creating side uploaded to the file named by DEVCONTAINER_CONFIG_PATH.
 */
class DevcontainerHostService private constructor(private val myConfigFile: File) {
  @Serializable
  data class Config(val gitConfig: GitConfig? = null, val portsForwarding: PortsForwardingConfig? = null)

  @Serializable
  data class GitConfig(
    val url: String,
    val branch: String,
    val remoteProjectPath: String,
    val useTerminalPrompt: Boolean = false,
    val isInitialized: Boolean = false,
  )

  @Serializable
  data class PortsForwardingConfig(val ports: List<Int> = emptyList())

  companion object {
    private val myJson = Json { ignoreUnknownKeys = true }

    fun tryCreateInstance(): DevcontainerHostService? =
      System.getenv("DEVCONTAINER_CONFIG_PATH")?.takeIf { it.isNotBlank() }?.let(::File)?.takeIf { it.isFile }
        ?.let(::DevcontainerHostService)
  }

  /**
   * Unknown keys are skipped and absent fields take their defaults.
   */
  fun readConfig(): Config = myJson.decodeFromString(Config.serializer(), myConfigFile.readText())

  fun writeConfig(config: Config) {
    myConfigFile.writeText(myJson.encodeToString(Config.serializer(), config))
  }
}
