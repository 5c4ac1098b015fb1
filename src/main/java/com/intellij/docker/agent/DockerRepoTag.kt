/*
 * Splits an image reference into repository and tag, so that different spellings of one image
 * compare equal.
 */
package com.intellij.docker.agent

/** An image reference such as `ubuntu`, `docker.io/library/ubuntu:22.04` or `host:5000/team/app:1`, compared in normal form. */
class DockerRepoTag(imageName: String) {
  val repository: String
  val tag: String

  init {
    val name = imageName.substringBefore('@')
    val colon = name.lastIndexOf(':')
    // A colon counts as a tag only after the last slash: host:5000/team/app has no tag, so its tag
    // is latest.
    val hasTag = colon > name.lastIndexOf('/')
    repository = (if (hasTag) name.substring(0, colon) else name)
      .removePrefix("docker.io/").removePrefix("index.docker.io/").removePrefix("library/")
    tag = if (hasTag) name.substring(colon + 1) else "latest"
  }

  fun matchesOneOfRepoTags(repoTags: Array<String>?): Boolean = repoTags.orEmpty().any { DockerRepoTag(it).toString() == toString() }

  override fun toString(): String = "$repository:$tag"
}
