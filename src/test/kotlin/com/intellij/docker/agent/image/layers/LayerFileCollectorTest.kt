/*
 * Checks that DockerImageLayersAnalyzer, given a docker-save style tar stream, collects top-level
 * .json files as text and lists each layer.tar's entries, copying openable ones into the preview
 * folder. The tar helper builds both the outer archive and the nested layer archives in memory, so
 * one call can nest another.
 */
package com.intellij.docker.agent.image.layers

import com.intellij.docker.agent.image.layers.DockerImageLayersAnalyzer.FileInfo
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.nio.file.Path
import kotlin.io.path.readText

// name -> content; a name ending in "/" is a folder
private fun tar(vararg entries: Pair<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { out ->
  TarArchiveOutputStream(out).use { tar ->
    for ((name, content) in entries) {
      // The size goes into the entry header before writing; folder entries carry zero bytes.
      tar.putArchiveEntry(TarArchiveEntry(name).apply { size = content.size.toLong() })
      tar.write(content)
      tar.closeArchiveEntry()
    }
  }
}.toByteArray()

class LayerFileCollectorTest {
  @TempDir
  lateinit var myPreviews: Path

  @Test
  fun `an image archive as docker save writes it yields its json files and each layer's files, openable ones copied for preview`() {
    val config = "{\n  \"architecture\": \"amd64\",\n  \"rootfs\": {\"type\": \"layers\"}\n}\n"
    val image = tar(
      "l1/" to ByteArray(0), "l1/json" to "{}".toByteArray(),
      "l1/layer.tar" to tar("etc/" to ByteArray(0), "etc/motd" to "hello".toByteArray()),
      "l2/layer.tar" to tar("app/run.sh" to "echo hi".toByteArray(), "../../x.sh" to "rm".toByteArray()),
      "c0ffee.json" to config.toByteArray(), "manifest.json" to "[]".toByteArray(),
    )
    val contents = runBlocking { DockerImageLayersAnalyzer({ it.endsWith(".sh") }, lazyOf(myPreviews)).analyze(image.inputStream()) }
    // l1/json has no .json suffix and sits in a folder, so only the two top-level files count.
    assertEquals(setOf("c0ffee.json", "manifest.json"), contents.jsonFiles.keys)
    assertEquals(Json.parseToJsonElement(config), Json.parseToJsonElement(contents.jsonFiles.getValue("c0ffee.json")))
    // A preview lands under the folder at the layer path, then the file path.
    val preview = myPreviews.resolve("l2/layer.tar/app/run.sh")
    // Sizes are byte counts: "hello" 5, "echo hi" 7, "rm" 2. ../../x.sh matches the predicate yet
    // gets no preview, so a name climbing out of the preview folder is not copied.
    assertEquals(mapOf(
      "l1/layer.tar" to listOf(FileInfo("etc/", 0, true, null), FileInfo("etc/motd", 5, false, null)),
      "l2/layer.tar" to listOf(FileInfo("app/run.sh", 7, false, preview), FileInfo("../../x.sh", 2, false, null)),
    ), contents.layer2Files)
    assertEquals("echo hi", preview.readText())
  }
}
