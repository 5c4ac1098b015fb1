// Stand-in for the host IDE platform: application properties, kept in memory.
package com.intellij.ide.util

import java.util.concurrent.ConcurrentHashMap

object PropertiesComponent {
  private val myValues = ConcurrentHashMap<String, Boolean>()

  fun getInstance() = this
  fun getBoolean(name: String) = myValues[name] ?: false
  fun setValue(name: String, value: Boolean) {
    myValues[name] = value
  }
}
