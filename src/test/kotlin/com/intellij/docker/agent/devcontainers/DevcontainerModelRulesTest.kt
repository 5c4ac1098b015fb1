/*
 * Checks DevcontainerJsonModel: fromString reads devcontainer.json with comments and trailing
 * commas, substituting ${...} variables from the given environment map and project folder, and the
 * model derives the workspace mount and build context folder from its fields.
 */
package com.intellij.docker.agent.devcontainers

import com.intellij.docker.agent.settings.DockerMount
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File

class DevcontainerModelRulesTest {
  @Test
  fun `devcontainer json is read as users write it`() {
    val model = DevcontainerJsonModel.fromString("""
      // the project's container
      {
        "name": "${'$'}{localWorkspaceFolderBasename} of ${'$'}{localEnv:WHO}", /* variables */
        "containerEnv": {"A": "${'$'}{localEnv:NONE:fallback}", "B": "${'$'}{localEnv:NONE}", "C": "${'$'}{localWorkspaceFolder}"},
        "mounts": ["source=cache,target=/cache,type=volume", {"source": "/h", "target": "/c", "type": "bind"}],
        "forwardPorts": [3000, "db:5432"],
        "shutdownAction": "none",
        "build": {"args": {"V": "1"},},
      }""", mapOf("WHO" to "me"), File("/p/proj"))
    assertEquals("proj of me", model.name)
    // NONE is absent from the map, so A takes its fallback and B, with none, becomes empty.
    assertEquals(mapOf("A" to "fallback", "B" to "", "C" to "/p/proj"), model.containerEnv)
    // A mount written as a key=value string and one written as an object give the same DockerMount
    // shape.
    assertEquals(listOf(DockerMount("cache", "/cache", "volume"), DockerMount("/h", "/c", "bind")), model.mounts)
    assertEquals(listOf("3000", "db:5432"), model.forwardPorts)
    assertEquals(DevcontainerJsonModel.ShutdownAction.none, model.shutdownAction)
    assertEquals(mapOf("V" to "1"), model.build?.args)
  }

  @Test
  fun `workspace mount and build context`() {
    val project = File("/p/proj")
    val model = DevcontainerJsonModel()
    // The default target is the base folder plus the project's name: /IdeaProjects + proj.
    assertEquals(DockerMount("/p/proj", "/IdeaProjects/proj", "bind"), model.computeWorkspaceMount(project, "/IdeaProjects"))
    assertEquals(DockerMount("/p/proj", "/w", "bind"), model.copy(workspaceFolder = "/w").computeWorkspaceMount(project, "/IdeaProjects"))
    val custom = DevcontainerJsonModel.fromString("""{"workspaceMount": "source=${'$'}{localWorkspaceFolder},target=/src,type=bind,consistency=cached"}""", emptyMap(), project)
    // The consistency option is dropped from the parsed mount.
    assertEquals(DockerMount("/p/proj", "/src", "bind"), custom.computeWorkspaceMount(project, "/IdeaProjects"))
    val dir = File("/p/proj/.devcontainer")
    assertEquals(dir.path, model.resolveContextDir(dir))
    // With no build context the .devcontainer folder is used; ".." resolves to its parent,
    // /p/proj.
    assertEquals(project.path, model.copy(build = DevcontainerJsonModel.Build(context = "..")).resolveContextDir(dir))
  }
}
