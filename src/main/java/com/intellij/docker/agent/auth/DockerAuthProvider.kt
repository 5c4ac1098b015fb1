/*
 * Supplies registry credentials per image name. The Creator builds a provider from the client
 * defaults, and the Default provider checks the user's config.json for a credential helper first,
 * then falls back to the credentials docker-java resolves itself.
 */
package com.intellij.docker.agent.auth

import com.github.dockerjava.api.model.AuthConfig
import com.github.dockerjava.core.DefaultDockerClientConfig
import com.github.dockerjava.core.NameParser
import com.intellij.docker.agent.cli.DockerCliFacade
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File

/** Registry credentials for the engine's pulls and builds. */
interface DockerAuthProvider {
  fun authConfig(imageName: String): AuthConfig?

  fun interface Creator {
    fun create(config: DefaultDockerClientConfig): DockerAuthProvider
  }

  /**
   * The user's docker config (`auths`) as docker-java reads it; a registry kept by a credential helper
   * (`credHelpers`, `credsStore`) is asked through `docker-credential-<helper> get` on the Docker host.
   */
  class Default(private val cli: DockerCliFacade, private val config: DefaultDockerClientConfig) : DockerAuthProvider {
    /**
     * Read once; a missing or unparsable config.json gives null, which turns the helper lookup
     * off.
     */
    private val myConfigJson: JsonObject? by lazy {
      runCatching { Json.parseToJsonElement(File(config.dockerConfigPath, "config.json").readText()).jsonObject }.getOrNull()
    }

    override fun authConfig(imageName: String): AuthConfig? {
      val registry = NameParser.resolveRepositoryName(NameParser.parseRepositoryTag(imageName).repos).hostname
      // A registry entry in credHelpers wins over the global credsStore.
      val helper = (myConfigJson?.get("credHelpers") as? JsonObject)?.get(registry) ?: myConfigJson?.get("credsStore")
      return helper?.let { fromHelper(it.jsonPrimitive.content, registry) } ?: config.effectiveAuthConfig(imageName)
    }

    private fun fromHelper(helper: String, registry: String): AuthConfig? = runCatching {
      val process = cli.general("docker-credential-$helper").runAsync("get") { it }
      // The registry name goes in on stdin, and closing stdin ends the request.
      process.processInput.use { it.write(registry.toByteArray()) }
      val reply = Json.parseToJsonElement(process.process.inputStream.readAllBytes().decodeToString()).jsonObject
      // A non-zero exit, an unreadable reply or any other failure here makes the lookup null, so
      // authConfig falls back to docker-java's own credentials.
      check(process.await(10_000) { false } == 0)
      AuthConfig().withRegistryAddress(registry)
        .withUsername(reply["Username"]?.jsonPrimitive?.content)
        .withPassword(reply["Secret"]?.jsonPrimitive?.content)
    }.getOrNull()
  }
}
