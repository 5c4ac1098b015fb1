package com.intellij.clouds.docker.gateway.ui

import com.intellij.ui.AnimatedIcon
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

/**
 * afterChange runs on every assignment, even when the new URL equals the old one.
 */
internal class RepositoryCheckObservableProperty(
  initialValue: String,
  val panel: DockerSetupGitRepositoryAndSSHPanel,
) : ObservableProperty<String>(initialValue) {
  // A changed URL hides the branch combo, shows a busy icon and queues a new repository check
  override fun afterChange(property: KProperty<*>, oldValue: String, newValue: String) {
    panel.canGoBackAndForthConsumer(true, false)
    panel.myBranchesComboIsVisible.set(false)
    panel.gitUrlStatusLabel.icon = AnimatedIcon.Default.INSTANCE
    // tryEmit never suspends, so setting the URL does not wait for the check.
    panel.myCheckRepositoryFlow.tryEmit(newValue)
  }
}
