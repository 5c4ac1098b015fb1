// Stand-in for the host IDE platform: common button texts.
package com.intellij

object CommonBundle {
  fun getCancelButtonText() = "Cancel"
}
