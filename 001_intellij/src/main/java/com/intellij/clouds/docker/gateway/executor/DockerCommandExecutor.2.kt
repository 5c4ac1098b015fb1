package com.intellij.clouds.docker.gateway.executor

import com.intellij.clouds.docker.gateway.executor.agent.createAgent
import com.intellij.ssh.config.unified.SshConfig
import com.jetbrains.gateway.ssh.deploy.LoggingHostCommandExecutorWrapper

/**
 * A null sshConfig targets the local Docker daemon; a failed lookup or unknown container id throws
 * instead of returning.
 */
suspend fun createExecutor(containerId: String, sshConfig: SshConfig?): DockerCommandExecutor {
  val credentials = sshConfig?.copyToCredentials()
  return createAgent(credentials).let {
    val container = it.findContainer(containerId).getOrThrow()
                    ?: error("Cannot find container with id: $containerId")
    DockerCommandExecutor(credentials, it, container)
  }
}

fun DockerCommandExecutor.wrap() = LoggingHostCommandExecutorWrapper(this)
