// Stand-in for the host IDE platform: the gateway's deploy flow (no IDE download; the client is a small window) and SSH tunnels (OpenSSH).
package com.jetbrains.gateway.ssh

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.remote.RemoteCredentials
import com.intellij.ssh.config.unified.SshConfig
import com.jetbrains.gateway.ssh.deploy.DeployTargetInfo
import com.jetbrains.gateway.ssh.deploy.HostCommandExecutor
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.Signal
import java.awt.GraphicsEnvironment
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import javax.swing.JFrame
import javax.swing.JLabel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

interface HostDeployContext<T> {
  var config: T?
  var deployData: HostDeployInputs?
  val hostAccessor: HighLevelHostAccessor?
  val remoteProjectPath: String?
}

sealed class HostDeployInputs {
  class WithHostInfo(val hostInfo: HostCommandExecutor) : HostDeployInputs()

  open class WithDeployedWorker(val hostAccessor: HighLevelHostAccessor, val hostInfo: WithHostInfo) : HostDeployInputs()

  class FullySpecified(val remoteProjectPath: String, val deployTarget: DeployTargetInfo, worker: WithDeployedWorker)
    : WithDeployedWorker(worker.hostAccessor, worker.hostInfo)
}

class ClientHandle(val lifetime: LifetimeDefinition) {
  val clientClosed = Signal<Unit>()
}

object DeployFlowUtil {
  class ChecksConfig(softChecks: SoftChecks, hardChecks: HardChecks) {
    class SoftChecks(ijAvailabilityCheck: Boolean, ijUpdateCheck: Boolean, fsCheck: Boolean)
    class HardChecks(pathIsWritableCheck: Boolean)
  }

  /**
   * Deploys nothing and ignores the indicator and checks: it hands back the accessor already in
   * the inputs or wraps the executor, unlike the platform, which checks the host and deploys a
   * worker there.
   */
  suspend fun checkHostAndDeployWorker(indicator: ProgressIndicator, context: HostDeployContext<*>, checks: ChecksConfig): HighLevelHostAccessor? =
    when (val data = context.deployData) {
      is HostDeployInputs.WithDeployedWorker -> data.hostAccessor
      is HostDeployInputs.WithHostInfo -> CommandHostAccessor(data.hostInfo)
      null -> null
    }

  suspend fun fullDeployCycle(lifetime: Lifetime, inputs: HostDeployInputs.FullySpecified): Pair<ClientHandle, HostDeployInputs.WithHostInfo>? {
    val handle = ClientHandle(lifetime.createNested())
    if (!GraphicsEnvironment.isHeadless()) withContext(Dispatchers.Main) {
      JFrame(inputs.remoteProjectPath).apply {
        defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
        add(JLabel(" ${inputs.hostInfo.hostInfo.host}: ${inputs.remoteProjectPath} "))
        addWindowListener(object : WindowAdapter() {
          override fun windowClosed(e: WindowEvent) {
            handle.clientClosed.fire(Unit)
            handle.lifetime.terminate()
          }
        })
        setSize(480, 120)
        isVisible = true
      }
    }
    return handle to inputs.hostInfo
  }
}

interface HostTunnelConnector {
  val host: String
  suspend fun connect(lifetime: Lifetime, localAddress: InetAddress, remoteLocalAddress: String, port: Int): Int
}

class SshHostTunnelConnector(private val myCredentials: RemoteCredentials) : HostTunnelConnector {
  override val host: String get() = myCredentials.host

  override suspend fun connect(lifetime: Lifetime, localAddress: InetAddress, remoteLocalAddress: String, port: Int): Int = withContext(Dispatchers.IO) {
    val localPort = ServerSocket(0, 0, localAddress).use { it.localPort }
    val bind = localAddress.hostAddress.let { if (':' in it) "[$it]" else it }
    val target = myCredentials.userName.let { if (it.isEmpty()) host else "$it@$host" }
    val process = ProcessBuilder(listOf("ssh", "-N", "-o", "ExitOnForwardFailure=yes", "-o", "BatchMode=yes", "-p", "${myCredentials.port}",
                                        "-L", "$bind:$localPort:$remoteLocalAddress:$port") +
                                 myCredentials.privateKeyFile.orEmpty().let { if (it.isEmpty()) emptyList() else listOf("-i", it) } + target)
      .inheritIO().start()
    lifetime.onTermination { process.destroy() }
    while (process.isAlive) {
      if (runCatching { Socket(localAddress, localPort).close() }.isSuccess) return@withContext localPort
      delay(200)
    }
    error("ssh port forwarding to $host exited with code ${process.exitValue()}")
  }
}

class SshMultistagePanelContext {
  var config: SshConfig? = null
  var hostAccessor: HighLevelHostAccessor? = null
}
