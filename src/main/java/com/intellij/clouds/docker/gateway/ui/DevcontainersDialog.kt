/*
 * Wraps the devcontainer deploy flow in a dialog whose only content is a deploy view: that view's
 * finish callback closes the dialog with OK, and its back callback closes it with cancel.
 */
package com.intellij.clouds.docker.gateway.ui

import com.intellij.clouds.docker.gateway.DockerDevcontainerDeployContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.components.panels.NonOpaquePanel
import com.intellij.util.ui.JBUI
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.border.Border

internal class DevcontainersDialog(project: Project, private val context: DockerDevcontainerDeployContext) :
  DialogWrapper(project) {

  init {
    // DialogWrapper builds its panels only when init() runs, so createCenterPanel is called here,
    // before the size is applied.
    init()
    setSize(800, 600)
  }

  override fun createContentPaneBorder(): Border = JBUI.Borders.empty()

  override fun createCenterPanel(): JComponent =
    DockerDeployView(Lifetime.eternal, context, { close(OK_EXIT_CODE) }, { close(CANCEL_EXIT_CODE) }).component.also {
      it.border = JBUI.Borders.empty()
    }

  // The deploy view has its own navigation, so the dialog shows no buttons
  override fun createButtonsPanel(buttons: MutableList<out JButton>): JPanel {
    return NonOpaquePanel()
  }
}
