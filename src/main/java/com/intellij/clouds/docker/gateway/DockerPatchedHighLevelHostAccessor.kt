/*
 * Adapts a Gateway host accessor for a backend running in a Docker container. The wrapped accessor
 * answers every host query, file operation and process check, while launching the backend IDE goes
 * through a container command executor instead. Callers build it from an executor and an existing
 * accessor and use it wherever the interface is expected. The launch path turns the IDE path,
 * project path, optional link and a port read from the container's labels into one argument list.
 * It passes that list, with the lifetime, to the executor. Neither constructor reference changes
 * after construction and no other state is kept, so calls need no particular order.
 */
package com.intellij.clouds.docker.gateway

import com.intellij.clouds.docker.gateway.executor.DockerCommandExecutor
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.remoteDev.hostStatus.UnattendedHostStatus
import com.jetbrains.gateway.ssh.DeployTargetOS
import com.jetbrains.gateway.ssh.FileEntry
import com.jetbrains.gateway.ssh.FileSystemItem
import com.jetbrains.gateway.ssh.HighLevelHostAccessor
import com.jetbrains.gateway.ssh.InstalledIdeUIEx
import com.jetbrains.gateway.ssh.InstalledIdeWithProjects
import com.jetbrains.gateway.ssh.WorkerCheckResult
import com.jetbrains.gateway.ssh.deploy.HostFileAccessor
import com.jetbrains.gateway.ssh.deploy.ShellArgument
import com.jetbrains.gateway.ssh.deploy.ShellArgument.PlainText
import com.jetbrains.gateway.ssh.deploy.ShellFacade
import com.jetbrains.gateway.ssh.deploy.TransferProgressTracker
import com.jetbrains.gateway.ssh.util.RecentProjectsData
import com.jetbrains.rd.util.lifetime.Lifetime
import java.io.OutputStream
import java.net.InetAddress
import java.net.URI

/**
 * Wraps another HighLevelHostAccessor and forwards every interface member to it unchanged, with
 * the same arguments. The executor is used only by startHostIdeInBackgroundAndDetach. Any new
 * interface member must be forwarded here too, or the delegate's behaviour is lost for it.
 */
