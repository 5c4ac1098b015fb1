// Stand-in for the host IDE platform: languages.
package com.intellij.lang

abstract class Language protected constructor(id: String)
