// Stand-in for the host IDE platform: logging to stderr.
package com.intellij.openapi.diagnostic

/**
 * Prints each message and stack trace to stderr, not to the IDE log.
 */
class Logger private constructor(private val myName: String) {
  fun info(message: String, t: Throwable? = null) = log("INFO", message, t)
  fun warn(message: String, t: Throwable? = null) = log("WARN", message, t)
  fun warn(t: Throwable) = log("WARN", t.toString(), t)

  private fun log(level: String, message: String, t: Throwable?) {
    System.err.println("$level [$myName] $message")
    t?.printStackTrace()
  }

  companion object {
    fun getInstance(c: Class<*>) = Logger(c.simpleName)
  }
}

inline fun <reified T : Any> logger() = Logger.getInstance(T::class.java)
