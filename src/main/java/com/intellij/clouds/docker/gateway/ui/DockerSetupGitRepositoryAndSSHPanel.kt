/*
 * Turns a typed Git repository URL into a list of its remote branches and gathers the chosen
 * branch, an optional SSH host and the host environment into the deploy context when the user
 * moves forward. Each edit of the URL field assigns myGitUrl. URLs on myCheckRepositoryFlow are
 * debounced and checked with `git ls-remote`. The result shows either a branch combo or an error
 * and enables or disables the forward button. init(context, ...) must run before the other methods
 * and before any URL reaches the collector, because it assigns the lateinit UI fields and the
 * navigation callback they use.
 */
package com.intellij.clouds.docker.gateway.ui

import com.intellij.clouds.docker.gateway.DockerDevcontainerDeployContext
import com.intellij.clouds.docker.gateway.DockerGatewayBundle
import com.intellij.clouds.docker.gateway.git.GitWithAuthService
import com.intellij.docker.agent.util.safeCatching
import com.intellij.icons.AllIcons
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.rd.util.withUiAnyModalityContext
import com.intellij.openapi.ui.ComponentValidator
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.CollectionComboBoxModel
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.text.nullize
import com.jetbrains.gateway.ssh.SshMultistagePanelContext
import com.jetbrains.gateway.ssh.panels.ChooseHostPanel
import com.jetbrains.gateway.welcomeScreen.MultistagePanel
import com.jetbrains.rd.framework.util.launch
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JTextField
import javax.swing.event.DocumentEvent

class DockerSetupGitRepositoryAndSSHPanel(lifetime: Lifetime) : MultistagePanel<DockerDevcontainerDeployContext> {
  /**
   * Disposed when the lifetime ends, which also releases the URL validator registered with it.
   */
  private val disposable = lifetime.createNestedDisposable("DockerSetupPanel")
  internal lateinit var canGoBackAndForthConsumer: (Boolean, Boolean) -> Unit

  private lateinit var panel: DialogPanel
  private lateinit var sshPanelDelegate: ChooseHostPanel
  internal lateinit var gitUrlStatusLabel: JLabel
  internal lateinit var gitUrlField: JTextField
  /**
   * Becomes true only after a successful forward leave, so re-entering the step keeps forward
   * enabled without a new lookup.
   */
  private var myIsFinished = false
  /**
   * Decides in onGoingToLeave whether the SSH host is validated and whether its config is kept.
   */
  internal var mySshGroupExpanded = false


  internal val myBranchesComboIsVisible = AtomicBooleanProperty(false)
  private var myGitUrl by RepositoryCheckObservableProperty("", this)
  private val myBranchesComboModel = CollectionComboBoxModel<String>()
  private val mySshContext = SshMultistagePanelContext()
  /**
   * Holds only the newest URL: with replay 1 and DROP_OLDEST an emit never suspends, and older
   * pending URLs are discarded.
   */
  internal val myCheckRepositoryFlow = MutableSharedFlow<String>(replay = 1,
                                                                onBufferOverflow = BufferOverflow.DROP_OLDEST)
  internal val myGitUrlValidator = ComponentValidator(disposable)

  init {
    lifetime.launch {
      // The URL must stay unchanged for 1000 ms before a lookup starts, and collectLatest cancels
      // a lookup still running when a newer URL arrives; typing "a" then "ab" within a second
      // checks only "ab".
      myCheckRepositoryFlow.debounce(1000)
        .collectLatest { url ->
          val branches = DockerRemoteRepositoryUtil.branches(url)
          if (branches.isFailure) {
            // A failure with no message shows an empty error text.
            setGitUrlFieldErrorStatus(branches.exceptionOrNull()?.message.orEmpty())
          }
          else {
            // UI state is changed on the UI thread even while a modal dialog is open.
            withUiAnyModalityContext {
              gitUrlStatusLabel.icon = AllIcons.General.Information
              canGoBackAndForthConsumer(true, true)
              // getOrThrow cannot throw here because failures took the branch above.
              myBranchesComboModel.replaceAll(branches.getOrThrow())
              myBranchesComboIsVisible.set(true)
              myGitUrlValidator.updateInfo(null)
            }
          }
        }
    }
  }

  override fun init(context: DockerDevcontainerDeployContext, canGoBackAndForthConsumer: (Boolean, Boolean) -> Unit) {
    this.canGoBackAndForthConsumer = canGoBackAndForthConsumer
    sshPanelDelegate = ChooseHostPanel()
    // The SSH panel's own navigation callback is ignored so that only the repository check drives
    // the buttons.
    sshPanelDelegate.init(mySshContext) { _, _ -> }
    panel = panel {
      row { }.bottomGap(BottomGap.SMALL)
      row(DockerGatewayBundle.message("DockerSetupGitRepositoryAndSSHPanel.field.git.repository")) {
        gitUrlField = textField().component
        gitUrlField.document.addDocumentListener(object : DocumentAdapter() {
          override fun textChanged(e: DocumentEvent) {
            myGitUrl = gitUrlField.text
          }
        })
        myGitUrlValidator.installOn(gitUrlField)
        gitUrlStatusLabel = label("").component
      }
      row(DockerGatewayBundle.message("DockerSetupGitRepositoryAndSSHPanel.field.git.branch")) {
        comboBox(myBranchesComboModel)
      }.visibleIf(myBranchesComboIsVisible)
      collapsibleGroup(DockerGatewayBundle.message("DockerSetupGitRepositoryAndSSHPanel.ssh.section.title")) {
        row {
          cell(sshPanelDelegate.getComponent(mySshContext))
        }
      }.apply {
        addExpandedListener(SshSectionExpandedListener(this, this@DockerSetupGitRepositoryAndSSHPanel))
      }
    }
    panel.border = BorderFactory.createEmptyBorder(20, 24, 5, 24)

    // Assigning the text fires the document listener above, so a prefilled URL is stored in
    // myGitUrl like a typed one.
    context.gitData?.let {
      if (!it.url.isBlank()) {
        gitUrlField.text = it.url
      }
    }
  }

