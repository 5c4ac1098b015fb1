// Stand-in for the host IDE platform: a Java-style function and the platform kind (system property `platform.prefix`).
package com.intellij.util

fun interface Function<Param, Result> {
  fun `fun`(param: Param): Result
}

object PlatformUtils {
  @JvmStatic
  fun isGateway() = System.getProperty("platform.prefix") == "Gateway"

  @JvmStatic
  fun isJetBrainsClient() = System.getProperty("platform.prefix") == "JetBrainsClient"
}
