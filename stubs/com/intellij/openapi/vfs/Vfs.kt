// Stand-in for the host IDE platform: virtual files over the local file system.
package com.intellij.openapi.vfs

import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.isDirectory

class VirtualFile(path: Path) {
  private val myPath = path.toAbsolutePath().normalize()

  val path: String get() = myPath.toString()
  val name: String get() = myPath.fileName?.toString() ?: path
  val parent: VirtualFile? get() = myPath.parent?.let(::VirtualFile)
  val isDirectory get() = myPath.isDirectory()

  fun toNioPath(): Path = myPath
  fun exists() = myPath.exists()

  override fun equals(other: Any?) = other is VirtualFile && other.myPath == myPath
  override fun hashCode() = myPath.hashCode()
}

class LocalFileSystem {
  /**
   * Does nothing here; the platform's refresh syncs its cached file tree with disk.
   */
  fun refresh(asynchronous: Boolean) {}

  fun findFileByNioFile(file: Path) = file.takeIf { it.exists() }?.let(::VirtualFile)

  companion object {
    private val INSTANCE = LocalFileSystem()

    fun getInstance() = INSTANCE
  }
}
