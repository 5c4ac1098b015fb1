// Stand-in for the host IDE platform: progress indicators and background tasks (a thread, or the calling coroutine).
package com.intellij.openapi.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlin.concurrent.thread

interface ProgressIndicator {
  var text: String?
  var text2: String? get() = null; set(_) {}
  var fraction: Double
  var isIndeterminate: Boolean get() = true; set(_) {}
  val isCanceled: Boolean
  fun cancel() {}
}

private class BackgroundIndicator : ProgressIndicator {
  override var text: String? = null
  override var text2: String? = null
  override var fraction = 0.0
  override var isIndeterminate = true
  override var isCanceled = false
  override fun cancel() { isCanceled = true }
}

fun runBackgroundableTask(title: String, project: Project?, task: (ProgressIndicator) -> Unit) {
  thread(name = title) { task(BackgroundIndicator()) }
}

fun <T> runBlockingCancellable(action: suspend CoroutineScope.() -> T): T = runBlocking(block = action)

suspend fun <T> withBackgroundProgress(project: Project, title: String, action: suspend CoroutineScope.() -> T): T = coroutineScope(action)

suspend fun <T> indeterminateStep(text: String, action: suspend CoroutineScope.() -> T): T = coroutineScope(action)
