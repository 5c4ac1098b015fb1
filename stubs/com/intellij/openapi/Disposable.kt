// Stand-in for the host IDE platform: disposable objects.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
