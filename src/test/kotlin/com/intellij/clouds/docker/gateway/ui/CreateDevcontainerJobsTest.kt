/*
 * Integration tests that drive the devcontainer deployment wizard, DockerDeployView, through its
 * Back/Next buttons and fields against a live Docker agent and local bare git repositories. Each
 * test then checks the container, the host config JSON and the recorded recent connection. All
 * Swing access goes through edt, and Wizard.await polls conditions on the event thread until they
 * hold or a minute passes. A wizard is driven as gitStep when needed, then createStep, then
 * finish. Each wizard registers a cleanup that ends its lifetime and force-removes its containers,
 * and cleanUp runs these before deleting the shared host config and project folders.
 */
package com.intellij.clouds.docker.gateway.ui

import com.github.dockerjava.api.exception.NotFoundException
import com.intellij.clouds.docker.gateway.DockerDevcontainerDeployContext
import com.intellij.clouds.docker.gateway.DockerDevcontainerDeployContext.GitData
import com.intellij.clouds.docker.gateway.DockerDevcontainerDeployContext.LocalBuildData
import com.intellij.clouds.docker.gateway.build.BuildDevcontainerFromSourcesWithGit
import com.intellij.clouds.docker.gateway.build.BuildDevcontainerFromSourcesWithMount
import com.intellij.clouds.docker.gateway.build.BuildDevcontainerWithGitModelExtractor
import com.intellij.clouds.docker.gateway.build.DevcontainerBuildHelper
import com.intellij.clouds.docker.gateway.connection.recent.DockerRecentConnectionsManager
import com.intellij.clouds.docker.gateway.executor.CliExecutor
import com.intellij.clouds.docker.gateway.executor.agent.createAgent
import com.intellij.docker.agent.devcontainers.DevcontainerHostService
import com.intellij.docker.agent.devcontainers.DockerDevcontainerModelExtractor
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.awt.Component
import java.awt.Container
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.swing.*

internal fun git(dir: File, vararg args: String): String {
  // The -c options let commits work without a global git identity, and merged stderr puts git's
  // error text into the returned output.
  val p = ProcessBuilder("git", "-c", "user.name=t", "-c", "user.email=t@t", *args).directory(dir).redirectErrorStream(true).start()
  // Output is read to the end before waitFor so a full pipe cannot stall git; a non-zero exit
  // fails check with that output as the message.
  return p.inputStream.readBytes().decodeToString().also { check(p.waitFor() == 0) { it } }
}

/** A bare repository [name].git under [root]; each branch adds its files to the previous one's. */
internal fun bareRepo(root: File, name: String, branches: Map<String, Map<String, String>>): File {
  val work = File(root, "$name-work").apply { mkdirs() }
  git(work, "init", "-q", "-b", branches.keys.first())
  // Each later branch is forked from the one checked out, so it inherits earlier files and may
  // overwrite them: df replaces main's devcontainer.json and adds the Dockerfile.
  branches.forEach { (branch, files) ->
    if (branch != branches.keys.first()) git(work, "checkout", "-qb", branch)
    files.forEach { (path, text) -> File(work, path).apply { parentFile.mkdirs() }.writeText(text) }
    git(work, "add", "-A")
    git(work, "commit", "-qm", branch)
  }
  // Returns the bare clone root/name.git; the work tree stays beside it.
  return File(root, "$name.git").also { git(root, "clone", "-q", "--bare", work.path, it.path) }
}

/**
 * Read after the create step for the git and port data recorded for the container; cleanUp deletes
 * it and then its folder.
 */
private val HOST_CONFIG = File("/tmp/idea-devcontainers-config/host-config.json")
/**
 * The context ".." makes the build context the project root rather than .devcontainer; "df" is the
 * name the recent connection must show.
 */
private const val DOCKERFILE_JSON = """{"name": "df", "build": {"dockerfile": "Dockerfile", "context": ".."}}"""
/**
 * The ENV line lets a test see in the container's environment that this Dockerfile was built.
 */
private val DOCKERFILE = ".devcontainer/Dockerfile" to "FROM alpine:3.19\nENV FROM_DOCKERFILE=1\n"

