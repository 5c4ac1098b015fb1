// Stand-in for the host IDE platform: splitting a command line into arguments (double quotes group, \" is a quote).
package com.intellij.util.execution

object ParametersListUtil {
  private val myToken = Regex("""(?:\\"|"(?:\\"|[^"])*"?|[^\s"])+""")
  private val myQuote = Regex("""\\(")|"""")

  fun parseToArray(string: String): Array<String> =
    myToken.findAll(string).map { token -> token.value.replace(myQuote) { it.groupValues[1] } }.toList().toTypedArray()
}
