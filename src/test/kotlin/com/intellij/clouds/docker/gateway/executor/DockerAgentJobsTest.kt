/*
 * Exercises the Docker agent and its helpers end to end. It covers container and volume listing
 * after creation, stop events, and running commands through the container executor with merged
 * streams and exit codes. It also covers file upload and download, one IDE volume per host,
 * AsyncCliProcess await outcomes, executable lookup, repo tag matching and safeCatching. The
 * container tests create their own agent and an alpine-based devcontainer, and disconnect at the
 * end.
 */
package com.intellij.clouds.docker.gateway.executor

import com.fasterxml.jackson.databind.ObjectMapper
import com.github.dockerjava.api.model.Image
import com.intellij.clouds.docker.gateway.build.DevcontainerInstalledIdesPersistentVolumesManager
import com.intellij.clouds.docker.gateway.executor.agent.createAgent
import com.intellij.clouds.docker.gateway.utils.tryFindExePath
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.DockerRepoTag
import com.intellij.docker.agent.cli.AsyncCliProcess
import com.intellij.docker.agent.devcontainers.DevcontainerJsonModel
import com.intellij.docker.agent.devcontainers.createDevcontainer
import com.intellij.docker.agent.events.DockerEvent
import com.intellij.docker.agent.impl.ImageRepoTagFilter
import com.intellij.docker.agent.util.safeCatching
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.util.io.await
import com.jetbrains.gateway.ssh.deploy.ShellArgument
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.CancellationException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Uses one fresh temp folder for both folder arguments and sets only the image. Each caller here
 * deletes the container itself.
 */
internal suspend fun newDevcontainer(agent: DockerAgent): DockerAgentContainer {
  val dir = Files.createTempDirectory("dc").toFile()
  return createDevcontainer(agent, dir, dir, DevcontainerJsonModel(image = "alpine:3.19"), null)
}

class DockerAgentJobsTest {
  @Test
  fun `agent sees the containers and volumes that earlier calls made`() = runBlocking {
    val agent = createAgent(null)
    val events = LinkedBlockingQueue<DockerEvent>()
    // Events go into a queue so the test can later wait for the Stop event with a timeout.
    agent.attachEventListener(events::add)
    val container = newDevcontainer(agent)
    val id = container.containerId
    assertTrue(container.containerAdditionalData!!.isRunning)
    // The devcontainer is expected to have exactly one port binding, to container port 5990.
    assertEquals(5990, container.containerAdditionalData!!.portBindings.single().containerPort)
    assertTrue(agent.obtainContainers().getOrThrow().any { it.containerId == id && it.presentableName == container.presentableName })
    // The volume is made directly with the docker-java client, so listing it proves the agent sees
    // volumes it did not create.
    val volume = agent.dockerClient.createVolumeCmd().exec().name
    assertTrue(agent.obtainVolumes().getOrThrow().any { it.volume.name == volume })

    container.stopContainer().await()
    assertFalse(agent.findContainer(id).getOrThrow()!!.containerAdditionalData!!.isRunning)
    container.stopContainer().await() // stopping a stopped container is no error
    // The sequence ends once a poll waits 10 seconds with no event. any then returns false unless
    // a Stop for this id came first.
    assertTrue(generateSequence { events.poll(10, TimeUnit.SECONDS) }.any { it is DockerEvent.Container.Stop && it.elementId == id })
    container.deleteContainer().await()
    // For a deleted container, findContainer succeeds with null rather than failing.
    assertNull(agent.findContainer(id).getOrThrow())
    agent.disconnect()
  }

  @Test
  fun `executor runs commands in the container and reports output and exit code`() = runBlocking {
    val agent = createAgent(null)
    val container = newDevcontainer(agent)
    val executor = createExecutor(container.containerId, null)
    // Runs cmd as one plain-text shell argument. Both streams are read to the end before await, so
    // the command can finish writing its output first.
    suspend fun run(cmd: String, merge: Boolean): Triple<String, String, Int?> {
      val r = executor.executeCommand(Lifetime.Eternal, arrayOf(ShellArgument.PlainText(cmd)), merge, false) { it.joinToString(" ") }
      val streams = r.extractStreams()
      val out = streams.stdout!!.readAllBytes().decodeToString()
      val err = streams.stderr!!.readAllBytes().decodeToString()
      assertTrue(r.await(Duration.ofSeconds(20)))
      return Triple(out, err, r.getExitCode())
    }
    assertEquals(Triple("out\n", "err\n", 0), run("echo out; echo err >&2", false))
    // With merge on, stderr text arrives on stdout, stderr stays empty, and the exit code 3 still
    // comes through.
    assertEquals(Triple("oops\n", "", 3), run("echo oops >&2; exit 3", true))
    // The quotes reach the shell, so "a b" is printed as a single argument.
    assertEquals(Triple("a b\n", "", 0), run("echo \"a b\"", false))
    val slow = executor.executeCommand(Lifetime.Eternal, arrayOf(ShellArgument.PlainText("sleep 2")), false, false) { it.joinToString(" ") }
    // await returns false when the timeout passes first, and true once the process has ended.
    assertFalse(slow.await(Duration.ofMillis(300)))
    assertTrue(slow.await(Duration.ofSeconds(10)))
    assertEquals(0, slow.getExitCode())

    // The local temp dir only supplies a unique path. The upload writes to that path in the
    // container, and download reads it back into a local file.
    val remote = Files.createTempDirectory("files").resolve("sub/a.txt").toString()
    executor.fileAccessor.uploadFileFromLocalStream(remote, "hello\n".byteInputStream(), null)
    val local = Files.createTempFile("down", ".txt")
    (executor.fileAccessor as DockerContainerFileAccessor).downloadFile(remote, local, null)
    assertEquals("hello\n", Files.readString(local))

    container.stopContainer().await()
    // A command in a stopped container fails with a nonzero code and a "not running" message on
    // stderr.
    val (_, err, code) = run("true", false)
    assertNotEquals(0, code)
    assertTrue("is not running" in err, err)
    container.deleteContainer().await()
    // Once the container is deleted, creating an executor throws IllegalStateException, and the
    // message names the id.
    val e = assertThrows<IllegalStateException> { runBlocking { createExecutor(container.containerId, null) } }
    assertTrue(container.containerId in e.message!!)
    agent.disconnect()
  }

