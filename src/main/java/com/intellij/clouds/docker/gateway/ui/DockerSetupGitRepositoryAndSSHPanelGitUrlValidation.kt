/*
 * Shows an error message on the Git URL field's validator from any coroutine, switching to the EDT
 * before touching the Swing UI.
 */
package com.intellij.clouds.docker.gateway.ui

import com.intellij.openapi.application.EDT
import com.intellij.openapi.ui.ValidationInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DockerSetupGitRepositoryAndSSHPanel.setGitUrlFieldErrorStatus(message: String) {
  withContext(Dispatchers.EDT) {
    myGitUrlValidator.updateInfo(ValidationInfo(message, gitUrlField))
  }
}
