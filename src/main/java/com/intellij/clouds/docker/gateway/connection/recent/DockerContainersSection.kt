/*
 * Shows one collapsible group of recent devcontainer connections for a Docker host, reached
 * directly or through an SSH config, with a row per recent connection and controls to connect,
 * start, stop or delete its container. Two coroutines start in init under a nested lifetime. The
 * first creates an agent, pings it every three seconds and, on any failure, drops the agent and
 * shows the error as the status. The second collects agents from a replaying shared flow, which
 * the agent's container events also feed, reloads the container map and redraws. Each redraw
 * rebuilds the panel from the status, recents, containers and progress marks and swaps it into one
 * fixed wrapper, and dispose ends the nested lifetime, which disconnects the agent.
 */
package com.intellij.clouds.docker.gateway.connection.recent

import com.intellij.clouds.docker.gateway.DockerGatewayBundle
import com.intellij.clouds.docker.gateway.DockerGatewayBundle.message
import com.intellij.clouds.docker.gateway.DockerGatewayIcons
import com.intellij.clouds.docker.gateway.connection.connectToDevContainer
import com.intellij.clouds.docker.gateway.connection.findSshConfigByIdOrThrowError
import com.intellij.clouds.docker.gateway.executor.agent.createAgent
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.events.DockerEvent
import com.intellij.docker.agent.util.DockerUtil
import com.intellij.docker.agent.util.execOnIO
import com.intellij.docker.agent.util.safeCatching
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.rd.util.launchUnderModalProgress
import com.intellij.openapi.rd.util.withUiAnyModalityContext
import com.intellij.openapi.wm.impl.welcomeScreen.WelcomeScreenUIManager
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.io.await
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.components.BorderLayoutPanel
import com.jetbrains.rd.framework.util.launch
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import java.util.concurrent.CancellationException
import javax.swing.Icon
import javax.swing.JComponent
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.debounce
import org.jetbrains.annotations.Nls

