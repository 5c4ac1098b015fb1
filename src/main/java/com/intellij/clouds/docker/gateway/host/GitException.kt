/*
 * Exception thrown for failed git commands, keeping git's exit code.
 */
package com.intellij.clouds.docker.gateway.host

internal class GitException(val exitCode: Int, message: String) : RuntimeException(message)
