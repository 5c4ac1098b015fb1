/*
 * Records each entry of one layer tar as a FileInfo. A regular file that the isFileOpenable
 * predicate accepts is also copied out of the entry stream into a preview file under that layer's
 * folder in the temporary root. emit copies from the stream handed in with the entry, so it must
 * run while that stream is still on the entry.
 */
package com.intellij.docker.agent.image.layers

import com.intellij.docker.agent.image.layers.DockerImageLayersAnalyzer.FileInfo
import com.intellij.docker.agent.util.TarEntryWrapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * A layer archive is recognised by its name suffix alone.
 */
internal fun isTarFile(entry: TarArchiveEntry): Boolean = entry.name.endsWith(".tar")

internal class LayerEntryCollector(
  private val isFileOpenable: (String) -> Boolean,
  private val entries: MutableList<FileInfo>,
  private val layerEntry: TarArchiveEntry,
  private val tempFilesForPreviewRoot: Lazy<Path>,
) : FlowCollector<TarEntryWrapper> {

  override suspend fun emit(value: TarEntryWrapper) {
    val (inputStream, entry) = value
    var preview: Path? = null
    if (entry.isFile && isFileOpenable(entry.name)) {
      // Reading value here evaluates the Lazy root only once some entry passes the file and
      // isFileOpenable checks.
      val layerRoot = tempFilesForPreviewRoot.value.resolve(layerEntry.name).normalize()
      val target = layerRoot.resolve(entry.name).normalize()
      // Names escaping the layer folder ("../") get no preview copy.
      if (target.startsWith(layerRoot) && target != layerRoot) {
        withContext(Dispatchers.IO) {
          Files.createDirectories(target.parent)
          Files.copy(inputStream, target, StandardCopyOption.REPLACE_EXISTING)
        }
        preview = target
      }
    }
    // Every entry is added, including directories and files that were not copied; previewFile
    // stays null when no copy was made.
    entries.add(FileInfo(entry.name, entry.size, entry.isDirectory, preview))
  }
}
