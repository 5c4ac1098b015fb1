/*
 * Remembers one Docker volume name per Docker host and persists that host-to-volume map in an
 * application-level XML storage that does not roam. getMountId looks up the remembered name and
 * confirms it still exists by listing the agent's volumes. If it does not, the entry is dropped,
 * and a new volume is created and its generated name is stored. getState and loadState copy
 * entries between this in-memory map and the persisted State.
 */
package com.intellij.clouds.docker.gateway.build

import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.util.execOnIO
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.RoamingType
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.util.xmlb.annotations.XMap

@com.intellij.openapi.components.State(
  name = "DevcontainerInstalledIdesPersistentVolumesManager",
  storages = [Storage(value = "devcontainersPersistentVolumes.xml", roamingType = RoamingType.DISABLED)]
)
@Service(Service.Level.APP)
class DevcontainerInstalledIdesPersistentVolumesManager private constructor() : PersistentStateComponent<DevcontainerInstalledIdesPersistentVolumesManager.State> {
  class State : BaseState() {
    @get:XMap
    val volumes: MutableMap<String, String> by map()
  }

  /**
   * Keys are SSH config ids or the local-host key, and values are volume names.
   */
  private val myVolumes = mutableMapOf<String, String>()

  suspend fun getMountId(agent: DockerAgent, sshConfig: SshConfig?): String {
    // key used for the local Docker host
    val hostId = sshConfig?.id ?: "%%%local%%%"
    val recentMountId = myVolumes[hostId]
    // If listing fails, getOrNull gives null, which is treated like a missing volume, so a new one
    // is created.
    val realMountId = agent.obtainVolumes().map { volumes ->
      volumes.firstOrNull { it.volume.name == recentMountId }?.volume?.name
    }.getOrNull()
    if (realMountId != null) {
      return realMountId
    }

    // For example, if the stored volume was removed outside the IDE, its entry is dropped here and
    // replaced below by the new volume's name.
    if (recentMountId != null) {
      removeMount(hostId)
    }

    // No name is given to the create command, so the name stored is whatever Docker returns.
    return agent.dockerClient.createVolumeCmd().execOnIO().name.also {
      putMountId(hostId, it)
    }
  }


  private fun putMountId(hostId: String, mountId: String) {
    myVolumes[hostId] = mountId
  }


  private fun removeMount(hostId: String) {
    myVolumes.remove(hostId)
  }

  override fun getState(): State {
    val state = State()
    // The state is a fresh copy, so later changes to myVolumes do not alter a State already handed
    // out.
    state.volumes.putAll(myVolumes)
    return state
  }

  override fun loadState(state: State) {
    // Loaded entries are merged into the map, and keys already present are overwritten, not
    // cleared first.
    myVolumes.putAll(state.volumes)
  }

  companion object {
    fun getInstance(): DevcontainerInstalledIdesPersistentVolumesManager {
      return service<DevcontainerInstalledIdesPersistentVolumesManager>()
    }
  }
}
