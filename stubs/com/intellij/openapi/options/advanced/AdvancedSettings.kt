// Stand-in for the host IDE platform: advanced settings (defaults from META-INF/plugin.xml, a system property overrides).
package com.intellij.openapi.options.advanced

import com.intellij.openapi.application.pluginXmlTags

object AdvancedSettings {
  private val myDefaults by lazy { pluginXmlTags("advancedSetting").associate { it.getAttribute("id") to it.getAttribute("default") } }

  fun getBoolean(id: String) = (System.getProperty(id) ?: myDefaults[id] ?: error("Unknown advanced setting $id")).toBoolean()
}
