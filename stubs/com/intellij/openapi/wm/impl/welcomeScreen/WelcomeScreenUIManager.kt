// Stand-in for the host IDE platform: welcome screen colors.
package com.intellij.openapi.wm.impl.welcomeScreen

import java.awt.Color
import javax.swing.UIManager

object WelcomeScreenUIManager {
  fun getMainAssociatedComponentBackground(): Color = UIManager.getColor("Panel.background") ?: Color.WHITE
}
