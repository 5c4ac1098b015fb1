/*
 * Moves file contents between the local side and a Docker container, all through the container
 * handle given at construction. Uploads read the whole source into memory and pass the bytes with
 * the target path to the container. Downloads await the container's copy, then buffer the full
 * stream before writing it out.
 */
package com.intellij.clouds.docker.gateway.executor

import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.util.io.await
import com.jetbrains.gateway.ssh.deploy.HostFileAccessor
import com.jetbrains.gateway.ssh.deploy.TransferProgressTracker
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Path

class DockerContainerFileAccessor(private val container: DockerAgentContainer) : HostFileAccessor {
  suspend fun uploadFile(sourceFile: Path, remoteTarget: String, progressCallback: TransferProgressTracker?) {
    // The entire file is loaded into a byte array, so memory use grows with file size.
    container.copyContentToContainer(sourceFile.toFile().readBytes(), remoteTarget)
  }

  suspend fun downloadFile(remotePath: String, localTarget: Path, progressCallback: TransferProgressTracker?) {
    // Suspends until the container copy completes, then reads the returned stream to its end and closes it.
    val stream = container.copyArchiveFromContainer(remotePath).await()
    localTarget.toFile().writeBytes(stream.use { it.readAllBytes() })
  }

  suspend fun downloadFileToLocalStream(remotePath: String, targetStream: OutputStream, progressCallback: TransferProgressTracker?) {
    val stream = container.copyArchiveFromContainer(remotePath).await()
    // The container stream is closed after reading, but targetStream is left open for the caller.
    targetStream.write(stream.use { it.readAllBytes() })
  }

  override suspend fun uploadFileFromLocalStream(remoteTarget: String, sourceStream: InputStream, progressCallback: TransferProgressTracker?) {
    container.copyContentToContainer(sourceStream.readAllBytes(), remoteTarget)
  }
}