private fun <T> edt(f: () -> T): T {
  // On the event thread already, f runs directly, since invokeAndWait would throw there.
  if (SwingUtilities.isEventDispatchThread()) return f()
  var r: Result<T>? = null
  // runCatching carries any exception, assertion failures included, back to the calling thread,
  // where getOrThrow rethrows it.
  SwingUtilities.invokeAndWait { r = runCatching(f) }
  return r!!.getOrThrow()
}

/**
 * Yields the component, then every descendant depth first; a non-container yields only itself.
 */
private fun all(c: Component): Sequence<Component> = sequenceOf(c) + ((c as? Container)?.components.orEmpty().asSequence().flatMap(::all))

/** Drives the wizard as a user does: through its Back/Next buttons and the fields of the shown step. */
private class Wizard(val context: DockerDevcontainerDeployContext) {
  val lifetime = Lifetime.Eternal.createNested()
  // Counted down by the callback given to the view; finish waits on it as the sign the wizard
  // connected.
  val done = CountDownLatch(1)
  val ids = mutableListOf<String>()
  val view = edt { DockerDeployView(lifetime, context, { done.countDown() }) }
  // The view's first child is taken as the button bar, index 0 Back and 1 Next; any other child
  // type there fails the cast.
  val nav get() = (view.component.getComponent(0) as Container).components.map { it as JButton }

  // Searches every child but the button bar, with all descendants, for components of type T.
  inline fun <reified T> shown(): List<T> = edt { view.component.components.drop(1).flatMap { all(it).filterIsInstance<T>().toList() } }

  fun click(next: Boolean) = edt { nav[if (next) 1 else 0].doClick() }

  // Fails after 60 seconds or once failed holds, adding the text of all shown text areas, the
  // terminal output, to the message.
  fun await(what: String, failed: () -> Boolean = { false }, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 60_000
    while (!edt(cond)) {
      if (System.currentTimeMillis() > end || edt(failed)) fail<Unit>("$what; terminal: ${shown<JTextArea>().joinToString { it.text }}")
      Thread.sleep(50)
    }
  }

  fun enterUrl(url: String) = edt { shown<JTextField>().first().text = url }

  fun gitStep(url: String, branch: String, branches: List<String>) {
    // A nonexistent path first, to check that git's error reaches the tooltip and Next stays
    // disabled.
    enterUrl("/nonexistent/repo.git")
    await("a bad URL shows git's error") { shown<JTextField>().first().toolTipText?.contains("does not appear to be a git repository") == true && !nav[1].isEnabled }
    enterUrl(url)
    val combo = shown<JComboBox<String>>().single()
    // Waits until exactly the expected number of branches is loaded, so the order check below sees
    // a full list.
    await("the branches appear") { combo.model.size == branches.size && nav[1].isEnabled }
    edt { assertEquals(branches, List(combo.model.size) { combo.model.getElementAt(it) }); combo.selectedItem = branch }
    click(true)
  }

  fun createStep(): String {
    // Waits for a host accessor and an enabled Next; a visible Restart button counts as a failed
    // build and ends the wait at once.
    await("the container is created", { shown<JButton>().any { it.text == "Restart" && it.isVisible } }) { context.hostAccessor != null && nav[1].isEnabled }
    return context.container!!.containerId.also { ids += it }
  }

  fun finish() {
    // This Next leads to the project step, which must show the context's remote path before the
    // last Next connects.
    click(true)
    await("the project step shows the remote path") { shown<JTextField>().any { it.text == context.remoteProjectPath } }
    click(true)
    assertTrue(done.await(30, TimeUnit.SECONDS), "connected")
  }
}

class CreateDevcontainerJobsTest {
  /**
   * cleanUp runs each inside runCatching, so one failure does not skip the rest.
   */
  private val myCleanup = mutableListOf<() -> Unit>()
  private val myAgent = runBlocking { createAgent(null) }

  @AfterEach
  fun cleanUp() {
    myCleanup.forEach { runCatching(it) }
    // The cleanup lambdas have already removed the project folders; File.delete removes a folder
    // only when it is empty.
    HOST_CONFIG.delete()
    HOST_CONFIG.parentFile.delete()
    File("/IdeaProjects").delete()
    myAgent.disconnect()
  }

  /**
   * Null when Docker reports no such container, which is how removal is checked.
   */
  private fun inspect(id: String) = try { myAgent.dockerClient.inspectContainerCmd(id).exec() } catch (_: NotFoundException) { null }

