// Stand-in for the host IDE platform: the popup interface.
package com.intellij.openapi.ui.popup

import java.awt.Dimension

interface JBPopup : com.intellij.openapi.Disposable {
  var isUiVisible: Boolean
  var minimumSize: Dimension
  fun showInBestPositionFor(dataContext: com.intellij.openapi.actionSystem.DataContext)
}
