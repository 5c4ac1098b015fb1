// Stand-in for the host IDE platform: progress indicators and background tasks (a thread, or the calling coroutine).
package com.intellij.openapi.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlin.concurrent.thread

interface ProgressIndicator

fun runBackgroundableTask(title: String, project: Project?, task: (ProgressIndicator) -> Unit) {
  thread(name = title) { task(object : ProgressIndicator {}) }
}

fun <T> runBlockingCancellable(action: suspend CoroutineScope.() -> T): T = runBlocking(block = action)

suspend fun <T> withBackgroundProgress(project: Project, title: String, action: suspend CoroutineScope.() -> T): T = coroutineScope(action)

suspend fun <T> indeterminateStep(text: String, action: suspend CoroutineScope.() -> T): T = coroutineScope(action)
