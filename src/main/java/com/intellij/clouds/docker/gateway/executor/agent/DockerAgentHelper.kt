/*
 * Builds a DockerAgent that reaches Docker locally or on an SSH host given by RemoteCredentials.
 * createAgent first finds the docker executable path, then uses it in a CLI facade that runs
 * commands through SSH processes when credentials exist, and in a socket config that opens a
 * dial-stdio process as the daemon connection. The auth provider is built on the same facade, and
 * null credentials select local processes.
 */
package com.intellij.clouds.docker.gateway.executor.agent

import com.intellij.clouds.docker.gateway.executor.CliExecutor
import com.intellij.clouds.docker.gateway.executor.DockerCliExecutor
import com.intellij.clouds.docker.gateway.utils.tryFindExePath
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentConfig
import com.intellij.docker.agent.auth.DockerAuthProvider
import com.intellij.docker.agent.cli.Cli
import com.intellij.docker.agent.cli.DockerCli
import com.intellij.docker.agent.cli.DockerCliFacade
import com.intellij.docker.agent.client.ProcessBasedDummySocket
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.remote.RemoteCredentials
import com.intellij.ssh.connectionBuilder
import com.intellij.ssh.processBuilder
import com.jetbrains.gateway.ssh.dialogs.GatewaySshPasswordPrompt

private fun gatewayConnectionBuilder(remoteCredentials: RemoteCredentials) =
  remoteCredentials.connectionBuilder(null, null, true, GatewaySshPasswordPrompt())

private fun createConfig(exePath: String, remoteCredentials: RemoteCredentials?): DockerAgentConfig.WithConnectionViaSocket {
  // Built once per config and captured by the invoker, so every socket it opens reuses this
  // builder; null without credentials.
  val connectionBuilder = remoteCredentials?.let { gatewayConnectionBuilder(it) }
  return DockerAgentConfig.WithConnectionViaSocket {
    ProcessBasedDummySocket(
      invoker = {
        // Dial the docker daemon over SSH when connected remotely, otherwise through the local CLI
        connectionBuilder?.execBuilder("$exePath system dial-stdio")?.execute()
        ?: GeneralCommandLine(exePath, "system", "dial-stdio").createProcess()
      }
    )
  }
}

/**
 * Unlike createConfig, this makes a new connection builder for each command line it starts.
 */
private fun getProcessCreator(remoteCredentials: RemoteCredentials) = { cl: GeneralCommandLine ->
  gatewayConnectionBuilder(remoteCredentials).processBuilder(cl).start()
}

private fun createCliFacade(remoteCredentials: RemoteCredentials?, defaultDockerPath: String): DockerCliFacade {
  val processCreator = remoteCredentials?.let { getProcessCreator(it) }

  return object : DockerCliFacade {
    /**
     * A null exePath falls back to the path found in createAgent; processCreator is null when no
     * credentials were given.
     */
    override fun docker(exePath: String?): DockerCli = DockerCliExecutor(exePath ?: defaultDockerPath, processCreator)

    override fun general(exePath: String): Cli = CliExecutor(exePath, processCreator = processCreator)
  }
}

suspend fun createAgent(remoteCredentials: RemoteCredentials?): DockerAgent {
  // The flag is true only when credentials are present, and in that case the lambda's CliExecutor
  // starts candidate processes over SSH.
  val defaultDockerPath = tryFindExePath("docker", remoteCredentials != null) { exe -> CliExecutor(exe, processCreator = remoteCredentials?.let { getProcessCreator(it) }) }
  val cli = createCliFacade(remoteCredentials, defaultDockerPath)
  val agent = DockerAgent.createInstance()
  val config = createConfig(defaultDockerPath, remoteCredentials)
  agent.connect(
    config = config,
    cli = cli,
    authProvider = DockerAuthProvider.Creator { DockerAuthProvider.Default(cli, it) }
  )

  return agent
}
