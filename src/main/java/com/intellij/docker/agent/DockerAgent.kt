/*
 * Wraps one connection to a Docker engine. connect builds a docker-java client whose requests all
 * travel over sockets from the config, with registry credentials looked up through the auth
 * provider, and then opens the engine's event stream. Each event that DockerEvent.of maps goes to
 * every listener added through attachEventListener, from the moment it is added. The lookups
 * return Result values and wrap engine records in DockerAgentContainer and DockerAgentVolume.
 * dockerClient and cli stay unset until connect, so reading them earlier throws.
 */
package com.intellij.docker.agent

import com.github.dockerjava.api.DockerClient
import com.github.dockerjava.api.async.ResultCallback
import com.github.dockerjava.api.command.InspectVolumeResponse
import com.github.dockerjava.api.exception.NotFoundException
import com.github.dockerjava.api.model.AuthConfig
import com.github.dockerjava.api.model.Event
import com.github.dockerjava.core.DefaultDockerClientConfig
import com.github.dockerjava.core.DockerClientConfig
import com.github.dockerjava.core.DockerClientImpl
import com.intellij.docker.agent.auth.DockerAuthProvider
import com.intellij.docker.agent.cli.DockerCliFacade
import com.intellij.docker.agent.client.SocketDockerHttpClient
import com.intellij.docker.agent.events.DockerEvent
import com.intellij.docker.agent.util.execOnIO
import com.intellij.docker.agent.util.safeCatching
import java.io.Closeable
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList

sealed interface DockerAgentConfig {
  /** Each request to the engine goes over a new socket from [createSocket]. */
  fun interface WithConnectionViaSocket : DockerAgentConfig {
    fun createSocket(): Socket
  }
}

class DockerAgentVolume(val volume: InspectVolumeResponse)

class DockerAgent private constructor() {
  companion object {
    fun createInstance(): DockerAgent = DockerAgent()
  }

  lateinit var dockerClient: DockerClient
    private set
  internal lateinit var cli: DockerCliFacade
    private set
  /**
   * Copy-on-write, so a listener can be added while the event callback is going through the list.
   */
  private val myListeners = CopyOnWriteArrayList<(DockerEvent) -> Unit>()
  private var myEvents: Closeable? = null

  /** The engine's event stream runs from here until [disconnect], feeding the listeners. */
  fun connect(config: DockerAgentConfig.WithConnectionViaSocket, cli: DockerCliFacade, authProvider: DockerAuthProvider.Creator) {
    // The host is never dialled: every request goes over the config's sockets.
    val defaults = DefaultDockerClientConfig.createDefaultConfigBuilder().withDockerHost("unix:///var/run/docker.sock").build()
    val auth = authProvider.create(defaults)
    // Everything but effectiveAuthConfig goes to the defaults, so pulls and builds ask the auth
    // provider for each image's credentials.
    val clientConfig = object : DockerClientConfig by defaults {
      override fun effectiveAuthConfig(imageName: String): AuthConfig? = auth.authConfig(imageName)
    }
    this.cli = cli
    dockerClient = DockerClientImpl.getInstance(clientConfig, SocketDockerHttpClient(config))
    myEvents = dockerClient.eventsCmd().exec(object : ResultCallback.Adapter<Event>() {
      override fun onNext(event: Event) {
        // Events that DockerEvent.of gives null for reach no listener.
        val dockerEvent = DockerEvent.of(event) ?: return
        myListeners.forEach { it(dockerEvent) }
      }
    })
  }

  /**
   * Closes only the event stream; listeners stay registered and dockerClient stays set.
   */
  fun disconnect() {
    myEvents?.close()
    myEvents = null
  }

  fun attachEventListener(listener: (DockerEvent) -> Unit) {
    myListeners += listener
  }

  /** null when the engine has no such container. */
  suspend fun findContainer(id: String): Result<DockerAgentContainer?> = safeCatching {
    try {
      DockerAgentContainer.of(dockerClient, dockerClient.inspectContainerCmd(id).execOnIO())
    }
    catch (_: NotFoundException) {
      // A missing container is a successful null result; any other failure is left to
      // safeCatching.
      null
    }
  }

  suspend fun obtainContainers(): Result<List<DockerAgentContainer>> = safeCatching {
    // withShowAll lists stopped containers as well as running ones.
    dockerClient.listContainersCmd().withShowAll(true).execOnIO().map { DockerAgentContainer.of(dockerClient, it) }
  }

  suspend fun obtainVolumes(): Result<List<DockerAgentVolume>> = safeCatching {
    // The engine's volume list may be null; it becomes an empty list.
    dockerClient.listVolumesCmd().execOnIO().volumes.orEmpty().map(::DockerAgentVolume)
  }
}
