// Stand-in for the host IDE platform: lifetimes of projects and disposables.
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.Lifetime

fun Project.createLifetime(): Lifetime = Lifetime.Eternal.createNested()

fun Lifetime.createNestedDisposable(debugName: String): Disposable =
  Disposer.newDisposable().also { onTermination { Disposer.dispose(it) } }
