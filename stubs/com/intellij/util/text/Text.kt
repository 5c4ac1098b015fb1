// Stand-in for the host IDE platform: string helpers.
package com.intellij.util.text

fun String?.nullize(nullizeSpaces: Boolean = false): String? = this?.takeUnless { it.isEmpty() || nullizeSpaces && it.isBlank() }