  @Test
  fun `one IDE volume per Docker host, replaced when it has gone`() = runBlocking {
    val agent = createAgent(null)
    val manager = DevcontainerInstalledIdesPersistentVolumesManager.getInstance()
    val first = manager.getMountId(agent, null)
    // Asking twice for the same host gives the same volume.
    assertEquals(first, manager.getMountId(agent, null))
    // Removing the volume behind the manager's back makes the next call create a new one, which is
    // then reused.
    agent.dockerClient.removeVolumeCmd(first).exec()
    val second = manager.getMountId(agent, null)
    assertNotEquals(first, second)
    assertEquals(second, manager.getMountId(agent, null))
    // A different host, given by an SSH config, gets its own volume.
    assertNotEquals(second, manager.getMountId(agent, SshConfig("remote", "host", 22, "me", null)))
    agent.disconnect()
  }

  @Test
  fun `await ends on exit, timeout and cancel`() {
    // CliExecutor runs the local sh. The runAsync lambda maps the exit code to the result, and the
    // await callback reports whether the caller cancelled.
    val sh = CliExecutor("sh")
    // Exit code 3 through the mapper gives "exit 3"; the cancel check is false, so await returns
    // normally.
    assertEquals("exit 3", sh.runAsync("-c", "exit 3") { "exit $it" }.await(5_000) { false })
    // A 50 ms timeout ends in TimeoutException. A 10 s timeout whose cancel check is already true
    // ends in CancellationException.
    for ((timeout, cancelled) in listOf(50L to false, 10_000L to true)) {
      val p = sh.runAsync("-c", "sleep 30") { it }
      val start = System.nanoTime()
      val e = runCatching { p.await(timeout) { cancelled } }.exceptionOrNull()
      assertInstanceOf(if (cancelled) AsyncCliProcess.CancellationException::class.java else AsyncCliProcess.TimeoutException::class.java, e)
      // In both cases the sleeping process must end within 5 seconds, and the whole await must
      // take under 5 seconds instead of the 30 second sleep.
      assertTrue(p.process.waitFor(5, TimeUnit.SECONDS), "the process is ended")
      assertTrue(System.nanoTime() - start < 5_000_000_000)
    }
  }

  @Test
  fun `executables are found locally and remotely, and a missing one is named`() = runBlocking {
    // A local lookup must not need a CLI, so the factory fails the test if it is called.
    val fail: (String) -> Nothing = { fail("no CLI for a local lookup") }
    // On the test's path, docker resolves to a stub.
    assertTrue(tryFindExePath("docker", false, fail).endsWith("stubs/docker"))
    assertTrue(tryFindExePath("sh", true, ::CliExecutor).endsWith("/sh"))
    for (remote in listOf(false, true)) {
      // A missing tool throws IllegalStateException with its name in quotes, both locally and
      // remotely.
      val e = assertThrows<IllegalStateException> { runBlocking { tryFindExePath("no-such-tool", remote, ::CliExecutor) } }
      assertTrue("'no-such-tool'" in e.message!!, e.message)
    }
  }

  @Test
  fun `repo tags match in normal form`() {
    // Image 0 carries the full docker.io/library name and image 1 has no tags, so the filter has
    // to normalize names and accept null.
    val images = ObjectMapper().readValue("""[{"RepoTags":["docker.io/library/alpine:3.19"]},{"RepoTags":null},{"RepoTags":["host:5000/app:latest"]}]""",
                                          Array<Image>::class.java)
    fun matching(ref: String) = images.indices.filter { ImageRepoTagFilter(DockerRepoTag(ref))(images[it]) }
    // alpine:3.19 normalizes to the stored full name. Bare alpine means the latest tag, and no
    // image has that tag.
    assertEquals(listOf(0), matching("alpine:3.19"))
    assertEquals(listOf<Int>(), matching("alpine"))
    assertEquals(listOf(2), matching("host:5000/app"))
    // Bare app normalizes into the default registry, so it does not match host:5000/app.
    assertEquals(listOf<Int>(), matching("app"))
  }

  @Test
  fun `safeCatching lets cancellation through`() {
    // On the JVM, Kotlin's cancellation exception is this Java class, so safeCatching rethrows it.
    assertThrows<CancellationException> { safeCatching { throw CancellationException() } }
    // Any other throwable is captured in the Result with its message kept.
    assertEquals("x", safeCatching { error("x") }.exceptionOrNull()!!.message)
  }
}
