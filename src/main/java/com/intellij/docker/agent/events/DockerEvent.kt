/*
 * Maps docker-java engine events to a small sealed set of container events. of drops non-container
 * events and events without any id, then sorts each action into Kill, Stop, a plain Container or
 * Unknown.
 */
package com.intellij.docker.agent.events

import com.github.dockerjava.api.model.Event
import com.github.dockerjava.api.model.EventType

sealed interface DockerEvent {
  open class Container(val elementId: String) : DockerEvent {
    class Kill(elementId: String) : Container(elementId)
    class Stop(elementId: String) : Container(elementId)
    class Unknown(elementId: String) : Container(elementId)
  }

  companion object {
    /** Only container events are passed on; other engine events give null. */
    internal fun of(event: Event): DockerEvent? {
      if (event.type != EventType.CONTAINER) return null
      // The actor's id is used first, then the event's own id.
      val id = event.actor?.id ?: event.id ?: return null
      // status is used only when action is null. start, die, create and destroy all give the plain
      // Container class.
      return when (event.action ?: event.status) {
        "kill" -> Container.Kill(id)
        "stop" -> Container.Stop(id)
        "start", "die", "create", "destroy" -> Container(id)
        else -> Container.Unknown(id)
      }
    }
  }
}
