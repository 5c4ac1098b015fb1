// Stand-in for the host IDE platform: the application, its message bus, the UI dispatcher and read/write actions.
package com.intellij.openapi.application

import com.intellij.util.messages.MessageBus
import kotlinx.coroutines.Dispatchers
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.coroutines.CoroutineContext

class Application internal constructor() {
  val messageBus = MessageBus()
  val isUnitTestMode: Boolean get() = java.lang.Boolean.getBoolean("idea.is.unit.test")
}

object ApplicationManager {
  private val myApplication = Application()

  fun getApplication() = myApplication
}

val Dispatchers.EDT: CoroutineContext get() = Main

/**
 * Runs the action at once with no read lock, unlike the platform's readAction; writeAction below
 * likewise takes no write lock.
 */
suspend fun <T> readAction(action: () -> T): T = action()

suspend fun <T> writeAction(action: () -> T): T = action()

internal fun pluginXmlTags(tag: String): List<Element> =
  Application::class.java.classLoader.getResources("META-INF/plugin.xml").toList().flatMap { url ->
    val nodes = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.getElementsByTagName(tag)
    (0 until nodes.length).map { nodes.item(it) as Element }
  }
