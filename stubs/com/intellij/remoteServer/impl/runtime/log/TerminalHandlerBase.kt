// Stand-in for the host IDE platform: the base of terminal widgets.
package com.intellij.remoteServer.impl.runtime.log

import javax.swing.JComponent

abstract class TerminalHandlerBase : com.intellij.openapi.Disposable {
  abstract val component: JComponent

  override fun dispose() {}
}
