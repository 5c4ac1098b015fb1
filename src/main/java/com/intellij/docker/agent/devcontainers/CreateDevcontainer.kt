/*
 * Turns a parsed devcontainer.json into a running container. The image is built when
 * build.dockerfile is set, otherwise pulled unless a local image matches, with progress going to
 * the DeployTtyPrinter in the coroutine context when there is one. The container then gets the
 * model's env, mounts and user, publishes BACKEND_PORT on a host port of the engine's choice, is
 * started and is read back through the agent.
 */
package com.intellij.docker.agent.devcontainers

import com.github.dockerjava.api.DockerClient
import com.github.dockerjava.api.command.BuildImageResultCallback
import com.github.dockerjava.api.command.PullImageResultCallback
import com.github.dockerjava.api.model.BuildResponseItem
import com.github.dockerjava.api.model.ExposedPort
import com.github.dockerjava.api.model.HostConfig
import com.github.dockerjava.api.model.Mount
import com.github.dockerjava.api.model.MountType
import com.github.dockerjava.api.model.PortBinding
import com.github.dockerjava.api.model.Ports
import com.github.dockerjava.api.model.PullResponseItem
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.DockerAgentDeployment.DeployTtyPrinter
import com.intellij.docker.agent.DockerRepoTag
import com.intellij.docker.agent.impl.ImageRepoTagFilter
import com.intellij.docker.agent.settings.DockerMount
import com.intellij.docker.agent.util.execOnIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.runInterruptible
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path

private const val BACKEND_PORT = 5990
private const val DOCKERFILE_ENTRY = ".idea-devcontainer.Dockerfile"

/**
 * Builds or pulls the model's image, then creates and starts a container that stays up until it is stopped.
 */
suspend fun createDevcontainer(
  agent: DockerAgent,
  devcontainerDir: File,
  dockerContextDir: File,
  model: DevcontainerJsonModel,
  mount: DockerMount?,
): DockerAgentContainer {
  val printer = currentCoroutineContext()[DeployTtyPrinter]
  val client = agent.dockerClient
  val dockerfile = model.build?.dockerfile
  val image = if (dockerfile != null) buildImage(client, File(devcontainerDir, dockerfile), dockerContextDir, model.build.args.orEmpty(), printer)
  else obtainImage(client, model.image ?: error("devcontainer.json has neither an image nor build.dockerfile"), printer)

  printer?.printStep("Creating container from $image")
  val port = ExposedPort.tcp(BACKEND_PORT)
  val mounts = (model.mounts.orEmpty() + listOfNotNull(mount)).map {
    // Mount types map to docker-java's enum by upper-casing, so bind becomes BIND; a type with no
    // entry throws.
    Mount().withType(MountType.valueOf(it.type.uppercase())).withSource(it.source).withTarget(it.target)
  }
  // An empty host binding lets the engine choose the host port. The entrypoint keeps the container
  // up with no workload: sleep runs in the background so that TERM or INT can interrupt wait, and
  // the trap then exits with status 0.
  val create = client.createContainerCmd(image)
    .withEnv(model.containerEnv.orEmpty().map { (k, v) -> "$k=$v" })
    .withLabels(mapOf("IDEA_BACKEND_PORT" to "$BACKEND_PORT"))
    .withExposedPorts(port)
    .withHostConfig(HostConfig.newHostConfig().withMounts(mounts).withPortBindings(PortBinding(Ports.Binding.empty(), port)))
    .withEntrypoint("/bin/sh", "-c", "trap 'exit 0' TERM INT; sleep infinity & wait")
  model.containerUser?.let(create::withUser)
  val id = create.execOnIO().id
  client.startContainerCmd(id).execOnIO()
  // An inspect gives the caller the assigned host port and the running state; a failed inspect is
  // rethrown.
  return agent.findContainer(id).getOrThrow() ?: error("Container $id is not found")
}

private suspend fun buildImage(client: DockerClient, dockerfile: File, contextDir: File, args: Map<String, String>, printer: DeployTtyPrinter?): String {
  printer?.printStep("Building image from $dockerfile")
  // The tag comes from the hash of the Dockerfile's absolute path, so a rebuild of the same
  // Dockerfile reuses the name; a hash of 255 gives idea-devcontainer-ff:latest.
  val image = "idea-devcontainer-${Integer.toHexString(dockerfile.absolutePath.hashCode())}:latest"
  // runInterruptible lets a cancelled coroutine interrupt the blocking wait for the build.
  runInterruptible(Dispatchers.IO) {
    val cmd = client.buildImageCmd().withTarInputStream(tarOf(contextDir.toPath(), dockerfile.toPath()))
      .withDockerfilePath(DOCKERFILE_ENTRY).withTags(setOf(image))
    args.forEach { (k, v) -> cmd.withBuildArg(k, v) }
    cmd.exec(object : BuildImageResultCallback() {
      override fun onNext(item: BuildResponseItem) {
        item.stream?.let { printer?.pipe?.printTty(it) }
        super.onNext(item)
      }
    }).awaitImageId()
  }
  return image
}

/**
 * The context folder with the Dockerfile added under [DOCKERFILE_ENTRY], so it may lie outside the context.
 */
private fun tarOf(root: Path, dockerfile: Path): InputStream {
  // The whole context is held in memory, with POSIX long-name mode for paths too long for a plain
  // tar header.
  val bytes = ByteArrayOutputStream()
  TarArchiveOutputStream(bytes).use { tar ->
    tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX)
    fun add(path: Path, name: String) {
      tar.putArchiveEntry(TarArchiveEntry(path, name))
      if (Files.isRegularFile(path)) Files.copy(path, tar)
      tar.closeArchiveEntry()
    }
    // Files.walk also yields root itself, which is skipped; entry names are joined with / on every
    // platform, and folders get entries with no content.
    Files.walk(root).use { paths -> paths.forEach { if (it != root) add(it, root.relativize(it).joinToString("/")) } }
    // Added last, under the fixed name that buildImage passes as the Dockerfile path.
    add(dockerfile, DOCKERFILE_ENTRY)
  }
  return bytes.toByteArray().inputStream()
}

private suspend fun obtainImage(client: DockerClient, image: String, printer: DeployTtyPrinter?): String {
  val tag = DockerRepoTag(image)
  // A local image that matches the reference skips the pull.
  if (client.listImagesCmd().execOnIO().any(ImageRepoTagFilter(tag))) return image
  printer?.printStep("Pulling $image")
  runInterruptible(Dispatchers.IO) {
    client.pullImageCmd(tag.repository).withTag(tag.tag).exec(object : PullImageResultCallback() {
      override fun onNext(item: PullResponseItem) {
        // Lines with a current progress count are left out; the rest print as id: status when
        // there is a layer id.
        if (item.progressDetail?.current == null) item.status?.let { printer?.pipe?.println(listOfNotNull(item.id, it).joinToString(": ")) }
        super.onNext(item)
      }
    }).awaitCompletion()
  }
  return image
}
