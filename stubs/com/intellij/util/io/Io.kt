// Stand-in for the host IDE platform: suspending waits on futures and processes.
package com.intellij.util.io

import java.util.concurrent.CompletionStage
import kotlinx.coroutines.future.await as awaitStage

suspend fun <T> CompletionStage<T>.await(): T = awaitStage()

suspend fun Process.awaitExit(): Int = onExit().awaitStage().exitValue()
