// Stand-in for the host IDE platform: the OS family.
package com.intellij.execution

import com.intellij.openapi.util.SystemInfo

enum class Platform {
  WINDOWS, UNIX;

  companion object {
    fun current() = if (SystemInfo.isWindows) WINDOWS else UNIX
  }
}
