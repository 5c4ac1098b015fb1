// Stand-in for the host IDE platform: the gateway's SSH host and remote project panels (a text field each).
package com.jetbrains.gateway.ssh.panels

import com.intellij.openapi.ui.ComponentValidator
import com.intellij.ssh.config.unified.SshConfigManager
import com.intellij.ui.TextFieldWithAutoCompletionWithBrowseButton
import com.jetbrains.gateway.ssh.HostDeployContext
import com.jetbrains.gateway.ssh.HostDeployInputs
import com.jetbrains.gateway.ssh.SshMultistagePanelContext
import com.jetbrains.gateway.ssh.deploy.DeployTargetInfo
import com.jetbrains.gateway.welcomeScreen.MultistagePanel
import java.awt.FlowLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField

abstract class FieldPanel<T>(label: String) : MultistagePanel<T> {
  protected val myField = JTextField(30)
  protected val myLabel = JLabel(label)
  private val myPanel = JPanel(FlowLayout(FlowLayout.LEFT)).apply { add(myLabel); add(myField) }

  override fun init(context: T, canGoBackAndForthConsumer: (Boolean, Boolean) -> Unit) {}
  override fun getComponent(context: T): JComponent = myPanel
  override fun shouldSkip(context: T, isForward: Boolean) = false
}

class ChooseHostPanel : FieldPanel<SshMultistagePanelContext>("SSH configuration:") {
  override fun onEnter(context: SshMultistagePanelContext, isForward: Boolean) {
    myField.text = context.config?.id.orEmpty()
  }

  override suspend fun onGoingToLeave(context: SshMultistagePanelContext, isForward: Boolean): Boolean {
    context.config = SshConfigManager.getInstance(null).findConfigById(myField.text.trim())
    return context.config != null
  }
}

abstract class LocateRemoteProjectPanel<T : HostDeployContext<*>> : FieldPanel<T>("Project directory:") {
  abstract val supportsTerminal: Boolean
  abstract fun setRemotePathTextFieldLater(textField: TextFieldWithAutoCompletionWithBrowseButton, foldersOnly: Boolean, validator: ComponentValidator)
  abstract fun extractName(context: T): String?

  override fun onEnter(context: T, isForward: Boolean) {
    myLabel.text = "Project directory on ${extractName(context).orEmpty()}:"
    myField.text = context.remoteProjectPath.orEmpty()
  }

  override suspend fun onGoingToLeave(context: T, isForward: Boolean): Boolean {
    if (!isForward) return true
    val worker = context.deployData as? HostDeployInputs.WithDeployedWorker ?: return false
    val path = myField.text.trim().ifEmpty { return false }
    context.deployData = HostDeployInputs.FullySpecified(path, (worker as? HostDeployInputs.FullySpecified)?.deployTarget ?: DeployTargetInfo(), worker)
    return true
  }
}
