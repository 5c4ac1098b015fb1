package com.intellij.clouds.docker.gateway.ui

internal fun String.isSshGitUrl(): Boolean = listOf("git@", "ssh://git@").any { startsWith(it) }

private val INSTALL_DIR = "/root/.cache/JetBrains/RemoteDev/dist"
private val HOST_CONFIG_PATH = "/tmp/idea-devcontainers-config/host-config.json"
