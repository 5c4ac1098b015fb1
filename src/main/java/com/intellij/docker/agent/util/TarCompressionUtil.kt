package com.intellij.docker.agent.util

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import java.io.InputStream

// inputStream reads the current entry's content, valid only until the next entry is emitted.
data class TarEntryWrapper(val inputStream: InputStream, val entry: TarArchiveEntry)

object TarCompressionUtil {
  // The given stream is neither buffered nor closed here, so a tar nested in another tar's entry can be read in place.
  fun getTarEntries(input: InputStream): Flow<TarEntryWrapper> = flow {
    val tar = TarArchiveInputStream(input)
    while (true) {
      val entry = withContext(Dispatchers.IO) { tar.nextEntry } ?: break
      emit(TarEntryWrapper(tar, entry))
    }
  }
}
