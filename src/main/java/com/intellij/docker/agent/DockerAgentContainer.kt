/*
 * Holds what the engine reported about one container, taken either from a list entry or from a
 * full inspect, and sends actions about it back to the engine through the client it was built
 * with. Start, stop, delete and copy-out run on the IO dispatcher and return CompletableFutures
 * that fail when the engine call throws; the copy into the container is a suspend call instead.
 * Files move in both directions as tar streams, the form the engine's archive endpoints use.
 */
package com.intellij.docker.agent

import com.github.dockerjava.api.DockerClient
import com.github.dockerjava.api.command.InspectContainerResponse
import com.github.dockerjava.api.exception.NotModifiedException
import com.github.dockerjava.api.model.Container
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.withContext
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.concurrent.CompletableFuture

/** A snapshot of one container as the engine reported it; the actions go to the engine. */
class DockerAgentContainer private constructor(
  private val myClient: DockerClient,
  val containerId: String,
  val presentableName: String?,
  val containerLabels: Map<String, String>,
  val containerAdditionalData: AdditionalData?,
) {
  class AdditionalData(val isRunning: Boolean, val user: String?, val portBindings: List<PortBinding>)
  class PortBinding(val containerPort: Int, val hostPort: Int)

  /** A container that already runs (or is already stopped) counts as done. */
  fun startContainer(): CompletableFuture<Unit> = onIO { unlessNotModified { myClient.startContainerCmd(containerId).exec() } }

  fun stopContainer(): CompletableFuture<Unit> = onIO { unlessNotModified { myClient.stopContainerCmd(containerId).exec() } }

  /** Removes it even when it runs. */
  fun deleteContainer(): CompletableFuture<Unit> = onIO { myClient.removeContainerCmd(containerId).withForce(true).exec(); Unit }

  /** The bytes become the file at absolute [path], with its missing parent folders. */
  suspend fun copyContentToContainer(content: ByteArray, path: String) {
    val tar = ByteArrayOutputStream()
    // use closes the tar stream, which writes the archive's end before toByteArray reads the
    // buffer.
    TarArchiveOutputStream(tar).use {
      // The leading slash is dropped because the archive is unpacked at /: /etc/app/conf becomes
      // the entry etc/app/conf and lands at /etc/app/conf again. The size has to be set before the
      // bytes are written.
      it.putArchiveEntry(TarArchiveEntry(path.trimStart('/')).apply { size = content.size.toLong() })
      it.write(content)
      it.closeArchiveEntry()
    }
    withContext(Dispatchers.IO) {
      myClient.copyArchiveToContainerCmd(containerId)
        .withRemotePath("/")
        .withTarInputStream(ByteArrayInputStream(tar.toByteArray()))
        .exec()
    }
  }

  /** The content of the file at [path]: the single entry of the engine's tar stream. */
  fun copyArchiveFromContainer(path: String): CompletableFuture<InputStream> =
    onIO { TarArchiveInputStream(myClient.copyArchiveFromContainerCmd(containerId, path).exec()).apply { nextEntry } }

  /**
   * An exception in block completes the future exceptionally instead of reaching the caller.
   */
  private fun <T> onIO(block: () -> T): CompletableFuture<T> = CompletableFuture.supplyAsync(block, Dispatchers.IO.asExecutor())

  /**
   * docker-java throws NotModifiedException when the engine answers 304, here meaning the
   * container is already in the asked state.
   */
  private fun unlessNotModified(block: () -> Unit) {
    try {
      block()
    }
    catch (_: NotModifiedException) {
    }
  }

  internal companion object {
    /**
     * From a list entry: the list carries no user, so it is null, and a port counts only when both
     * its container side and its host side are known.
     */
    fun of(client: DockerClient, c: Container) = DockerAgentContainer(
      client, c.id, c.names?.firstOrNull(), c.labels.orEmpty(),
      AdditionalData(c.state == "running", null, c.ports.orEmpty().mapNotNull { p ->
        PortBinding(p.privatePort ?: return@mapNotNull null, p.publicPort ?: return@mapNotNull null)
      }))

    /**
     * From an inspect: a blank user becomes null, and a host binding whose host port is not a
     * plain number, such as an empty one, is dropped; a container port bound twice gives two
     * PortBindings.
     */
    fun of(client: DockerClient, c: InspectContainerResponse) = DockerAgentContainer(
      client, c.id, c.name, c.config?.labels.orEmpty(),
      AdditionalData(c.state?.running == true, c.config?.user?.ifBlank { null },
                     c.networkSettings?.ports?.bindings.orEmpty().flatMap { (port, bindings) ->
                       bindings.orEmpty().mapNotNull { b -> b.hostPortSpec?.toIntOrNull()?.let { PortBinding(port.port, it) } }
                     }))
  }
}
