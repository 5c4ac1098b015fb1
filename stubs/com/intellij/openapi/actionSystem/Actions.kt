// Stand-in for the host IDE platform: actions and the action manager (actions registered in META-INF/plugin.xml).
package com.intellij.openapi.actionSystem

import com.intellij.openapi.application.pluginXmlTags
import com.intellij.openapi.project.Project
import java.util.function.Supplier
import javax.swing.Icon

abstract class AnAction(text: Supplier<String>? = null, icon: Icon? = null) {
  val templatePresentation = Presentation(text?.get(), icon)

  abstract fun actionPerformed(e: AnActionEvent)
  open fun update(e: AnActionEvent) {}
  open fun getActionUpdateThread() = ActionUpdateThread.BGT
}

enum class ActionUpdateThread { BGT }

class Presentation(var text: String? = null, val icon: Icon? = null) {
  var isEnabledAndVisible = true
}

interface DataContext {
  val project: Project? get() = null
}

class AnActionEvent(val dataContext: DataContext) {
  val presentation = Presentation()
  val project: Project? get() = dataContext.project
}

object Separator : AnAction() {
  fun getInstance() = this

  override fun actionPerformed(e: AnActionEvent) {}
}

object ActionManager {
  private val myActions = HashMap<String, AnAction>()

  fun getInstance() = this

  fun getAction(id: String): AnAction? = synchronized(myActions) {
    // Unlike the platform, which registers plugin.xml actions at startup, this stub reads
    // plugin.xml on the first request for an id, builds the class reflectively and caches it.
    myActions[id] ?: pluginXmlTags("action").find { it.getAttribute("id") == id }?.let {
      (Class.forName(it.getAttribute("class")).getDeclaredConstructor().apply { isAccessible = true }.newInstance() as AnAction)
        .also { action -> myActions[id] = action; action.templatePresentation.text = action.templatePresentation.text ?: it.getAttribute("text") }
    }
  }
}
