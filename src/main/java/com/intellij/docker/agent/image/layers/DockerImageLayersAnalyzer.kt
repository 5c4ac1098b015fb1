package com.intellij.docker.agent.image.layers

import com.intellij.docker.agent.util.TarCompressionUtil
import kotlinx.coroutines.flow.cancellable
import java.io.InputStream
import java.nio.file.Path

// Lists the files of each layer of an image archive as `docker save` writes it; files that isFileOpenable accepts
// are also copied under tempFilesForPreviewRoot/<layer tar name>/ for preview.
class DockerImageLayersAnalyzer(
  private val isFileOpenable: (String) -> Boolean,
  private val tempFilesForPreviewRoot: Lazy<Path>,
) {
  data class FileInfo(val path: String, val size: Long, val isDirectory: Boolean, val previewFile: Path?)

  // layer tar entry name -> its files; json entry name -> its text
  class ImageContents(val layer2Files: Map<String, List<FileInfo>>, val jsonFiles: Map<String, String>)

  suspend fun analyze(imageArchive: InputStream): ImageContents {
    val layer2Files = LinkedHashMap<String, List<FileInfo>>()
    val jsonFiles = LinkedHashMap<String, String>()
    TarCompressionUtil.getTarEntries(imageArchive)
      .cancellable()
      .collect(LayerFileCollector(layer2Files, jsonFiles, isFileOpenable, tempFilesForPreviewRoot))
    return ImageContents(layer2Files, jsonFiles)
  }
}