  override fun onEnter(context: DockerDevcontainerDeployContext, isForward: Boolean) {
    // Forward stays disabled on a first visit until a branch lookup succeeds.
    canGoBackAndForthConsumer(true, myIsFinished)
    sshPanelDelegate.onEnter(mySshContext, isForward)
  }

  override fun forwardButtonText(): String {
    return DockerGatewayBundle.message("DockerSetupGitRepositoryAndSSHPanel.forward")
  }

  override fun backButtonText(): String {
    return DockerGatewayBundle.message("DockerSetupGitRepositoryAndSSHPanel.back")
  }

  override fun getComponent(context: DockerDevcontainerDeployContext): DialogPanel {
    return panel
  }

  override suspend fun onGoingToLeave(context: DockerDevcontainerDeployContext, isForward: Boolean): Boolean {
    if (!isForward) {
      return true
    }
    // nullize(true) maps blank strings to null so that the checks below reject them.
    val gitUrl = myGitUrl.nullize(true)
    val gitBranch = myBranchesComboModel.selected?.nullize(true)

    // Throws IllegalStateException when no branch is selected or the URL is blank.
    check(gitBranch != null)
    check(gitUrl != null)

    // Returning false keeps the user on this step when the expanded SSH section fails its own
    // validation.
    if (mySshGroupExpanded) {
      if (!sshPanelDelegate.onGoingToLeave(mySshContext, true)) {
        return false
      }
    }
    // Filled only once per context. Because of limit 2, "A=b=c" gives key A with value "b=c", a
    // line without "=" maps to an empty value, and a repeated key keeps its last value.
    if (context.hostEnvironments == null) {
      // Parse the host's `env` output (KEY=VALUE per line), falling back to the local environment
      context.hostEnvironments = mySshContext.hostAccessor?.getEnv()?.lineSequence()?.map { it.trim() }
        ?.map { it.split("=", limit = 2) }
        ?.associate { it.getOrElse(0){""} to it.getOrElse(1){""} } ?: System.getenv()
    }
    // A collapsed SSH section stores a null SSH config, replacing one set on an earlier pass.
    val sshConfig = mySshContext.config.takeIf { mySshGroupExpanded }
    // Without an existing config, a new one is built with empty first two fields.
    context.config = context.config?.copy(sshConfig = sshConfig)
                     ?: DockerDevcontainerDeployContext.Config("", "", sshConfig = sshConfig)
    context.gitData = DockerDevcontainerDeployContext.GitData(gitUrl, gitBranch)
    myIsFinished = true
    return true
  }


  override fun shouldSkip(context: DockerDevcontainerDeployContext, isForward: Boolean): Boolean = false


  /**
   * Hides the branch combo and disables forward until a later lookup succeeds.
   */
  private suspend fun setGitUrlFieldErrorStatus(message: String) {
    withUiAnyModalityContext {
      myBranchesComboIsVisible.set(false)
      gitUrlStatusLabel.icon = AllIcons.General.Error
      canGoBackAndForthConsumer(true, false)
      myGitUrlValidator.updateInfo(ValidationInfo(message, gitUrlField))
    }
  }
}

// Lists the branch names of the remote repository using `git ls-remote --heads`
private suspend fun getRemoteGitBranches(url: String): List<String> {
  val result = GitWithAuthService.getInstance().exec(arrayOf("ls-remote", "--heads", url), null)

  if(result.exitCode == 0) {
    val branchesOutput = result.stdOut
    // A repository with no heads is reported as a failure instead of an empty branch list.
    if (branchesOutput.isEmpty()) throw IllegalStateException("Can not find branches in the repository")

    // A line such as "<hash>\trefs/heads/main" keeps its last whitespace-separated token, and
    // removing the prefix yields "main".
    return branchesOutput
      .map { it.split("\\s".toRegex()).last() }
      .map { it.removePrefix("refs/heads/") }
  } else {
    // A nonzero exit uses the command's stderr lines, joined by newlines, as the error message.
    throw IllegalStateException(result.stdErr.joinToString("\n"))
  }
}

internal object DockerRemoteRepositoryUtil {
  /**
   * The panel's collector reads only isFailure, the exception message and the success value from
   * this Result.
   */
  suspend fun branches(url: String): Result<List<String>> = safeCatching { getRemoteGitBranches(url) }
}
