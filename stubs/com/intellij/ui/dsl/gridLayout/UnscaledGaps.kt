// Stand-in for the host IDE platform: gaps around a UI DSL cell.
package com.intellij.ui.dsl.gridLayout

class UnscaledGaps(val left: Int = 0, val right: Int = 0)
