/*
 * Predicate for filtering images: it accepts an image when the given repo tag matches one of its
 * repoTags.
 */
package com.intellij.docker.agent.impl

import com.github.dockerjava.api.model.Image
import com.intellij.docker.agent.DockerRepoTag

internal class ImageRepoTagFilter(
  private val tag: DockerRepoTag,
) : (Image) -> Boolean {

  override fun invoke(img: Image): Boolean {
    return tag.matchesOneOfRepoTags(img.repoTags)
  }
}