@Suppress("UnstableApiUsage")
internal class DockerPatchedHighLevelHostAccessor(private val executor: DockerCommandExecutor,
                                         private val delegate: HighLevelHostAccessor) : HighLevelHostAccessor {
  /**
   * Read from the delegate on every access rather than stored, so the wrapper always exposes
   * whatever the delegate currently returns.
   */
  override val fileAccessor: HostFileAccessor
    get() = delegate.fileAccessor

  /**
   * The caller owns the output stream; the wrapper neither opens nor closes it, and the reported
   * compression type is the delegate's own.
   */
  override suspend fun archiveAndDownloadDir(progress: ProgressIndicator, logsDir: ShellArgument.RemotePath, output: OutputStream): ShellFacade.CompressionType =
    delegate.archiveAndDownloadDir(progress, logsDir, output)

  /**
   * The return type is inferred from the delegate call, as in the other forwards without a
   * declared type, so it tracks whatever the interface declares.
   */
  override suspend fun backendShutdown(pathToIde: ShellArgument.RemotePath, pathToProject: ShellArgument.RemotePath) =
    delegate.backendShutdown(pathToIde, pathToProject)

  /**
   * The dependency check result is returned as is, so any failure the delegate reports reaches the
   * caller unchanged.
   */
  override suspend fun canDownload(): HighLevelHostAccessor.DependencyCheckResult = delegate.canDownload()

  override suspend fun canUnarchive(archivePath: ShellArgument.RemotePath): HighLevelHostAccessor.DependencyCheckResult = delegate.canUnarchive(archivePath)

  override suspend fun checkFileLockingSupport(): String? = delegate.checkFileLockingSupport()

  override suspend fun createPathOnRemote(path: ShellArgument.RemotePath, dirOrFile: FileSystemItem) = delegate.createPathOnRemote(path, dirOrFile)

  /**
   * The timeout and tracker are forwarded untouched; the wrapper applies no limit of its own, so a
   * zero or negative timeoutMs reaches the delegate as given.
   */
  override suspend fun downloadFile(progressIndicator: ProgressIndicator,
                                    downloadLink: URI,
                                    downloadLocation: ShellArgument.RemotePath,
                                    tracker: TransferProgressTracker,
                                    timeoutMs: Long) = delegate.downloadFile(progressIndicator, downloadLink, downloadLocation, tracker, timeoutMs)

  /**
   * Like downloadFile, the timeout is not adjusted here.
   */
  override suspend fun expandArchive(pathToArchive: ShellArgument.RemotePath, destinationDir: ShellArgument.RemotePath, timeoutMs: Long) = delegate.expandArchive(pathToArchive, destinationDir, timeoutMs)

  override suspend fun getAvailableMemory(): Long = delegate.getAvailableMemory()

  override suspend fun getAvailableSpace(resolvedPath: ShellArgument.RemotePath): Long = delegate.getAvailableSpace(resolvedPath)

  override suspend fun getBackendPid(pathToIde: ShellArgument.RemotePath, pathToProject: ShellArgument.RemotePath): Long = delegate.getBackendPid(pathToIde, pathToProject)

  override suspend fun getCPUCount(): Long = delegate.getCPUCount()

  override suspend fun getCachePath(): ShellArgument.RemotePath = delegate.getCachePath()

  override suspend fun getConfigPath(): ShellArgument.RemotePath = delegate.getConfigPath()

  override suspend fun getContentLength(downloadLink: URI): Long = delegate.getContentLength(downloadLink)

  override suspend fun getDefaultDistDir(): ShellArgument.RemotePath = delegate.getDefaultDistDir()

  override suspend fun getEnv(): String = delegate.getEnv()

  override suspend fun getHomeDir(): ShellArgument.RemotePath = delegate.getHomeDir()

  /**
   * The trace flag only reaches the delegate; the wrapper logs nothing itself.
   */
  override suspend fun getHostIdeStatus(pathToIde: ShellArgument.RemotePath, pathToProject: ShellArgument.RemotePath, trace: Boolean): UnattendedHostStatus = delegate.getHostIdeStatus(pathToIde, pathToProject, trace)

  override suspend fun getInstalledIDEs(useTty: Boolean): List<InstalledIdeUIEx> = delegate.getInstalledIDEs(useTty)

  override suspend fun getInstalledIDEsWithProjects(useTty: Boolean): List<InstalledIdeWithProjects> = delegate.getInstalledIDEsWithProjects(useTty)

  override suspend fun getJstackDump(remoteIdePath: ShellArgument.RemotePath, pathToProject: ShellArgument.RemotePath): String = delegate.getJstackDump(remoteIdePath, pathToProject)

  override suspend fun getLogsDir(productCode: String, remoteProjectPath: ShellArgument.RemotePath): ShellArgument.RemotePath = delegate.getLogsDir(productCode, remoteProjectPath)

  /**
   * Each entry here uses the same status type as getHostIdeStatus, since both come straight from
   * the delegate.
   */
  override suspend fun getOpenedProjects(useTty: Boolean): List<UnattendedHostStatus> = delegate.getOpenedProjects(useTty)

  override suspend fun getProductCode(remoteIdePath: ShellArgument.RemotePath): String = delegate.getProductCode(remoteIdePath)

  override suspend fun getRecentProjects(): List<UnattendedHostStatus> = delegate.getRecentProjects()

  override suspend fun getRecentProjectsData(useTty: Boolean): RecentProjectsData = delegate.getRecentProjectsData(useTty)

  override suspend fun getSha256(path: ShellArgument.RemotePath): String = delegate.getSha256(path)

  override suspend fun guessOs(): DeployTargetOS = delegate.guessOs()

  /**
   * The wrapper does not require invalidateCachesSupport to be called first; each of these two
   * calls goes straight to the delegate.
   */
  override suspend fun invalidateCaches(pathToIde: ShellArgument.RemotePath, projectPath: ShellArgument.RemotePath): String = delegate.invalidateCaches(pathToIde, projectPath)

  override suspend fun invalidateCachesSupport(pathToIde: ShellArgument.RemotePath): Boolean = delegate.invalidateCachesSupport(pathToIde)

  override suspend fun isBackendHostProcessAlive(remoteProjectPath: ShellArgument.RemotePath): Boolean = delegate.isBackendHostProcessAlive(remoteProjectPath)

  override suspend fun isBackendStatusProcessAlive(remoteProjectPath: ShellArgument.RemotePath): Boolean = delegate.isBackendStatusProcessAlive(remoteProjectPath)

  /**
   * The file-or-directory kind is passed on with the path, as in createPathOnRemote, so both calls
   * judge the same item type the same way.
   */
  override suspend fun isPathPresentOnRemote(path: ShellArgument.RemotePath, dirOrFile: FileSystemItem): Boolean = delegate.isPathPresentOnRemote(path, dirOrFile)

  override suspend fun isPidAlive(pid: Int): Boolean = delegate.isPidAlive(pid)

  override suspend fun killHostIde(pathToIde: ShellArgument.RemotePath, pathToProject: ShellArgument.RemotePath) = delegate.killHostIde(pathToIde, pathToProject)

  /**
   * Both path and the return value may be null, and both pass through as the delegate gives them.
   */
  override suspend fun listFilesAndDirsOnRemote(path: ShellArgument.RemotePath?, excludePattern: String?, maxDepth: Int, dirOrFile: FileSystemItem): List<FileEntry>? =
    delegate.listFilesAndDirsOnRemote(path, excludePattern, maxDepth, dirOrFile)

  /**
   * The only forwarded member that is not suspend. It builds a path value and runs nothing on the
   * host.
   */
  override fun makeRemotePath(vararg path: ShellArgument): ShellArgument.RemotePath = delegate.makeRemotePath(*path)

  /**
   * The file's lines come back exactly as the delegate splits them.
   */
  override suspend fun readFile(path: ShellArgument.RemotePath): List<String> = delegate.readFile(path)

  /**
   * A null result from the delegate is passed back as null rather than replaced.
   */
  override suspend fun realpath(path: ShellArgument.RemotePath): ShellArgument.RemotePath? = delegate.realpath(path)

  override suspend fun removeIde(idePath: ShellArgument.RemotePath, linkToIde: String?) = delegate.removeIde(idePath, linkToIde)

  /**
   * The recursive and force flags are forwarded as given, so their combined effect is wholly the
   * delegate's.
   */
  override suspend fun removePathOnRemote(path: ShellArgument.RemotePath, recursive: Boolean, force: Boolean) = delegate.removePathOnRemote(path, recursive, force)

  override suspend fun removeRecentProject(projectPath: ShellArgument.RemotePath, productCode: String) = delegate.removeRecentProject(projectPath, productCode)

  override suspend fun selfcheck(): WorkerCheckResult = delegate.selfcheck()

  override suspend fun symlink(from: ShellArgument.RemotePath, to: ShellArgument.RemotePath) = delegate.symlink(from, to)

  /**
   * The port-forwarding callback is handed over unchanged, so the delegate decides when and how
   * often it is invoked.
   */
  override suspend fun testPortForwarding(forwardPort: suspend (Lifetime, InetAddress, Int) -> Int?): Boolean = delegate.testPortForwarding(forwardPort)

  /**
   * Starts the backend through the container executor instead of the delegate. The port comes from
   * the container's IDEA_BACKEND_PORT label and is passed on as text without checking that it is
   * numeric. If the label is missing, error throws IllegalStateException while the argument list
   * is built, before any command runs. This is not an override, so callers need a reference typed
   * as this class to reach it.
   */
  suspend fun startHostIdeInBackgroundAndDetach(lifetime: Lifetime,
                        pathToIde: ShellArgument.RemotePath,
                        pathToProject: ShellArgument.RemotePath,
                        logsDir: ShellArgument.RemotePath,
                        linkToProject: ShellArgument.RemotePath?) {
    // listOfNotNull drops linkToProject when it is null, so with no link the list has seven
    // entries: the script under pathToIde's bin directory, run, the project path and four flags.
    // With a link it has eight. The second list holds only non-null text, because the port lookup
    // either yields a string or throws. For example, a label value of 5990 gives the last two
    // entries as -p and 5990.
    val args: List<ShellArgument> = listOfNotNull(
      pathToIde / "bin" / "remote-dev-server.sh",
      PlainText("run"),
      pathToProject,
      linkToProject
    ) + listOf(
      // Listen on all interfaces.
      PlainText("-l"),
      PlainText("0.0.0.0"),
      PlainText("-p"),
      PlainText(executor.container.containerLabels["IDEA_BACKEND_PORT"] ?: error("Backend port is not specified"))
    )
    // The list is spread into the vararg in the order built above, so the script comes first and
    // the port value last. The same lifetime the caller passed in is handed to the executor.
    executor.executeCommand(lifetime, * args.toTypedArray())
  }
}
