/*
 * Keeps the application-wide list of recent devcontainer connections and persists it to
 * dockerRecentConnections.xml, which does not roam. Each add or remove publishes TOPIC
 * synchronously on the application message bus. getState and loadState move the list into and out
 * of the serialized State.
 */
package com.intellij.clouds.docker.gateway.connection.recent

import com.intellij.clouds.docker.gateway.DockerDevcontainerDeployContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.RoamingType
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.util.messages.Topic
import com.intellij.util.xmlb.annotations.Attribute
import com.intellij.util.xmlb.annotations.XCollection

@Service(Service.Level.APP)
@com.intellij.openapi.components.State(name = "DockerRecentConnectionsManager", storages = [Storage("dockerRecentConnections.xml", roamingType = RoamingType.DISABLED)])
internal class DockerRecentConnectionsManager private constructor() : PersistentStateComponent<DockerRecentConnectionsManager.State> {
  companion object {
    fun getInstance(): DockerRecentConnectionsManager {
      return ApplicationManager.getApplication().service<DockerRecentConnectionsManager>()
    }

    /**
     * Listeners get a plain run() with no payload and must read recents themselves.
     */
    val TOPIC: Topic<Runnable> = Topic.create("docker recent connections", Runnable::class.java)
  }

  class State : BaseState() {
    @get:XCollection
    val recents: MutableList<RecentConnection> by list()
  }

  data class RecentConnection(
    @Attribute var containerId: String = "",
    @Attribute var presentableName: String = "",
    @Attribute var sshConfigId: String? = null,
    @get:XCollection var params: Map<String, String> = emptyMap(),
  )

  /**
   * Kept in insertion order, so the most recently added connection is last.
   */
  private var myConnections: MutableList<RecentConnection> = ArrayList()

  /**
   * Returns a copy, so callers cannot change the stored list.
   */
  val recents: List<RecentConnection> get() = myConnections.toList()

  /**
   * Throws if the context has no config. An entry with the same container id is removed and a new
   * one is appended, so reconnecting moves it to the end instead of duplicating it.
   */
  fun addConnection(context: DockerDevcontainerDeployContext) {
    val config = context.config
    check(config != null)
    val connection = myConnections.firstOrNull { it.containerId == config.containerId }
    if (connection != null) {
      myConnections.remove(connection)
    }
    myConnections.add(
      RecentConnection(
        containerId = config.containerId,
        presentableName = config.presentableName,
        sshConfigId = config.sshConfig?.id,
        params = context.toParameters()
      )
    )
    ApplicationManager.getApplication().messageBus.syncPublisher(TOPIC).run()
  }

  fun removeConnection(recentConnection: RecentConnection) {
    // Matches by data-class equality, so only an entry equal in all four fields is removed.
    myConnections.remove(recentConnection)
    ApplicationManager.getApplication().messageBus.syncPublisher(TOPIC).run()
  }

  /**
   * Builds a fresh State each time, holding the same RecentConnection objects rather than clones.
   */
  override fun getState(): State {
    val state = State()
    myConnections.forEach { recentConnection ->
      state.recents.add(recentConnection)
    }
    return state
  }

  override fun loadState(state: State) {
    // Replaces the entries already held, so loading again adds no duplicates.
    myConnections.clear()
    myConnections.addAll(state.recents)
  }
}
