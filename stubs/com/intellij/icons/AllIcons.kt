// Stand-in for the host IDE platform: the platform icon set, as blank icons.
package com.intellij.icons

import com.intellij.ui.blankIcon

object AllIcons {
  object Actions {
    val GC = blankIcon()
    val Execute = blankIcon()
    val Suspend = blankIcon()
  }

  object General {
    val InspectionsOK = blankIcon()
    val Error = blankIcon()
    val Information = blankIcon()
  }

  object Nodes {
    val Property = blankIcon()
  }
}
