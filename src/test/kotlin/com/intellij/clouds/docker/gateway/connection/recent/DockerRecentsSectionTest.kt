/*
 * Checks that the recent connections view follows a container's state when a different agent stops
 * that container. A recent entry is loaded into the manager's state and the view is built. Its
 * label and button texts are then polled until Stop changes to Start. The finally block ends the
 * view's lifetime and removes the entry, the container and the agent, whatever the outcome.
 */
package com.intellij.clouds.docker.gateway.connection.recent

import com.intellij.clouds.docker.gateway.executor.agent.createAgent
import com.intellij.clouds.docker.gateway.executor.newDevcontainer
import com.intellij.util.io.await
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.Test
import java.awt.Component
import java.awt.Container
import javax.swing.AbstractButton
import javax.swing.JLabel

class DockerRecentsSectionTest {
  /**
   * Flattens a component tree into its texts, with button texts in brackets, so "[Stop]" matches a
   * button and not a label.
   */
  private fun texts(c: Component): List<String> = when (c) {
    is AbstractButton -> listOf("[${c.text}]")
    is JLabel -> listOfNotNull(c.text)
    is Container -> c.components.flatMap(::texts)
    else -> emptyList()
  }

  @Test
  fun `the recents section sees a container that another process stops`() = runBlocking {
    val agent = createAgent(null)
    val container = newDevcontainer(agent)
    // Docker reports container names with a leading slash; the view shows them without it.
    val name = container.presentableName!!.removePrefix("/")
    val recent = DockerRecentConnectionsManager.RecentConnection(container.containerId, "My box")
    val manager = DockerRecentConnectionsManager.getInstance()
    manager.loadState(DockerRecentConnectionsManager.State().apply { recents += recent })
    val lifetime = Lifetime.Eternal.createNested()
    try {
      val view = DockerGatewayRecentConnections().createRecentsView(lifetime)
      // Polls every 50 ms for up to 20 seconds. On timeout it fails with the last texts shown.
      suspend fun awaitShown(vararg expected: String) {
        var shown = listOf<String>()
        withTimeoutOrNull(20_000) {
          // Each expected text must appear as a substring of some shown text. The texts are read
          // on the Main dispatcher because the Swing components are touched there.
          while (!expected.all { e -> shown.any { e in it } }) {
            delay(50)
            shown = withContext(Dispatchers.Main) { texts(view) }
          }
        } ?: fail("shown: $shown")
      }
      awaitShown("My box ($name)", "[Stop]")
      // A second agent stops the container, so the view can only learn of it through Docker and
      // not through the first agent's own calls.
      val other = createAgent(null)
      other.findContainer(container.containerId).getOrThrow()!!.stopContainer().await()
      awaitShown("My box ($name)", "[Start]")
      other.disconnect()
    }
    finally {
      lifetime.terminate()
      manager.removeConnection(recent)
      container.deleteContainer().await()
      agent.disconnect()
    }
  }
}
