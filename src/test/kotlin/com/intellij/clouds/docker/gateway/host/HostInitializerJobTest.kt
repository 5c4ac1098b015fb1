/*
 * Tests the devcontainer host step that clones the configured git repository. The first test runs
 * the step in a child JVM that has the config path in its environment. It checks the cloned file
 * and the initialized flag written back to the config. The second test calls the clone in process.
 * A GitHub ssh URL that fails is retried over https; any other failure is not retried. Git URL
 * rewrites keep every clone local.
 */
package com.intellij.clouds.docker.gateway.host

import com.intellij.clouds.docker.gateway.ui.bareRepo
import com.intellij.clouds.docker.gateway.ui.git
import com.intellij.docker.agent.devcontainers.DevcontainerHostService.Config
import com.intellij.docker.agent.devcontainers.DevcontainerHostService.GitConfig
import com.intellij.openapi.project.Project
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.concurrent.TimeUnit

class HostInitializerJobTest {
  /**
   * A minimal project rooted at dir, for the clone call.
   */
  private fun project(dir: File) = object : Project {
    override val basePath = dir.path
    override val name = dir.name
  }

  // DevcontainerHostService reads DEVCONTAINER_CONFIG_PATH from the environment only, so the host's `open` runs in a child JVM that has it.
  @Test
  fun `the initializer, run as in a container, clones the configured repository and marks the config initialized`(@TempDir tmp: File) {
    val repo = bareRepo(tmp, "src", mapOf("main" to mapOf("README" to "hello")))
    val project = File(tmp, "project").apply { mkdir() }
    val config = File(tmp, "host-config.json")
    config.writeText(Json.encodeToString(Config.serializer(), Config(GitConfig(repo.path, "main", project.path))))
    val log = File(tmp, "log")
    // The child runs ExampleKt open on the project with the test's classpath and no display.
    val child = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "-Djava.awt.headless=true", "-Ddialog.answer=no",
                               "-cp", System.getProperty("java.class.path"), "ExampleKt", "open", project.path)
      .redirectErrorStream(true).redirectOutput(log).apply { environment()["DEVCONTAINER_CONFIG_PATH"] = config.path }.start()
    assertTrue(child.waitFor(60, TimeUnit.SECONDS), "the initializer ends").also { child.destroyForcibly() }
    // The log text is the failure message, so a missing README shows what the child printed.
    assertEquals("hello", File(project, "README").takeIf { it.isFile }?.readText(), log.readText())
    // The config file is read back to find the isInitialized flag that the initializer set.
    assertEquals(true, Json.decodeFromString(Config.serializer(), config.readText()).gitConfig?.isInitialized)
  }

  @Test
  fun `a failed GitHub ssh clone is retried once over https, other failures are not`(@TempDir tmp: File) {
    val github = File(tmp, "github").apply { mkdir() }
    bareRepo(github, "repo", mapOf("main" to mapOf("README" to "")))
    fun clone(url: String): Boolean {
      // Each URL gets its own folder, named from its hash code.
      val dir = File(tmp, "p${url.hashCode()}").apply { mkdir() }
      git(dir, "init", "-q")
      // Offline: GitHub's ssh address leads nowhere, its https address to the local copy.
      git(dir, "config", "url.$tmp/nowhere/.insteadOf", "git@github.com:")
      git(dir, "config", "url.${github.path}/.insteadOf", "https://github.com/")
      var cloned = false
      // The callback only records whether README arrived; a failed clone leaves cloned false.
      runBlocking { gitCloneWithUserVisibleErrorAndReAsking(GitConfig(url, "main", dir.path), project(dir)) { cloned = File(dir, "README").isFile } }
      return cloned
    }
    // The property is cleared in finally so later tests do not see it.
    System.setProperty("dialog.answer", "no")
    try {
      // The ssh URL fails and is retried over https, which the rewrite sends to the local bare
      // repo.
      assertTrue(clone("git@github.com:repo.git"))
      // A path that does not exist and is not on GitHub is not retried, so nothing is cloned.
      assertFalse(clone("$tmp/nowhere/repo.git"))
    }
    finally {
      System.clearProperty("dialog.answer")
    }
  }
}
