// Stand-in for the host IDE platform: an observable boolean property.
package com.intellij.openapi.observable.properties

import java.util.concurrent.CopyOnWriteArrayList

class AtomicBooleanProperty(initial: Boolean) {
  @Volatile private var myValue = initial
  private val myListeners = CopyOnWriteArrayList<(Boolean) -> Unit>()

  fun get() = myValue

  fun set(value: Boolean) {
    myValue = value
    myListeners.forEach { it(value) }
  }

  fun afterChange(listener: (Boolean) -> Unit) {
    myListeners += listener
  }
}
