// Stand-in for the host IDE platform: signals.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

class Signal<T> {
  private val myHandlers = CopyOnWriteArrayList<(T) -> Unit>()

  fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    myHandlers += handler
    lifetime.onTermination { myHandlers -= handler }
  }

  fun fire(value: T) = myHandlers.forEach { it(value) }
}
