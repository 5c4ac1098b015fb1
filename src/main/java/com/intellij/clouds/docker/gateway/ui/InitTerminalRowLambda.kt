package com.intellij.clouds.docker.gateway.ui

import com.intellij.openapi.util.Disposer
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.Row

/**
 * Row hosting the terminal that shows the output of the panel's pipe.
 */
internal class InitTerminalRowLambda(
  private val panel: DockerCreateDevcontainerPanel,
) : (Row) -> Unit {
  override fun invoke(row: Row) {
    val terminalHandler = createTerminal(panel.pipe)
    // Tied to the panel's disposable so the terminal is released together with the panel.
    Disposer.register(panel.disposable, terminalHandler)
    row.cell(terminalHandler.component).align(Align.FILL)
      .applyToComponent(InitTerminalRowComponentLambda)
  }
}
