/*
 * Reads the docker.split.service.view advanced setting as an on or off switch.
 */
package com.intellij.docker

import com.intellij.openapi.options.advanced.AdvancedSettings

fun shouldEnableSplitDockerServiceView(): Boolean = AdvancedSettings.getBoolean("docker.split.service.view")
