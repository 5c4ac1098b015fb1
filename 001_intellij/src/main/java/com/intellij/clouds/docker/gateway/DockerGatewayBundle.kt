package com.intellij.clouds.docker.gateway

import java.text.MessageFormat
import java.util.ResourceBundle
import java.util.function.Supplier

object DockerGatewayBundle {
  private val myBundle: ResourceBundle by lazy { ResourceBundle.getBundle("messages.DockerGatewayBundle") }

  @JvmStatic
  fun message(key: String, vararg params: Any?): String = MessageFormat.format(myBundle.getString(key), *params)

  @JvmStatic
  fun messagePointer(key: String, vararg params: Any?): Supplier<String> = Supplier { message(key, *params) }
}
