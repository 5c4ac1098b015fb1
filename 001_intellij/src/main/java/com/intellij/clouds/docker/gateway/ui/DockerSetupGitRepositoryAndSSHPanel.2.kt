package com.intellij.clouds.docker.gateway.ui

import com.intellij.clouds.docker.gateway.git.GitWithAuthService

// Lists the branch names of the remote repository using `git ls-remote --heads`
private suspend fun getRemoteGitBranches(url: String): List<String> {
  val process = GitWithAuthService.getInstance().exec(arrayOf("ls-remote", "--heads", url), null)

  if(process.exitCode == 0) {
    val branchesOutput = process.stdOut
    // No heads is reported as an error, never an empty list.
    if (branchesOutput.isEmpty()) throw IllegalStateException("Can not find branches in the repository")

    // Each output line is "<hash> refs/heads/<name>", so "abc123\trefs/heads/main" becomes "main".
    return branchesOutput
      .map { it.split("\\s".toRegex()).last() }
      .map { it.removePrefix("refs/heads/") }
  } else {
    throw IllegalStateException(process.stdErr.joinToString("\n"))
  }
}
