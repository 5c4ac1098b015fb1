// Stand-in for the host IDE platform: the gateway's host accessor (members the stand-in never reaches throw).
package com.jetbrains.gateway.ssh

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.remoteDev.hostStatus.UnattendedHostStatus
import com.jetbrains.gateway.ssh.deploy.HostCommandExecutor
import com.jetbrains.gateway.ssh.deploy.HostFileAccessor
import com.jetbrains.gateway.ssh.deploy.ShellArgument
import com.jetbrains.gateway.ssh.deploy.ShellArgument.RemotePath
import com.jetbrains.gateway.ssh.deploy.ShellFacade
import com.jetbrains.gateway.ssh.deploy.TransferProgressTracker
import com.jetbrains.gateway.ssh.util.RecentProjectsData
import com.jetbrains.rd.util.lifetime.Lifetime
import java.io.OutputStream
import java.net.InetAddress
import java.net.URI

class DeployTargetOS
class FileEntry
class FileSystemItem
class InstalledIdeUIEx(val pathToIde: String)
class InstalledIdeWithProjects
class WorkerCheckResult

private fun no(): Nothing = throw UnsupportedOperationException()

interface HighLevelHostAccessor {
  class DependencyCheckResult

  // Every property and function here throws UnsupportedOperationException unless a class overrides
  // it, whereas the platform's accessor carries each request out on the remote host.
  val fileAccessor: HostFileAccessor get() = no()
  fun makeRemotePath(vararg path: ShellArgument): RemotePath = no()
  suspend fun archiveAndDownloadDir(progress: ProgressIndicator, logsDir: RemotePath, output: OutputStream): ShellFacade.CompressionType = no()
  suspend fun backendShutdown(pathToIde: RemotePath, pathToProject: RemotePath): Unit = no()
  suspend fun canDownload(): DependencyCheckResult = no()
  suspend fun canUnarchive(archivePath: RemotePath): DependencyCheckResult = no()
  suspend fun checkFileLockingSupport(): String? = no()
  suspend fun createPathOnRemote(path: RemotePath, dirOrFile: FileSystemItem): Unit = no()
  suspend fun downloadFile(progressIndicator: ProgressIndicator, downloadLink: URI, downloadLocation: RemotePath, tracker: TransferProgressTracker, timeoutMs: Long): Unit = no()
  suspend fun expandArchive(pathToArchive: RemotePath, destinationDir: RemotePath, timeoutMs: Long): Unit = no()
  suspend fun getAvailableMemory(): Long = no()
  suspend fun getAvailableSpace(resolvedPath: RemotePath): Long = no()
  suspend fun getBackendPid(pathToIde: RemotePath, pathToProject: RemotePath): Long = no()
  suspend fun getCPUCount(): Long = no()
  suspend fun getCachePath(): RemotePath = no()
  suspend fun getConfigPath(): RemotePath = no()
  suspend fun getContentLength(downloadLink: URI): Long = no()
  suspend fun getDefaultDistDir(): RemotePath = no()
  suspend fun getEnv(): String = no()
  suspend fun getHomeDir(): RemotePath = no()
  suspend fun getHostIdeStatus(pathToIde: RemotePath, pathToProject: RemotePath, trace: Boolean): UnattendedHostStatus = no()
  suspend fun getInstalledIDEs(useTty: Boolean): List<InstalledIdeUIEx> = no()
  suspend fun getInstalledIDEsWithProjects(useTty: Boolean): List<InstalledIdeWithProjects> = no()
  suspend fun getJstackDump(remoteIdePath: RemotePath, pathToProject: RemotePath): String = no()
  suspend fun getLogsDir(productCode: String, remoteProjectPath: RemotePath): RemotePath = no()
  suspend fun getOpenedProjects(useTty: Boolean): List<UnattendedHostStatus> = no()
  suspend fun getProductCode(remoteIdePath: RemotePath): String = no()
  suspend fun getRecentProjects(): List<UnattendedHostStatus> = no()
  suspend fun getRecentProjectsData(useTty: Boolean): RecentProjectsData = no()
  suspend fun getSha256(path: RemotePath): String = no()
  suspend fun guessOs(): DeployTargetOS = no()
  suspend fun invalidateCaches(pathToIde: RemotePath, projectPath: RemotePath): String = no()
  suspend fun invalidateCachesSupport(pathToIde: RemotePath): Boolean = no()
  suspend fun isBackendHostProcessAlive(remoteProjectPath: RemotePath): Boolean = no()
  suspend fun isBackendStatusProcessAlive(remoteProjectPath: RemotePath): Boolean = no()
  suspend fun isPathPresentOnRemote(path: RemotePath, dirOrFile: FileSystemItem): Boolean = no()
  suspend fun isPidAlive(pid: Int): Boolean = no()
  suspend fun killHostIde(pathToIde: RemotePath, pathToProject: RemotePath): Unit = no()
  suspend fun listFilesAndDirsOnRemote(path: RemotePath?, excludePattern: String?, maxDepth: Int, dirOrFile: FileSystemItem): List<FileEntry>? = no()
  suspend fun readFile(path: RemotePath): List<String> = no()
  suspend fun realpath(path: RemotePath): RemotePath? = no()
  suspend fun removeIde(idePath: RemotePath, linkToIde: String?): Unit = no()
  suspend fun removePathOnRemote(path: RemotePath, recursive: Boolean, force: Boolean): Unit = no()
  suspend fun removeRecentProject(projectPath: RemotePath, productCode: String): Unit = no()
  suspend fun selfcheck(): WorkerCheckResult = no()
  suspend fun symlink(from: RemotePath, to: RemotePath): Unit = no()
  suspend fun testPortForwarding(forwardPort: suspend (Lifetime, InetAddress, Int) -> Int?): Boolean = no()
}

// What DeployFlowUtil hands back over the host's executor: no worker deployed, no IDE installed.
class CommandHostAccessor(executor: HostCommandExecutor) : HighLevelHostAccessor {
  override val fileAccessor: HostFileAccessor = executor.fileAccessor
  /**
   * Always an empty list, while the platform's accessor lists the IDEs installed on the host.
   */
  override suspend fun getInstalledIDEs(useTty: Boolean) = emptyList<InstalledIdeUIEx>()
}
