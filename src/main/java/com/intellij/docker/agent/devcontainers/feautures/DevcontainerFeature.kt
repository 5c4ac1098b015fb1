/*
 * Turns devcontainer feature references into the id that dependencies use, and holds feature
 * option metadata. FeatureRef checks its reference against REFERENCE when it is built.
 */
package com.intellij.docker.agent.devcontainers.feautures

import kotlinx.serialization.Serializable

object DevcontainerFeature {
  // `registry/namespace/id[:tag|@digest]` or a local `./path`; the part before the tag identifies the feature.
  private val REFERENCE = Regex("""(\./[\w.-]+(?:/[\w.-]+)*|[\w.:-]+/[\w./-]+/[\w.-]+)(?::[\w.-]+|@sha256:[0-9a-f]+)?""")

  class FeatureRef(private val reference: String) {
    // checkNotNull throws IllegalStateException for a malformed reference. Group 1 is the
    // reference without its tag or digest, so ghcr.io/a/b/c@sha256:0af3 gives ghcr.io/a/b/c.
    val dependencyId: String =
      checkNotNull(REFERENCE.matchEntire(reference)) { "Malformed feature reference: $reference" }.groupValues[1]

    override fun toString(): String = reference
  }

  class FeatureConfig(val options: Map<String, Option>?)

  @Serializable
  class Option(val type: String? = null, val default: String? = null, val proposals: List<String>? = null)
}
