/*
 * Formats localized messages from the messages.DockerGatewayBundle resource bundle, which is
 * loaded on first use. messagePointer delays the lookup until the Supplier is called.
 */
package com.intellij.clouds.docker.gateway

import java.text.MessageFormat
import java.util.ResourceBundle
import java.util.function.Supplier

object DockerGatewayBundle {
  private val myBundle: ResourceBundle by lazy { ResourceBundle.getBundle("messages.DockerGatewayBundle") }

  fun message(key: String, vararg params: Any?): String = MessageFormat.format(myBundle.getString(key), *params)

  fun messagePointer(key: String): Supplier<String> = Supplier { message(key) }
}
