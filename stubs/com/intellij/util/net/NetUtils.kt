// Stand-in for the host IDE platform: network helpers.
package com.intellij.util.net

object NetUtils {
  fun getLocalHostString() = "localhost"
}
