// Stand-in for the host IDE platform: the product mode (system property `product.mode` = frontend).
package com.intellij.platform.ide.productMode

object IdeProductMode {
  val isFrontend: Boolean get() = System.getProperty("product.mode") == "frontend"
}
