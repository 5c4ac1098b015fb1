// Stand-in for the host IDE platform: lifetimes (nested, terminable, each with a coroutine scope on the Swing EDT).
package com.jetbrains.rd.util.lifetime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

open class Lifetime internal constructor() {
  protected val myActions = ArrayList<() -> Unit>()
  internal var myAlive = true
  internal val myScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

  fun onTermination(action: () -> Unit) {
    if (!synchronized(myActions) { myAlive && myActions.add(action) }) action()
  }

  fun createNested(): LifetimeDefinition = LifetimeDefinition().also { onTermination(it::terminate) }

  companion object {
    @get:JvmName("getEternalLifetime")
    val Eternal: Lifetime = Lifetime()
    val eternal: Lifetime get() = Eternal
  }
}

class LifetimeDefinition internal constructor() : Lifetime() {
  fun terminate() {
    val actions = synchronized(myActions) {
      if (!myAlive) return
      myAlive = false
      myActions.asReversed().toList()
    }
    myScope.cancel()
    actions.forEach { it() }
  }
}

val Lifetime.isAlive: Boolean get() = myAlive
