package com.intellij.clouds.docker.gateway.executor

import com.intellij.docker.agent.remote.DockerExecResult
import kotlinx.coroutines.future.await

suspend fun waitForExit(execResult: DockerExecResult): Int = execResult.exitCode.await()
