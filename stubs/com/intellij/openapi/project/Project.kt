// Stand-in for the host IDE platform: projects and dumb-aware actions.
package com.intellij.openapi.project

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path
import java.util.function.Supplier
import javax.swing.Icon

/**
 * Projects carry only a base path and a name; the default project has no base path.
 */
interface Project {
  val basePath: String?
  val name: String
}

object ProjectManager {
  fun getInstance() = this

  val defaultProject: Project = object : Project {
    override val basePath: String? = null
    override val name = "Default"
  }
}

object ProjectUtil {
  fun guessProjectDir(project: Project): VirtualFile? = project.basePath?.let { LocalFileSystem.getInstance().findFileByNioFile(Path.of(it)) }
}

abstract class DumbAwareAction(text: Supplier<String>? = null, icon: Icon? = null) : AnAction(text, icon) {
  constructor(text: String) : this(Supplier { text })
}