  /**
   * Cleanup ends the wizard's lifetime, then force-removes every recorded container, ignoring ones
   * already gone.
   */
  private fun wizard(context: DockerDevcontainerDeployContext) = Wizard(context).also { w ->
    myCleanup += { w.lifetime.terminate(); w.ids.forEach { runCatching { myAgent.dockerClient.removeContainerCmd(it).withForce(true).exec() } } }
  }

  private fun assertConnected(id: String, projectPath: String, name: String) {
    assertEquals(true, inspect(id)?.state?.running)
    // single requires exactly one recent connection for the container.
    val recent = DockerRecentConnectionsManager.getInstance().recents.single { it.containerId == id }
    assertEquals(name, recent.presentableName)
    assertEquals(projectPath, recent.params["projectPath"])
  }

  private fun hostConfig() = Json.decodeFromString(DevcontainerHostService.Config.serializer(), HOST_CONFIG.readText())

  private fun projectFolder(name: String) = File("/IdeaProjects/$name").also { myCleanup += { it.deleteRecursively() } }

  @Test
  fun `a git repository goes through the wizard to a recorded connection, image or Dockerfile`(@TempDir tmp: File) {
    // nanoTime keeps the repository and project folder names unique across runs.
    val name = "i4-${System.nanoTime()}"
    val repo = bareRepo(tmp, name, mapOf(
      "main" to mapOf(".devcontainer/devcontainer.json" to """{"name": "img", "image": "alpine:3.19", "forwardPorts": [3000]}"""),
      "df" to mapOf(".devcontainer/devcontainer.json" to DOCKERFILE_JSON, DOCKERFILE)))
    val folder = projectFolder(name)
    // Expected image prefix: the image itself for main, a generated idea-devcontainer- name for
    // the Dockerfile build.
    for ((branch, image) in listOf("main" to "alpine:3.19", "df" to "idea-devcontainer-")) {
      val wizard = wizard(DockerDevcontainerDeployContext())
      wizard.gitStep(repo.path, branch, listOf("df", "main"))
      val id = wizard.createStep()
      assertTrue(folder.isDirectory)
      assertTrue(inspect(id)!!.config.image!!.startsWith(image))
      val git = hostConfig().gitConfig!!
      assertEquals(listOf(repo.path, branch, folder.path, false), listOf(git.url, git.branch, git.remoteProjectPath, git.isInitialized))
      // Only main declares forwardPorts, so df records none.
      assertEquals(if (branch == "main") listOf(3000) else emptyList(), hostConfig().portsForwarding!!.ports)
      wizard.finish()
      assertConnected(id, folder.path, if (branch == "main") "img" else "df")
    }
  }

  @Test
  fun `local sources mounted go through the wizard without the repository step`(@TempDir tmp: File) {
    val project = File(tmp, "mounted").apply { File(this, ".devcontainer").mkdirs() }
    // ${'$'} puts a literal $ in the raw string, so the variable resolves to the project's base
    // name, mounted.
    val json = """{"image": "alpine:3.19", "containerEnv": {"WHERE": "${'$'}{localWorkspaceFolderBasename}"}}"""
    // No git data and mountProject set, so the wizard is expected to open on the create step.
    val wizard = wizard(DockerDevcontainerDeployContext().apply {
      buildFromLocalSources = LocalBuildData(project, File(project, ".devcontainer"), json, mountProject = true)
      hostEnvironments = System.getenv()
    })
    val id = wizard.createStep()
    val container = inspect(id)!!
    assertTrue(container.mounts!!.any { it.source == project.path && it.destination?.path == "/IdeaProjects/mounted" })
    assertTrue("WHERE=mounted" in container.config.env!!)
    assertNull(hostConfig().gitConfig)
    wizard.finish()
    // With no name in the json, the expected name is the container's, whose inspected form starts
    // with a slash.
    assertConnected(id, "/IdeaProjects/mounted", container.name.removePrefix("/"))
  }

