/*
 * Singleton Language for Dockerfiles, reachable only through INSTANCE because the constructor is
 * private.
 */
package com.intellij.docker.dockerFile

import com.intellij.lang.Language

class DockerLanguage private constructor() : Language("Dockerfile") {
  companion object {
    @JvmField
    val INSTANCE: DockerLanguage = DockerLanguage()
  }
}
