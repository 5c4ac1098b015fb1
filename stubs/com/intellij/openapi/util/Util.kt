// Stand-in for the host IDE platform: the disposer tree, OS info and user data holders.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable

object Disposer {
  private val myChildren = HashMap<Disposable, MutableList<Disposable>>()
  private val myParents = HashMap<Disposable, Disposable>()

  /**
   * The platform throws when the parent is already disposed; this stub records the child anyway.
   */
  fun register(parent: Disposable, child: Disposable) = synchronized(this) {
    myParents.put(child, parent)?.let { myChildren[it]?.remove(child) }
    myChildren.getOrPut(parent) { mutableListOf() } += child
  }

  fun dispose(disposable: Disposable) {
    val children = synchronized(this) {
      myParents.remove(disposable)?.let { myChildren[it]?.remove(disposable) }
      myChildren.remove(disposable).orEmpty()
    }
    children.asReversed().forEach(::dispose)
    disposable.dispose()
  }

  fun newDisposable() = Disposable {}
}

object SystemInfo {
  private val myOs = System.getProperty("os.name")
  val isWindows = myOs.startsWith("Windows")
  val isMac = myOs.startsWith("Mac")
}

interface UserDataHolder

class UserDataHolderBase : UserDataHolder