internal class DockerContainersSection(
  internal val lifetime: Lifetime,
  private val title: @Nls String,
  private val sshId: String?,
  internal val connectionCallback: DockerGatewayRecentConnections.Callback,
) {
  /**
   * Owns both background loops and the agent. dispose terminates only this child, while connect
   * and button coroutines run on the outer lifetime.
   */
  private val myNestedLifetime = lifetime.createNested()

  /**
   * Containers of the current agent keyed by container id and replaced wholesale on each reload. A
   * recent connection whose id is absent is drawn as an error row.
   */
  internal val myContainers = mutableMapOf<String, DockerAgentContainer>()
  /**
   * When not blank, this replaces all rows with one centered comment. Empty means the daemon
   * answered and rows can be listed.
   */
  internal var myStatus = ""
  /**
   * Each redraw builds a new group, so the expanded state is kept here across redraws.
   */
  internal var myIsExpanded = true

  /**
   * Copy of the recents last passed to getComponent, with one row drawn for each.
   */
  private val myLastRecentConnections = mutableListOf<DockerRecentConnectionsManager.RecentConnection>()
  /**
   * Carries the agent whose containers should be reloaded. With replay 10 and DROP_OLDEST, tryEmit
   * never fails, and an emission made before the collector subscribes is still delivered.
   */
  private val myRefresher = MutableSharedFlow<DockerAgent>(replay = 10, onBufferOverflow = BufferOverflow.DROP_OLDEST)

  /**
   * Container id to progress text. While an entry exists, the row shows that text and a spinner
   * instead of its action buttons.
   */
  internal val myContainersWithProgressState = mutableMapOf<String, @Nls String>()

  /**
   * Null means there is no working connection, so the reconnect loop creates a new agent on its
   * next pass.
   */
  @Volatile
  private var myAgent: DockerAgent? = null
  /**
   * The same wrapper is always returned to callers, and refreshPresentation only swaps its child.
   */
  private val myWrapper = BorderLayoutPanel().apply {
    isOpaque = false
  }

  fun getComponent(recents: List<DockerRecentConnectionsManager.RecentConnection>): JComponent {
    myLastRecentConnections.clear()
    myLastRecentConnections.addAll(recents)
    refreshPresentation()
    return myWrapper
  }

  /**
   * Every 3 seconds, creates an agent if none exists, then pings the daemon. The same interval is
   * the retry delay after a failure.
   */
  private fun reconnectOnError(): Job = myNestedLifetime.launch {
    myStatus = message("DockerContainersSection.connecting")
    while (myNestedLifetime.isAlive) {
      try {
        // Looked up on each pass. An unknown id throws inside the try, so it shows as the status
        // like a failed ping.
        val ssh = sshId?.let { findSshConfigByIdOrThrowError(it) }
        if (myAgent == null) {
          val credentials = ssh?.copyToCredentials()
          val newAgent = createAgent(credentials)
          // Requests a first container load for the new agent before any event arrives.
          myRefresher.tryEmit(newAgent)

          // Kill marks the container as stopping until a Stop event clears the mark. Every
          // container event except Unknown requests a reload, and the debounce merges bursts of
          // such requests.
          newAgent.attachEventListener { event ->
            // observe changes in agent's containers
            if (event is DockerEvent.Container) {
              if (event is DockerEvent.Container.Kill) {
                myContainersWithProgressState[event.elementId] = message("DockerContainersSection.action.stopping.progress")
              }
              else if (event is DockerEvent.Container.Stop) {
                myContainersWithProgressState.remove(event.elementId)
              }

              if (event !is DockerEvent.Container.Unknown) {
                myRefresher.tryEmit(newAgent)
              }
            }
          }
          // Stored only after the listener is attached. If creation throws, myAgent stays null and
          // the next pass tries again.
          myAgent = newAgent
        }
        // Any failure here is taken to mean the daemon is unreachable.
        myAgent!!.dockerClient.pingCmd().execOnIO()
        // A shown status (connecting, an error) gives way to the rows at once, not at the next reload.
        val statusShown = myStatus.isNotEmpty() && myLastRecentConnections.isNotEmpty()
        myStatus = ""
        if (statusShown) withUiAnyModalityContext { refreshPresentation() }
      }
      catch (e: CancellationException) {
        throw e
      }
      catch (t: Throwable) {
        // Drops the broken agent so a new one is built 3 seconds later. The rows stay hidden
        // behind the error status until a ping succeeds.
        myAgent?.disconnect()
        myAgent = null

        // any exception is checked because must detect docker server is working or not
        myStatus = t.message!!
        withUiAnyModalityContext { refreshPresentation() }
      }
      delay(3.seconds)
    }
  }

  /**
   * Reloads containers for each emitted agent. debounce(200) keeps only the last emission of a
   * burst: three events 50 ms apart give one reload 200 ms after the last one.
   */
  private fun updateContainers(): Job = myNestedLifetime.launch {
    myRefresher.debounce(200).collect { agent ->
      val containers = agent.obtainContainersAssociatedById()
      // The whole map is replaced, so removed containers vanish from it.
      myContainers.clear()
      myContainers.putAll(containers)
      withUiAnyModalityContext { refreshPresentation() }
    }
  }

  /**
   * Coroutines in this class switch through withUiAnyModalityContext before calling this, and
   * action handlers call it directly.
   */
  internal fun refreshPresentation() {
    val dialogPanel = panel {
      // With no status and no recents, a placeholder becomes the status, so the group is never
      // empty. The reconnect loop clears it again after a successful ping.
      if (myStatus.isEmpty() && myLastRecentConnections.isEmpty()) {
        myStatus = message("DockerContainersSection.cannot.find.recent.devcontainers")
      }
      collapsibleGroup(title) {
        // Connecting, error and placeholder texts all hide the rows.
        if (!myStatus.isBlank()) {
          row {
            comment(myStatus)
              .align(Align.CENTER)
          }
        }
        else {
          for (recent in myLastRecentConnections) {
            row {
              fillContainerRow(recent, myContainers[recent.containerId])
            }
          }
        }
      }
        .apply {
          addExpandedListener { myIsExpanded = it }
          expanded = myIsExpanded
          titleFont = JBFont.h3().asBold()
        }
    }.apply {
      background = WelcomeScreenUIManager.getMainAssociatedComponentBackground()
    }
    // Swaps the child in place, so any layout already holding the wrapper shows the new panel.
    myWrapper.run {
      removeAll()
      addToCenter(dialogPanel)
      revalidate()
      repaint()
    }
  }

  init {
    reconnectOnError()
    updateContainers()

    // Runs on dispose or when the outer lifetime ends.
    myNestedLifetime.onTermination {
      myAgent?.disconnect()
    }
  }

  fun dispose() {
    myNestedLifetime.terminate()
  }

  /**
   * A missing container gets an error label and a button that only forgets the recent entry. A
   * present container gets a link that starts it and connects, then start or stop and delete
   * buttons, or its progress text with a spinner while an operation runs.
   */
  internal fun Row.fillContainerRow(recent: DockerRecentConnectionsManager.RecentConnection, container: DockerAgentContainer?) {
    when {
      container == null -> {
        icon(DockerGatewayIcons.Error).gap(RightGap.SMALL)
        comment(message("DockerContainersSection.container.error.title", recent.presentableName))
          .resizableColumn()
      }
      // Only an explicit true counts as running. Null additional data gets the Defined icon.
      else -> {
        icon(if (container.containerAdditionalData?.isRunning == true) DockerGatewayIcons.Started else DockerGatewayIcons.Defined)
          .gap(RightGap.SMALL)
        container.run {
          // A name like "/dev" is shown as "dev". A null name falls back to a shortened id.
          val containerShortName = presentableName?.removePrefix("/") ?: DockerUtil.shortedId(containerId)
          comment(message("DockerContainersSection.container.link", recent.presentableName, containerShortName)) {
            // Marks the row before the modal progress starts, so its buttons give way to the
            // progress text.
            myContainersWithProgressState[containerId] = message("DockerContainersSection.connecting")
            refreshPresentation()

            lifetime.launchUnderModalProgress(message("DockerContainersSection.connecting")) {
              connectionCallback.onConnecting(container)

              // The start result is not checked, so connecting is attempted even if starting
              // fails.
              safeCatching {
                container.startContainer().await()
              }

              // Success is reported by connectToDevContainer calling onConnected, and a failure
              // goes to onFailed.
              safeCatching {
                connectToDevContainer(recent.params) {
                  connectionCallback.onConnected(container)
                }
              }.onFailure { e ->
                connectionCallback.onFailed(container, e)
              }

              // Clears the connecting mark and redraws so the buttons come back.
              myContainersWithProgressState.remove(containerId)
              withUiAnyModalityContext { refreshPresentation() }
            }
          }.resizableColumn()
        }
      }
    }
    when (container) {
      null -> {
        actionButton(object : DumbAwareAction(DockerGatewayBundle.messagePointer("DockerContainersSection.action.delete"), AllIcons.Actions.GC) {
          override fun actionPerformed(e: AnActionEvent) {
            DockerRecentConnectionsManager.getInstance().removeConnection(recent)
          }
        })
      }
      else -> {
        val progressState = myContainersWithProgressState[container.containerId]
        if (progressState == null) {
          // Only an explicit false offers Start. True or an unknown running state offers Stop.
          if (container.containerAdditionalData?.isRunning == false) {
            containerActionButton(container.containerId, AllIcons.Actions.Execute,
                                  message("DockerContainersSection.action.start"),
                                  message("DockerContainersSection.action.starting.progress")) {
              container.startContainer().await()
            }
          }
          else {
            containerActionButton(container.containerId, AllIcons.Actions.Suspend,
                                  message("DockerContainersSection.action.stop"),
                                  message("DockerContainersSection.action.stopping.progress")) {
              container.stopContainer().await()
            }
          }
          // The recent entry is removed only after the container deletion completes.
          containerActionButton(container.containerId, AllIcons.Actions.GC,
                                message("DockerContainersSection.action.delete"),
                                message("DockerContainersSection.deleting.progress")) {
            container.deleteContainer().await()
            DockerRecentConnectionsManager.getInstance().removeConnection(recent)
          }
        }
        else {
          comment(progressState).gap(RightGap.SMALL)
          icon(AnimatedIcon.Default.INSTANCE).gap(RightGap.SMALL)
        }
      }
    }
  }

  /**
   * Marks the container with the progress text, redraws, then runs the action in a coroutine on
   * the outer lifetime.
   */
  private fun Row.containerActionButton(containerId: String, icon: Icon, @Nls title: String, @Nls progress: String, action: suspend () -> Unit) {
    actionButton(object : DumbAwareAction({ title }, icon) {
      override fun actionPerformed(e: AnActionEvent) {
        myContainersWithProgressState[containerId] = progress
        refreshPresentation()
        lifetime.launch {
          try {
            action()
            delay(1.seconds) // this is to show the action feedback even if docker daemon reacts instantly
          }
          finally {
            // Runs even if the action throws or is cancelled, so the row never keeps a stale
            // spinner.
            myContainersWithProgressState.remove(containerId)
          }
          withUiAnyModalityContext { refreshPresentation() }
        }
      }
    }).gap(RightGap.SMALL)
  }
}

/**
 * A failed container query gives an empty map, so every row then shows its container as missing.
 */
internal suspend fun DockerAgent.obtainContainersAssociatedById(): Map<String, DockerAgentContainer> {
  return obtainContainers().getOrNull()?.associateBy { it.containerId } ?: emptyMap()
}