  @Test
  fun `local sources cloned go through the wizard, and leaving the create step backward removes the container`(@TempDir tmp: File) {
    val name = "i4-${System.nanoTime()}"
    val repo = bareRepo(tmp, name, mapOf("main" to mapOf("README" to "")))
    val project = File(tmp, "local").apply { File(this, ".devcontainer").mkdirs() }
    File(project, DOCKERFILE.first).writeText(DOCKERFILE.second)
    val folder = projectFolder(name)
    val wizard = wizard(DockerDevcontainerDeployContext().apply {
      // mountProject false makes the sources come from the prefilled repository instead of a
      // mount.
      buildFromLocalSources = LocalBuildData(project, File(project, ".devcontainer"), DOCKERFILE_JSON, mountProject = false)
      gitData = GitData(repo.path, "")
      hostEnvironments = System.getenv()
    })
    wizard.await("the prefilled URL lists its branches") { wizard.nav[1].isEnabled }
    wizard.click(true)
    val first = wizard.createStep()
    // Back from the create step must remove the container and clear it from the context.
    wizard.click(false)
    wizard.await("back at the repository step") { wizard.context.container == null && wizard.shown<JComboBox<*>>().isNotEmpty() }
    assertNull(inspect(first))
    wizard.click(true)
    val id = wizard.createStep()
    assertNotEquals(first, id)
    assertTrue(folder.isDirectory)
    assertTrue("FROM_DOCKERFILE=1" in inspect(id)!!.config.env!!)
    assertEquals(repo.path, hostConfig().gitConfig!!.url)
    wizard.finish()
    assertConnected(id, folder.path, "df")
  }

  @Test
  fun `the build strategy follows the context, and contexts without one fail`() {
    // mount null gives no local build data, git false no git data, env null no host environment.
    fun ctx(mount: Boolean?, git: Boolean, env: Map<String, String>? = emptyMap()) = DockerDevcontainerDeployContext().apply {
      buildFromLocalSources = mount?.let { LocalBuildData(File("/p"), File("/p/.devcontainer"), "{}", it) }
      gitData = GitData("/r.git", "main").takeIf { git }
      hostEnvironments = env
    }
    // Mounting wins even when git data is also present.
    assertTrue(DevcontainerBuildHelper.createFor(ctx(true, true)) is BuildDevcontainerFromSourcesWithMount)
    assertTrue(DevcontainerBuildHelper.createFor(ctx(false, true)) is BuildDevcontainerFromSourcesWithGit)
    assertTrue(DevcontainerBuildHelper.createFor(ctx(null, true)) is BuildDevcontainerWithGitModelExtractor)
    // Local sources to clone without a repository, no sources at all, and a null host environment
    // each throw.
    for (c in listOf(ctx(false, false), ctx(null, false), ctx(null, true, null))) {
      assertThrows<IllegalStateException> { DevcontainerBuildHelper.createFor(c) }
    }
  }

  @Test
  fun `repository lookups - no branches is an error, a long branch list comes whole, no devcontainer json gives null, a missing branch throws`(@TempDir tmp: File) = runBlocking {
    val empty = File(tmp, "empty.git").also { git(tmp, "init", "-q", "--bare", it.path) }
    assertEquals("Can not find branches in the repository", DockerRemoteRepositoryUtil.branches(empty.path).exceptionOrNull()?.message)
    val repo = bareRepo(tmp, "plain", mapOf("main" to mapOf("README" to "")))
    val head = git(repo, "rev-parse", "main")
    // Loose ref files written straight into the bare repository make 2000 extra branches at the
    // head commit without running git for each.
    for (i in 1..2000) File(repo, "refs/heads/b$i").writeText(head)
    // 2001 is main plus the 2000 refs, expected within 30 seconds.
    assertEquals(2001, withTimeout(30_000) { DockerRemoteRepositoryUtil.branches(repo.path) }.getOrThrow().size)
    // Folders named devcontainer-git in tmp's parent are listed, so the last check shows
    // extraction left none behind.
    val clones = { tmp.parentFile.list { _, n -> n.startsWith("devcontainer-git") }!!.toSet() }
    val before = clones()
    suspend fun extract(branch: String) = DockerDevcontainerModelExtractor(repo.path, branch, emptyMap(), CliExecutor("git")).extract(DockerTerminalPipe.WithTty(), emptyMap())
    assertNull(extract("main"))
    assertThrows<IllegalStateException> { runBlocking { extract("nope") } }
    // Neither the null result nor the failure leaves a clone behind.
    assertEquals(before, clones())
  }
}
