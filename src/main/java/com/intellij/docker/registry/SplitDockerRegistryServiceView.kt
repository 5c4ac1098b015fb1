/*
 * Reads the advanced setting that turns on the split Docker registry service view.
 */
package com.intellij.docker.registry

import com.intellij.openapi.options.advanced.AdvancedSettings

fun shouldEnableSplitDockerRegistryServiceView(): Boolean = AdvancedSettings.getBoolean("docker.split.registry.service.view")
