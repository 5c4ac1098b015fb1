/*
 * Runs shell commands inside one Docker container through a DockerAgent and exposes that container
 * as a Gateway host executor. createExecutor builds an agent from an optional SSH config, looks up
 * the container and constructs the executor, and wrap adds logging on top. Each command runs as sh
 * -c inside the container. The tunnel connector resolves the backend port from the container
 * labels to its published host port, going over SSH when credentials exist.
 */
package com.intellij.clouds.docker.gateway.executor

import com.intellij.clouds.docker.gateway.executor.agent.createAgent
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.remote.exec
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.remote.RemoteCredentials
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.util.net.NetUtils
import com.jetbrains.gateway.ssh.HostTunnelConnector
import com.jetbrains.gateway.ssh.SshHostTunnelConnector
import com.jetbrains.gateway.ssh.deploy.CommandExecutionResultWithRawStreams
import com.jetbrains.gateway.ssh.deploy.CommandExecutionStreams
import com.jetbrains.gateway.ssh.deploy.HostCommandExecutor
import com.jetbrains.gateway.ssh.deploy.HostFileAccessor
import com.jetbrains.gateway.ssh.deploy.LoggingHostCommandExecutorWrapper
import com.jetbrains.gateway.ssh.deploy.ShellArgument
import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.InetAddress
import java.time.Duration
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.time.withTimeout

internal class DockerCommandExecutor(
  private val remoteCredentials: RemoteCredentials?,
  private val agent: DockerAgent,
  val container: DockerAgentContainer
) : HostCommandExecutor {

  override val fileAccessor: HostFileAccessor = DockerContainerFileAccessor(container)

  override val tunnelConnector: HostTunnelConnector = object : HostTunnelConnector {
    override val host: String = NetUtils.getLocalHostString()

    // Maps the container's backend port to its published host port, tunnelling over SSH when the Docker host is remote.
    override suspend fun connect(lifetime: Lifetime, localAddress: InetAddress, remoteLocalAddress: String, port: Int): Int {
      // The IDEA_BACKEND_PORT label holds the container-side port; toInt below throws if the label
      // is not numeric.
      val backendPort = container.containerLabels["IDEA_BACKEND_PORT"] ?: error("Backend port is not specidied")
      // Picks the first binding for that port; for example, label 5990 bound to host port 32768
      // yields 32768 when running locally.
      val containerPort = container.containerAdditionalData?.portBindings?.firstOrNull {
        it.containerPort == backendPort.toInt()
      } ?: error("Cannot find exposed container port")
      assert(port == containerPort.containerPort)
      // The returned value is the local port a caller connects to: the SSH-forwarded port, or the
      // published host port directly.
      return if (remoteCredentials != null) {
        SshHostTunnelConnector(remoteCredentials).connect(lifetime, localAddress, remoteLocalAddress, containerPort.hostPort)
      } else {
        containerPort.hostPort
      }
    }
  }

  override val connectionTypeId: String = "docker"

  override val uniqueConfigId: String = container.containerId

  /**
   * Throws when the container has no presentable name, so construction fails for such containers.
   */
  override val host: String = container.presentableName ?: throw IllegalStateException()

  /**
   * Falls back to the literal DEFAULT_USER when the container reports no user.
   */
  override val user: String = container.containerAdditionalData?.user ?: "DEFAULT_USER"

  override val userData: UserDataHolder = UserDataHolderBase()

  override suspend fun executeCommand(
    commandLifetime: Lifetime,
    command: Array<out ShellArgument>,
    mergeStderrIntoStdout: Boolean,
    useTty: Boolean,
    stringifier: (Array<out ShellArgument>) -> String
  ): CommandExecutionResultWithRawStreams {
    // The stringified command reaches sh -c as a single argument.
    val shellCommand = stringifier(command)
    // Only used as the reported commandLine; the exec itself receives the arguments as an array,
    // so these quotes are never parsed.
    val commandString = "sh -c \"$shellCommand\""
    val execResult = agent.exec(container.containerId, arrayOf("sh", "-c", shellCommand),
                                combineStderr = mergeStderrIntoStdout)
    // The start time is taken after exec returns, not before it.
    val startedAt = Calendar.getInstance().time
    return object : CommandExecutionResultWithRawStreams {

      override val commandLine: String = commandString
      override val lifetime: Lifetime = commandLifetime
      override val startTime: Date = startedAt
      override val userData: UserDataHolder = UserDataHolderBase()

      override fun extractStreams(): CommandExecutionStreams {
        return CommandExecutionStreams(execResult.stdout, execResult.stderr, execResult.stdin)
      }

      override fun isAlive(): Boolean {
        return !execResult.exitCode.isDone
      }

      override fun getExitCode(): Int? {
        // Returns null while the command is running, so get is only reached on a completed future
        // and does not wait.
        return if (isAlive()) null else execResult.exitCode.get()
      }

      override suspend fun await(timeout: Duration): Boolean {
        // Any failure, including the timeout, becomes false; the result is true only when
        // waitForExit finishes within the duration.
        return kotlin.runCatching {
          withTimeout(timeout) {
            waitForExit(execResult)
          }
        }.isSuccess
      }

      override suspend fun kill(force: Boolean) {}
    }
  }
}

internal suspend fun createExecutor(containerId: String, sshConfig: SshConfig?): DockerCommandExecutor {
  // Null credentials also turn off SSH tunnelling in the executor's connector.
  val credentials = sshConfig?.copyToCredentials()
  return createAgent(credentials).let {
    // getOrThrow rethrows a lookup failure, while a successful lookup that finds nothing raises an
    // error naming the id.
    val container = it.findContainer(containerId).getOrThrow()
                    ?: error("Cannot find container with id: $containerId")
    DockerCommandExecutor(credentials, it, container)
  }
}

internal fun DockerCommandExecutor.wrap() = LoggingHostCommandExecutorWrapper(this)
