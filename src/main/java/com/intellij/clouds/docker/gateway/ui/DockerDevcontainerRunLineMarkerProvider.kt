/*
 * Supports the devcontainer line markers in three ways. It builds an action that, in a background
 * task, saves all documents, reads the marked element's text and its directories, and hands them
 * to a caller-supplied suspend dialog. It decides whether to warn about slower mounted sources and
 * shows that warning, storing a "do not ask" choice in application properties that the check later
 * reads. It also reads the git origin URL of a directory.
 */
package com.intellij.clouds.docker.gateway.ui

import com.intellij.CommonBundle
import com.intellij.clouds.docker.gateway.DockerGatewayBundle
import com.intellij.clouds.docker.gateway.executor.CliExecutor
import com.intellij.clouds.docker.gateway.utils.tryFindExePath
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.processTools.getResultStdout
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.progress.runBackgroundableTask
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DoNotAskOption
import com.intellij.openapi.ui.MessageDialogBuilder
import com.intellij.openapi.util.SystemInfo
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import java.io.File
import java.nio.charset.StandardCharsets

/**
 * A lazily created logger tagged with the contributor class, shared by code in this package.
 */
internal val logger by lazy { logger<DockerDevcontainersRunLineMarkerContributor>() }

internal fun createDevcontainerAction(
    name: String,
    psiElement: PsiElement,
    workDir: PsiDirectory,
    showDevcontainerCreationDialog: suspend (
        project: Project,
        content: String,
        hostProjectDir: File,
        hostDevcontainerDir: File,
    ) -> Unit,
): DumbAwareAction = object : DumbAwareAction(name) {
    override fun actionPerformed(e: AnActionEvent) {
        // Without a project the action does nothing.
        val project = e.project ?: return

        // save all documents before creating devcontainer
        // this is needed to ensure that all changes in the project are saved
        runBackgroundableTask(
            DockerGatewayBundle.message("DockerGateway.progress.title.creating.devcontainer"),
            project,
        ) {
            // Lets the suspend calls below run inside the background task and stop when the task
            // is cancelled.
            runBlockingCancellable {
                // Saving comes first so the files on disk under the directories passed on match
                // the editor contents.
                writeAction {
                    FileDocumentManager.getInstance().saveAllDocuments()
                }
                val (content, devcontainerDir, projectDir) = readAction {
                    // workDir is the devcontainer directory itself, and its parent is taken as the
                    // project directory, so /repo/.devcontainer yields /repo; with no parent,
                    // error throws and the dialog is never shown.
                    val devcontainerDir = workDir.virtualFile
                    val projectDir = devcontainerDir.parent?.toNioPath()?.toFile()
                        ?: error("Cannot find project dir")

                    Triple(
                        psiElement.text,
                        devcontainerDir.toNioPath().toFile(),
                        projectDir
                    )
                }

                // Show devcontainer creation dialog
                showDevcontainerCreationDialog(
                    project,
                    content,
                    projectDir,
                    devcontainerDir,
                )
            }
        }
    }
}

private const val DO_NOT_INFORM_USER_ABOUT_PERFORMANCE_DEGRADATION_KEY = "Do.Not.Show.Devcontainers.Mount.Sources.Warning"

internal fun shouldInformUserAboutPerformanceDegradation(): Boolean {
    // With this advanced setting off, the warning is never shown.
    if (!AdvancedSettings.getBoolean("dev.containers.in.gateway")) return false
    // The warning applies only on Windows or macOS, and only until the user has ticked "do not
    // ask".
    return (SystemInfo.isWindows || SystemInfo.isMac) &&
           !PropertiesComponent.getInstance().getBoolean(DO_NOT_INFORM_USER_ABOUT_PERFORMANCE_DEGRADATION_KEY)
}

internal fun informUserAboutPerformanceDegradation(): Boolean {
    val doNotAsk = object : DoNotAskOption.Adapter() {
        override fun rememberChoice(isSelected: Boolean, exitCode: Int) {
            // Storing the checkbox state under the shared key makes
            // shouldInformUserAboutPerformanceDegradation return false once it is ticked.
            PropertiesComponent.getInstance().setValue(DO_NOT_INFORM_USER_ABOUT_PERFORMANCE_DEGRADATION_KEY, isSelected)
        }
    }
    // Returns true when the user presses the yes button and false on cancel.
    return MessageDialogBuilder
        .yesNo(
            title = DockerGatewayBundle.message("DockerGatewayConnector.action.text"),
            message = DockerGatewayBundle.message("DockerDevcontainersRunLineMarkerContributor.performance.degradation.warning"),
        )
        .asWarning()
        .doNotAsk(doNotAsk)
        .yesText(DockerGatewayBundle.message("DockerDevcontainersRunLineMarkerContributor.performance.degradation.ok"))
        .noText(CommonBundle.getCancelButtonText())
        .guessWindowAndAsk()
}

internal suspend fun getGitRemoteUrl(workDir: File): Result<String> {
    // Runs "git remote get-url origin" in workDir and collects its standard output as a Result.
    val run = GeneralCommandLine(tryFindExePath("git", false, ::CliExecutor), "remote", "get-url", "origin")
        .withWorkDirectory(workDir)
        .createProcess()
        .getResultStdout()

    // Decodes the bytes as UTF-8 without trimming, so the trailing newline from git stays in the
    // string.
    return run.map { String(it, StandardCharsets.UTF_8) }
}
