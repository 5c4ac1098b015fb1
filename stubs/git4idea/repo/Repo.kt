// Stand-in for the host IDE platform: git repositories, found by their .git folder; remotes from `git remote`.
package git4idea.repo

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import git4idea.commands.runGit
import kotlin.io.path.exists

class GitRemote(val name: String)

class GitRepository internal constructor(val root: VirtualFile) {
  var remotes: Collection<GitRemote> = emptyList()
    private set

  init {
    update()
  }

  fun update() {
    remotes = runGit(root.toNioPath(), "remote").output.map(::GitRemote)
  }
}

object GitRepositoryManager {
  fun getInstance(project: Project) = this

  fun getRepositoryForFile(file: VirtualFile): GitRepository? =
    generateSequence(file) { it.parent }.find { it.toNioPath().resolve(".git").exists() }?.let(::GitRepository)
}
