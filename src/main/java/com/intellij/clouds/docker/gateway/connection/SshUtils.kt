/*
 * Resolves an optional SSH config id: a null or blank id gives null, while an unknown id throws an
 * error.
 */
package com.intellij.clouds.docker.gateway.connection

import com.intellij.ssh.config.unified.SshConfig
import com.intellij.ssh.config.unified.SshConfigManager
import com.intellij.util.text.nullize

fun findSshConfigByIdOrThrowError(id: String): SshConfig? {
  return id.nullize(true)?.let { id ->
    SshConfigManager.getInstance(null).findConfigById(id) ?: error("Cannot find SSH config with id: $id")
  }
}
