// Stand-in for the host IDE platform: VCS mappings after `git init` (repositories are found on disk, nothing to map).
package git4idea.actions

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object GitInit {
  fun refreshAndConfigureVcsMappings(project: Project, root: VirtualFile, path: String) {}
}
