/*
 * Suspends until the exec's exit-code future completes, then returns that code.
 */
package com.intellij.clouds.docker.gateway.executor

import com.intellij.docker.agent.remote.DockerExecResult
import kotlinx.coroutines.future.asDeferred

suspend fun waitForExit(execResult: DockerExecResult): Int = execResult.exitCode.asDeferred().await()
