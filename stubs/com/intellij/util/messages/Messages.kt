// Stand-in for the host IDE platform: the in-process message bus.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(displayName: String, val listenerClass: Class<L>) {
  companion object {
    fun <L : Any> create(displayName: String, listenerClass: Class<L>) = Topic(displayName, listenerClass)
  }
}

class MessageBus {
  private val myConnections = CopyOnWriteArrayList<MessageBusConnection>()

  fun connect(parentDisposable: Disposable) = MessageBusConnection { myConnections -= it }.also {
    myConnections += it
    Disposer.register(parentDisposable, it)
  }

  fun <L : Any> syncPublisher(topic: Topic<L>): L = topic.listenerClass.cast(
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
      for (handler in myConnections.flatMap { it.handlers(topic) }) {
        try {
          method.invoke(handler, *args.orEmpty())
        }
        catch (e: InvocationTargetException) {
          // The first listener that throws stops delivery to all later listeners here, unlike the
          // platform bus, which still calls the rest.
          throw e.targetException
        }
      }
      null
    })
}

class MessageBusConnection internal constructor(private val myOnDispose: (MessageBusConnection) -> Unit) : Disposable {
  private val myHandlers = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    myHandlers += topic to handler
  }

  internal fun handlers(topic: Topic<*>) = myHandlers.filter { it.first == topic }.map { it.second }

  override fun dispose() = myOnDispose(this)
}
