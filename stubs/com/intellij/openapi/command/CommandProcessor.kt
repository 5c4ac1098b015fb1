// Stand-in for the host IDE platform: undoable commands (run at once).
package com.intellij.openapi.command

import com.intellij.openapi.project.Project

class CommandProcessor {
  fun executeCommand(project: Project?, command: Runnable, name: String?, groupId: Any?) = command.run()

  companion object {
    private val INSTANCE = CommandProcessor()

    fun getInstance() = INSTANCE
  }
}
