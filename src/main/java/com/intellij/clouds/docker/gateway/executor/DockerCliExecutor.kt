/*
 * A Docker CLI built on the generic CliExecutor, bound to the docker binary path with an optional
 * process factory.
 */
package com.intellij.clouds.docker.gateway.executor

import com.intellij.docker.agent.cli.DockerCli
import com.intellij.execution.configurations.GeneralCommandLine

class DockerCliExecutor(dockerPath: String,
                        processCreator: ((GeneralCommandLine) -> Process)? = null)
  : CliExecutor(dockerPath, processCreator = processCreator), DockerCli
