/*
 * A serializable mount; source may be absent, and type defaults to "volume".
 */
package com.intellij.docker.agent.settings

import kotlinx.serialization.Serializable

@Serializable
data class DockerMount(val source: String? = null, val target: String, val type: String = "volume")
