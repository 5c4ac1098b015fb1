/*
 * Builds the Docker recent-connections panel and splits the stored recents into one local section
 * and one section per SSH config. createRecentsView ties disposal of the message-bus connection to
 * the given lifetime, subscribes to the recents manager's topic and renders once; each later
 * notification renders again. Each render rebuilds the whole panel on the UI thread and swaps it
 * into the single wrapper component. The section objects in myContainerSections are kept across
 * renders and reused by key, so a render disposes only the sections whose SSH config no longer has
 * any recents.
 */
package com.intellij.clouds.docker.gateway.connection.recent

import com.intellij.clouds.docker.gateway.DockerGatewayBundle
import com.intellij.clouds.docker.gateway.DockerGatewayIcons
import com.intellij.clouds.docker.gateway.ui.DockerDeployView
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.util.launchOnUiAnyModality
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.impl.welcomeScreen.WelcomeScreenUIManager
import com.intellij.ssh.config.unified.SshConfigManager
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.messages.MessageBusConnection
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import com.jetbrains.gateway.api.GatewayRecentConnections
import com.jetbrains.gateway.impl.GatewayUIService
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Component
import javax.swing.Icon
import javax.swing.JComponent

class DockerGatewayRecentConnections(
  private val setContentCallback: (Component) -> Unit = {},
  private val connectionCallback: Callback = Callback.Empty,
  private val showTitle: Boolean = true,
  private val showCreateDevcontainerButton: Boolean = true,
) : GatewayRecentConnections {
  private val myWrapper = BorderLayoutPanel().apply {
    isOpaque = false
  }
  // Keyed by SSH config id, plus LOCAL_SECTION_ID for the local section; entries survive rebuilds,
  // so a section object is reused rather than recreated.
  internal val myContainerSections = mutableMapOf<String, DockerContainersSection>()
  private val myDisposable: Disposable = Disposer.newDisposable()
  // Bound to myDisposable, so disposing it when the lifetime ends also drops the topic
  // subscription.
  private val myConnection: MessageBusConnection = ApplicationManager.getApplication().messageBus.connect(myDisposable)

  override val id: String = ID
  override val recentsTitle: String
    get() = DockerGatewayBundle.message("DockerGatewayRecentConnections.title")
  override val recentsIcon: Icon = DockerGatewayIcons.Docker16

  override fun updateRecentView() {}

  override fun createRecentsView(lifetime: Lifetime): JComponent {
    lifetime.onTermination {
      Disposer.dispose(myDisposable)
    }

    // The subscription is made before the first render, so a change published in between still
    // leads to a refresh.
    myConnection.subscribe(DockerRecentConnectionsManager.TOPIC, Runnable {
      refreshPresentation(lifetime)
    })
    refreshPresentation(lifetime)
    return myWrapper
  }

  // Recents are read and split by whether sshConfigId is null on the calling thread. The panel is
  // then built inside launchOnUiAnyModality, so it is also built while a modal dialog is open.
  private fun refreshPresentation(lifetime: Lifetime) {
    val recentConnectionsManager = DockerRecentConnectionsManager.getInstance()
    val recentConnections = recentConnectionsManager.recents
    val recentLocalConnections = recentConnections.filter { it.sshConfigId == null }
    val recentSshConnections = recentConnections.filter { it.sshConfigId != null }
    lifetime.launchOnUiAnyModality {
      val content = panel {
        row {
          if (showTitle) {
            icon(DockerGatewayIcons.Docker16).gap(RightGap.SMALL)
            text(DockerGatewayBundle.message("DockerGatewayRecentConnections.title"))
              .applyToComponent { font = JBFont.h3().asBold() }
              .resizableColumn()
          }
          if (showCreateDevcontainerButton) {
            button(DockerGatewayBundle.message("DockerGateway.new.devcontainer")) {
              // Replaces the current content with a new deploy view and records this connector as
              // the last one used.
              setContentCallback(DockerDeployView(lifetime).component)
              GatewayUIService.getServiceInstance().setLastConnectorId(ID, true)
            }
          }
        }
        row {
          // computeIfAbsent creates the local section only on the first render; later renders pass
          // the new list to the same object. This row is added on every render, even when there
          // are no local recents.
          cell(myContainerSections.computeIfAbsent(LOCAL_SECTION_ID) {
            DockerContainersSection(
              lifetime,
              DockerGatewayBundle.message("DockerGatewayRecentConnections.local.section"),
              null,
              connectionCallback
            )
          }.getComponent(recentLocalConnections)).align(Align.FILL)
        }
        // The non-null assertion relies on recentSshConnections having been filtered on
        // sshConfigId != null.
        val sshIds = recentSshConnections.map { it.sshConfigId!! }.toSet()
        // Dispose sections whose SSH config no longer has any recent connection
        myContainerSections.filter {
          // LOCAL_SECTION_ID is added so the local section is never removed. For example, with
          // sections {local, a, b} and recents only for a, section b is removed and disposed.
          it.key !in (sshIds + LOCAL_SECTION_ID)
        }.keys.forEach {
          myContainerSections.remove(it)?.dispose()
        }
        // Produces one row per SSH config, in the order in which each config's first recent
        // appears.
        recentSshConnections.groupBy { it.sshConfigId!! }.forEach { (sshId, recents) ->
          val config = SshConfigManager.getInstance(null).findConfigById(sshId)
          if (config != null) {
            row {
              cell(myContainerSections.computeIfAbsent(sshId) {
                DockerContainersSection(lifetime, config.presentableShortName, sshId, connectionCallback)
              }.getComponent(recents)).align(Align.FILL)
            }
          } else {
            // Instead of showing a row for a config that cannot be found, its recents are dropped
            // from the manager.
            logger.warn("Cannot find ssh config with id $sshId. Remove all related recent connections")
            recents.forEach { recentConnectionsManager.removeConnection(it) }
          }
        }
      }.apply {
        // Empty border of 20 at the top, 24 on the left and right, and 0 at the bottom.
        border = JBUI.Borders.empty(20, 24, 0, 24)
        background = WelcomeScreenUIManager.getMainAssociatedComponentBackground()
      }

      // Clearing the wrapper first keeps exactly one content panel in it. Revalidate and repaint
      // make Swing lay out and draw the new child.
      myWrapper.removeAll()
      myWrapper.addToCenter(content)
      myWrapper.revalidate()
      myWrapper.repaint()
    }
  }

  // The view is remembered only while the manager holds at least one recent.
  override fun shouldRemember(): Boolean {
    return DockerRecentConnectionsManager.getInstance().recents.isNotEmpty()
  }

  // The same instance is passed to every section created here.
  interface Callback {
    fun onConnecting(container: DockerAgentContainer)
    fun onFailed(container: DockerAgentContainer, ex: Throwable)
    fun onConnected(container: DockerAgentContainer)

    /**
     * The default callback, used when none is given; it ignores all three events.
     */
    object Empty : Callback {
      override fun onConnecting(container: DockerAgentContainer) {

      }

      override fun onFailed(container: DockerAgentContainer, ex: Throwable) {

      }

      override fun onConnected(container: DockerAgentContainer) {

      }
    }
  }

  companion object {
    const val ID: String = "Gateway.Docker.Recent.Connections"
    internal val logger: Logger = Logger.getInstance(DockerGatewayRecentConnections::class.java)
    /**
     * Key of the local section in myContainerSections, which keeps it apart from SSH config ids.
     */
    private const val LOCAL_SECTION_ID = "%%%local%%%"
  }
}
