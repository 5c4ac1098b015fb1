/*
 * Builds the header row of the progress panel and stores the created restart button and status
 * label in the panel's fields, so other code can update them later.
 */
package com.intellij.clouds.docker.gateway.ui

import com.intellij.clouds.docker.gateway.DockerGatewayBundle
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.gridLayout.UnscaledGaps

/**
 * Header row of the progress panel: title, restart button and status label.
 */
internal class InitRowLambda(
  private val panel: DockerCreateDevcontainerPanel,
  private val canGoBackAndForthConsumer: (Boolean, Boolean) -> Unit,
) : (Row) -> Unit {

  override fun invoke(row: Row) {
    row.label(DockerGatewayBundle.message("DockerDeployDevcontainerProgressPanel.title"))
      .withH3Font()
      .customize(UnscaledGaps(left = 4))
      .resizableColumn()
    // The click handler gets the panel and the back/forward consumer, so a restart can toggle
    // navigation.
    panel.restartButton = row.button(DockerGatewayBundle.message("DockerDeployDevcontainerProgressPanel.action.restart"),
                                     RestartButtonClickedHandler(panel, canGoBackAndForthConsumer)).component
    panel.statusLabel = row.label("")
      .customize(UnscaledGaps(right = 24))
      .component
  }
}
