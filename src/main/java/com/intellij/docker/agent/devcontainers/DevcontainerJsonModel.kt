/*
 * Parses devcontainer.json into DevcontainerJsonModel. fromString reads the text as lenient JSON
 * that allows comments and trailing commas, replaces localEnv and workspace-folder variables in
 * every string value, and only then decodes it, ignoring keys the model lacks. A mount may be an
 * object or a --mount string; MountSerializer turns strings into objects through parseMount. Two
 * extensions derive the build context folder and the project mount from the model.
 */
package com.intellij.docker.agent.devcontainers

import com.intellij.docker.agent.settings.DockerMount
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonTransformingSerializer
import kotlinx.serialization.json.contentOrNull
import java.io.File

/**
 * The parts of devcontainer.json that are used to create a dev container.
 */
@Serializable
data class DevcontainerJsonModel(
  val name: String? = null,
  val image: String? = null,
  val build: Build? = null,
  val containerEnv: Map<String, String>? = null,
  val mounts: List<@Serializable(MountSerializer::class) DockerMount>? = null,
  val forwardPorts: List<String>? = null,
  val shutdownAction: ShutdownAction? = null,
  val workspaceMount: String? = null,
  val workspaceFolder: String? = null,
  val containerUser: String? = null,
) {
  @Serializable
  data class Build(val dockerfile: String? = null, val context: String? = null, val args: Map<String, String>? = null)

  /**
   * Entry names match the JSON values exactly, hence the lowercase.
   */
  @Suppress("EnumEntryName")
  enum class ShutdownAction { none, stopContainer, stopCompose }

  companion object {
    @OptIn(ExperimentalSerializationApi::class)
    private val myJson = Json {
      ignoreUnknownKeys = true
      isLenient = true
      allowComments = true
      allowTrailingComma = true
    }

    /**
     * Matches ${localEnv:NAME}, ${localEnv:NAME:default} and the two workspace variables; an
     * absent colon group reads as an empty string.
     */
    private val myVariable = Regex("""\$\{(localEnv|localWorkspaceFolder|localWorkspaceFolderBasename)(?::([^}:]*)(?::([^}]*))?)?}""")

    fun fromString(rawString: String, hostEnvProperties: Map<String, String?>, hostProjectDir: File?): DevcontainerJsonModel {
      fun substitute(text: String): String = myVariable.replace(text) { m ->
        val (kind, arg, default) = m.destructured
        // A missing env var becomes its default, or empty text when there is none:
        // ${localEnv:USER:dev} gives dev when USER is absent. Workspace variables stay as written
        // when no project folder is known.
        when (kind) {
          "localEnv" -> hostEnvProperties[arg] ?: default
          "localWorkspaceFolder" -> hostProjectDir?.absolutePath ?: m.value
          else -> hostProjectDir?.name ?: m.value
        }
      }

      // Only string values change; object keys, numbers and booleans pass through.
      fun substitute(e: JsonElement): JsonElement = when (e) {
        is JsonObject -> JsonObject(e.mapValues { substitute(it.value) })
        is JsonArray -> JsonArray(e.map(::substitute))
        is JsonPrimitive -> if (e.isString) JsonPrimitive(substitute(e.content)) else e
      }

      return myJson.decodeFromJsonElement(serializer(), substitute(myJson.parseToJsonElement(rawString)))
    }

    /**
     * Reads the `--mount` form: `source=a,target=b,type=bind[,...]`.
     */
    internal fun parseMount(text: String): DockerMount {
      // A part without = maps to an empty value, and a later duplicate key replaces an earlier
      // one.
      val parts = text.split(',').associate { it.substringBefore('=').trim() to it.substringAfter('=', "").trim() }
      // source=/a,target=/b,type=bind gives source /a, target /b and type bind; with no type the
      // mount is a volume.
      return DockerMount(
        source = parts["source"] ?: parts["src"],
        target = parts["target"] ?: parts["destination"] ?: parts["dst"] ?: error("No target in mount '$text'"),
        type = parts["type"] ?: "volume",
      )
    }
  }

  private object MountSerializer : JsonTransformingSerializer<DockerMount>(DockerMount.serializer()) {
    /**
     * Anything but a string is left as it is for the DockerMount serializer.
     */
    override fun transformDeserialize(element: JsonElement): JsonElement =
      (element as? JsonPrimitive)?.contentOrNull?.let { myJson.encodeToJsonElement(DockerMount.serializer(), parseMount(it)) } ?: element
  }
}

/**
 * The Docker build context: `build.context` resolved against the folder of devcontainer.json, that folder itself by default.
 */
fun DevcontainerJsonModel.resolveContextDir(devcontainerDir: File): String =
  devcontainerDir.toPath().resolve(build?.context ?: ".").normalize().toString()

/**
 * The mount of the host project: `workspaceMount` when given, else the project folder bound under
 * `workspaceFolder` or, failing that, under [defaultContainerProjectDir].
 */
fun DevcontainerJsonModel.computeWorkspaceMount(hostProjectDir: File, defaultContainerProjectDir: String): DockerMount =
  workspaceMount?.let { DevcontainerJsonModel.parseMount(it) }
  ?: DockerMount(hostProjectDir.absolutePath, workspaceFolder ?: "$defaultContainerProjectDir/${hostProjectDir.name}", "bind")
