// Stand-in for the host IDE platform: SSH configs, read from the properties file named by system property `ssh.configs` (<id>.host, <id>.port, <id>.user, <id>.key).
package com.intellij.ssh.config.unified

import com.intellij.openapi.project.Project
import com.intellij.remote.RemoteCredentials
import java.io.File
import java.util.Properties

data class SshConfig(val id: String, val host: String, val port: Int, val userName: String, val privateKeyFile: String?) {
  val presentableShortName get() = if (userName.isEmpty()) "$host:$port" else "$userName@$host:$port"

  fun copyToCredentials() = RemoteCredentials(host, port, userName, privateKeyFile)
}

object SshConfigManager {
  fun getInstance(project: Project?) = this

  fun findConfigById(id: String): SshConfig? {
    val properties = Properties().apply { System.getProperty("ssh.configs")?.let { File(it).reader().use(::load) } }
    val host = properties.getProperty("$id.host") ?: return null
    return SshConfig(id, host, properties.getProperty("$id.port")?.toInt() ?: 22, properties.getProperty("$id.user").orEmpty(), properties.getProperty("$id.key"))
  }
}
