/*
 * Docker helpers: a 12-character id without the sha256: prefix, running a docker-java command on
 * the IO dispatcher, and a Result wrapper.
 */
package com.intellij.docker.agent.util

import com.github.dockerjava.api.command.SyncDockerCmd
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException

object DockerUtil {
  fun shortedId(id: String): String = id.removePrefix("sha256:").take(12)
}

suspend fun <T> SyncDockerCmd<T>.execOnIO(): T = withContext(Dispatchers.IO) { exec() }

/** runCatching that lets coroutine cancellation through. */
inline fun <T> safeCatching(block: () -> T): Result<T> =
  try {
    Result.success(block())
  }
  catch (e: CancellationException) {
    // Rethrowing keeps cancellation working; wrapping it in a Result would let a cancelled
    // coroutine carry on.
    throw e
  }
  catch (t: Throwable) {
    Result.failure(t)
  }
