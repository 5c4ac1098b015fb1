/*
 * Reads every .xml file in the options folder under the directory named by the idea.config.path
 * system property and collects the option values found directly under each component element. The
 * result is a sorted map keyed by component name and option name. Values that already read as JSON
 * booleans or numbers are kept as they are. Any other value becomes a quoted JSON string.
 */
package com.intellij.clouds.docker.gateway.ideSettings

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.serialization.json.JsonPrimitive
import org.w3c.dom.Element
import java.io.File
import java.util.TreeMap
import javax.xml.parsers.DocumentBuilderFactory

// The settings saved in the options files of the config folder, as `component.option` -> JSON value text.
@Service(Service.Level.APP)
class DevcontainerSettingsCollector {
  fun getStringMap(): Map<String, String> {
    val result = TreeMap<String, String>()
    // No property, or a path that is not a readable folder, makes this null, so the result is an
    // empty map.
    val files = System.getProperty("idea.config.path")?.let { File(it, "options").listFiles { f -> f.name.endsWith(".xml") } } ?: return result
    val builder = DocumentBuilderFactory.newInstance().newDocumentBuilder()
    for (file in files) {
      val components = builder.parse(file).documentElement.getElementsByTagName("component")
      for (i in 0 until components.length) {
        val component = components.item(i) as Element
        val options = component.childNodes
        for (j in 0 until options.length) {
          val option = options.item(j) as? Element ?: continue
          if (option.tagName != "option" || !option.hasAttribute("value")) continue
          // A component "Foo" with option "bar" and value "5" gives "Foo.bar" -> "5". A repeated
          // key overwrites the earlier entry.
          result["${component.getAttribute("name")}.${option.getAttribute("name")}"] = toJson(option.getAttribute("value"))
        }
      }
    }
    return result
  }

  /**
   * "true" and "1.5e3" stay as they are, while "yes" and "01" become quoted and escaped strings.
   */
  private fun toJson(value: String): String =
    if (value == "true" || value == "false" || NUMBER.matches(value)) value else JsonPrimitive(value).toString()

  companion object {
    // Follows the JSON number grammar, so a leading plus or a leading zero before other digits
    // does not match.
    private val NUMBER = Regex("""-?(0|[1-9]\d*)(\.\d+)?([eE][+-]?\d+)?""")

    fun getInstance(): DevcontainerSettingsCollector = service<DevcontainerSettingsCollector>()
  }
}
