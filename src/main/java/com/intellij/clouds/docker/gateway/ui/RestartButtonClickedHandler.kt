package com.intellij.clouds.docker.gateway.ui

import com.intellij.util.ui.JBUI
import java.awt.event.ActionEvent
import javax.swing.JComponent

/**
 * Restarts the deployment with the last entered context; both buttons stay disabled until it ends.
 */
internal class RestartButtonClickedHandler(
  private val panel: DockerCreateDevcontainerPanel,
  canGoBackAndForthConsumer: (Boolean, Boolean) -> Unit,
) : (ActionEvent) -> Unit {
  override fun invoke(e: ActionEvent) {
    // isForward = true lets the guard in onEnter run the deployment again.
    panel.onEnter(panel.myLastContext ?: return, true)
  }
}

/**
 * The terminal fills its row without a border of its own.
 */
internal object InitTerminalRowComponentLambda : (JComponent) -> Unit {
  override fun invoke(component: JComponent) {
    component.border = JBUI.Borders.empty()
  }
}
