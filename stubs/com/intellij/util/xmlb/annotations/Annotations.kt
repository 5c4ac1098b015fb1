// Stand-in for the host IDE platform: serialization annotations (nothing is serialized).
package com.intellij.util.xmlb.annotations

annotation class Attribute

annotation class XCollection

annotation class XMap
