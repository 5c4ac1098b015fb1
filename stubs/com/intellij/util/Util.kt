// Stand-in for the host IDE platform: a Java-style function and the platform kind (system property `platform.prefix`).
package com.intellij.util

fun interface Function<Param, Result> {
  fun `fun`(param: Param): Result
}

object PlatformUtils {
  fun isGateway() = System.getProperty("platform.prefix") == "Gateway"

  fun isJetBrainsClient() = System.getProperty("platform.prefix") == "JetBrainsClient"
}
