// Stand-in for the host IDE platform: git commands, run with the `git` binary in the repository's folder.
package git4idea.commands

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import git4idea.repo.GitRemote
import git4idea.repo.GitRepository
import java.nio.file.Path
import java.util.concurrent.CompletableFuture

class GitCommandResult(val exitCode: Int, val output: List<String>, val errorOutput: List<String>) {
  val errorOutputAsJoinedString get() = errorOutput.joinToString("\n")

  fun success() = exitCode == 0
}

internal fun runGit(dir: Path, vararg args: String): GitCommandResult {
  val process = ProcessBuilder("git", *args).directory(dir.toFile()).apply { environment()["GIT_TERMINAL_PROMPT"] = "0" }.start()
  process.outputStream.close()
  val stderr = CompletableFuture.supplyAsync { process.errorReader().readLines() }
  val stdout = process.inputReader().readLines()
  return GitCommandResult(process.waitFor(), stdout, stderr.get())
}

object Git {
  fun getInstance() = this

  fun init(project: Project, root: VirtualFile) = runGit(root.toNioPath(), "init")

  fun addRemote(repository: GitRepository, name: String, url: String) = runGit(repository.root.toNioPath(), "remote", "add", name, url)

  fun setRemoteUrl(repository: GitRepository, name: String, url: String) = runGit(repository.root.toNioPath(), "remote", "set-url", name, url)

  /**
   * Ignores params, unlike the platform's fetch, which passes them to git.
   */
  fun fetch(repository: GitRepository, remote: GitRemote, params: List<String>) = runGit(repository.root.toNioPath(), "fetch", remote.name)

  /**
   * Ignores newBranch, force and detach, always forcing; the platform maps them to git flags.
   */
  fun checkout(repository: GitRepository, reference: String, newBranch: String?, force: Boolean, detach: Boolean) =
    runGit(repository.root.toNioPath(), "checkout", "-f", reference)
}
