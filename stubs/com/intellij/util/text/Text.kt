// Stand-in for the host IDE platform: string helpers.
package com.intellij.util.text

fun String?.nullize(nullizeSpaces: Boolean): String? = this?.takeUnless { it.isBlank() }
