/*
 * Sorts each top-level tar entry of an image archive by kind, and ignores directories and any
 * other files. JSON entries are read as text into jsonFiles, keyed by entry name. Nested layer
 * tars are streamed through TarCompressionUtil.getTarEntries into a LayerEntryCollector, and the
 * resulting FileInfo list goes into layer2Files. Both maps belong to the caller and are filled in
 * place.
 */
package com.intellij.docker.agent.image.layers

import com.intellij.docker.agent.image.layers.DockerImageLayersAnalyzer.FileInfo
import com.intellij.docker.agent.util.TarCompressionUtil
import com.intellij.docker.agent.util.TarEntryWrapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.cancellable
import kotlinx.coroutines.withContext
import java.io.BufferedReader
import java.io.InputStreamReader
import java.nio.file.Path
import java.util.ArrayList
import java.util.stream.Collectors

internal class LayerFileCollector internal constructor(
  private val layer2Files: MutableMap<String, List<FileInfo>>,
  private val jsonFiles: MutableMap<String, String>,
  private val isFileOpenable: (String) -> Boolean,
  private val tempFilesForPreviewRoot: Lazy<Path>,
) : FlowCollector<TarEntryWrapper> {

  override suspend fun emit(value: TarEntryWrapper) {
    val (inputStream, entry) = value
    if (!entry.isDirectory && entry.name.endsWith(".json")) {
      withContext(Dispatchers.IO) {
        // The read blocks, so it runs on the IO dispatcher; joining lines without a separator
        // stores the JSON text with its line breaks removed.
        jsonFiles[entry.name] = BufferedReader(InputStreamReader(inputStream)).lines().collect(Collectors.joining())
      }
    } else if (!entry.isDirectory && isTarFile(entry)) {
      val entries = ArrayList<FileInfo>()
      // The nested tar is read from the same stream, and cancellable makes the collection stop
      // promptly when the coroutine is cancelled.
      TarCompressionUtil.getTarEntries(inputStream)
        .cancellable()
        .collect(LayerEntryCollector(isFileOpenable, entries, entry, tempFilesForPreviewRoot))
      // The layer is recorded only after all its nested entries have been collected.
      layer2Files[entry.name] = entries
    }
  }
}
