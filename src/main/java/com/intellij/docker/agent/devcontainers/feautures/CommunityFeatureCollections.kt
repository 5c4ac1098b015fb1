/*
 * Lists dev container feature references: those in a bundled community data file, loaded once per
 * application through the service, followed by local features found under the build context.
 * getConfig looks a feature up by the dependencyId of its reference.
 */
package com.intellij.docker.agent.devcontainers.feautures

import com.intellij.docker.agent.devcontainers.feautures.DevcontainerFeature.FeatureConfig
import com.intellij.docker.agent.devcontainers.feautures.DevcontainerFeature.FeatureRef
import com.intellij.docker.agent.devcontainers.feautures.DevcontainerFeature.Option
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.invariantSeparatorsPathString
import kotlin.streams.asSequence

@Service(Service.Level.APP)
class CommunityFeatureCollections {
  // reference with tag -> options, as shipped in the data file
  private val myFeatures: Map<String, Map<String, Option>> by lazy {
    // A missing resource throws here on first use.
    val text = CommunityFeatureCollections::class.java.getResourceAsStream("/devcontainers/community-features.json")!!
      .use { it.readBytes().decodeToString() }
    Json.decodeFromString<Map<String, Map<String, Option>>>(text)
  }
  private val myByDependencyId by lazy { myFeatures.entries.associate { FeatureRef(it.key).dependencyId to FeatureConfig(it.value) } }

  internal val references: List<FeatureRef> get() = myFeatures.keys.map { FeatureRef(it) }

  fun getConfig(featureId: String): FeatureConfig? {
    // An id that FeatureRef rejects with IllegalStateException gives null.
    val id = try { FeatureRef(featureId).dependencyId } catch (e: IllegalStateException) { return null }
    return myByDependencyId[id]
  }

  companion object {
    fun getInstance(): CommunityFeatureCollections = service<CommunityFeatureCollections>()
  }
}

private const val FEATURE_FILE = "devcontainer-feature.json"

suspend fun getFeatureReferences(contextPath: Path): List<FeatureRef> {
  val local = withContext(Dispatchers.IO) {
    if (!Files.isDirectory(contextPath)) return@withContext emptyList()
    Files.walk(contextPath, 3).use { paths ->
      paths.asSequence()
        .filter { it.fileName.toString() == FEATURE_FILE && Files.isRegularFile(it) }
        .mapNotNull { runCatching { FeatureRef("./" + contextPath.relativize(it.parent).invariantSeparatorsPathString) }.getOrNull() }
        .sortedBy { it.toString() }
        .toList()
    }
  }
  // Community references come first, then the local ones sorted by their text.
  return CommunityFeatureCollections.getInstance().references + local
}
