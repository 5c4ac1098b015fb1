// Stand-in for the host IDE platform: UI-thread and progress coroutines (the Swing EDT).
package com.intellij.openapi.rd.util

import com.jetbrains.rd.framework.util.launch
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

class ProgressCoroutineScope(scope: CoroutineScope) : CoroutineScope by scope

suspend fun <T> withUiAnyModalityContext(block: suspend () -> T): T = withContext(Dispatchers.Main) { block() }

fun Lifetime.launchOnUiAnyModality(block: suspend CoroutineScope.() -> Unit): Job = launch(block)

/**
 * Shows no progress dialog and ignores its title, unlike the platform.
 */
fun Lifetime.launchUnderModalProgress(title: String, block: suspend ProgressCoroutineScope.() -> Unit): Job =
  launch { ProgressCoroutineScope(this).block() }
