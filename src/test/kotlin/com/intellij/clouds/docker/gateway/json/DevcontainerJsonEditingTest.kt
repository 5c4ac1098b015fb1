/*
 * Tests the editor support for devcontainer.json. It covers completion of feature references,
 * option names and option values, and feature reference parsing with local feature discovery. It
 * also covers copying IDE settings into customizations.jetbrains.settings, and the gutter marker
 * with its actions. Completion runs the contributor the way the host does and replays a pick
 * through the insert handler. assertValid checks both the exact edited text and that the text
 * still parses as JSON with comments and trailing commas.
 */
package com.intellij.clouds.docker.gateway.json

import com.intellij.clouds.docker.gateway.DockerGatewayBundle
import com.intellij.clouds.docker.gateway.ideSettings.addSettingsFromIDE
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.InsertionContext
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.docker.agent.devcontainers.feautures.CommunityFeatureCollections
import com.intellij.docker.agent.devcontainers.feautures.DevcontainerFeature.FeatureRef
import com.intellij.docker.agent.devcontainers.feautures.getFeatureReferences
import com.intellij.execution.lineMarker.RunLineMarkerContributor
import com.intellij.json.psi.JsonFile
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.application.pluginXmlTags
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText

/**
 * Sets or clears a system property and returns its previous value, which is null when it was
 * unset.
 */
private fun set(k: String, v: String?): String? = if (v == null) System.clearProperty(k) else System.setProperty(k, v)

internal fun <T> withProperties(vararg properties: Pair<String, String?>, block: () -> T): T {
  // The old values are written back in finally, so a property that was unset is cleared again.
  val old = properties.map { (k, v) -> k to set(k, v) }
  try { return block() } finally { old.forEach { (k, v) -> set(k, v) } }
}

@OptIn(ExperimentalSerializationApi::class)
private val JSONC = Json { allowComments = true; allowTrailingComma = true }

/**
 * A project without a base path, also used by SplitJobsTest.
 */
internal val PROJECT = object : Project {
  override val basePath: String? = null
  override val name = "p"
}

// The text with the caret where expected, and valid JSONC
private fun assertValid(expected: String, actual: String) {
  assertEquals(expected, actual)
  // The caret marker is removed before parsing; a parse error throws and fails the test.
  JSONC.parseToJsonElement(actual.replace("<caret>", ""))
}

/**
 * Common prefix of the community feature references used below.
 */
private const val F = "ghcr.io/devcontainers/features/"

class DevcontainerJsonEditingTest {
  @TempDir
  lateinit var myDir: Path

  // The host's completion: the dummy identifier at the caret in a parsed copy of the file; pick inserts an item and runs its handler.
  private inner class Completion(text: String) {
    /**
     * Offset of the marker in the text. The editor text has the marker removed, so offsets in both
     * texts agree.
     */
    private val myOffset = text.indexOf("<caret>")
    private val myEditor = Editor(Document(text.replace("<caret>", "")))
    /**
     * The file sits at .devcontainer/devcontainer.json under the temp dir, so local features next
     * to it can be found.
     */
    private val myFile = JsonFile(PROJECT, VirtualFile(myDir.resolve(".devcontainer/devcontainer.json")), myEditor.document.text)
    /**
     * The element is taken from a copy with the dummy identifier at the caret, so even an empty
     * position yields an element to complete.
     */
    private val myPosition = JsonFile(PROJECT, null, myEditor.document.text.replaceRange(myOffset, myOffset, "IntellijIdeaRulezzz ")).findElementAt(myOffset)!!
    /**
     * The typed prefix is the element's text up to the caret, minus a leading quote. For
     * "v<caret>", the token starts at the quote, the offset difference is 2, and "\"v" trims to v.
     */
    private val myPrefix = myPosition.text.take(myOffset - myPosition.textOffset).trimStart('"')
    val result = CompletionResultSet(myPrefix).also {
      DevcontainerJsonCompletionContributor().fillCompletionVariants(CompletionParameters(myPosition, myFile, myEditor, myOffset), it)
    }
    /**
     * Lookup strings in the order the contributor added them.
     */
    val items get() = result.elements.map { it.lookupString }

    fun pick(item: String): String {
      // Replaces the typed prefix with the item and puts the caret after it. Then it runs the
      // item's insert handler and returns the text with <caret> where the handler left the caret.
      val start = myOffset - myPrefix.length
      myEditor.document.replaceString(start, myOffset, item)
      myEditor.caretModel.moveToOffset(start + item.length)
      result.elements.single { it.lookupString == item }.handleInsert(InsertionContext(myEditor, myFile, start, start + item.length))
      return myEditor.document.text.replaceRange(myEditor.caretModel.offset, myEditor.caretModel.offset, "<caret>")
    }
  }

  @Test
  fun `feature references under features, less those present, become a key with the caret in its object`() {
    // A local feature folder inside .devcontainer, expected to be offered as ./mine.
    myDir.resolve(".devcontainer/mine").createDirectories().resolve("devcontainer-feature.json").writeText("{}")
    val completion = Completion("""{"features": {"${F}git:2": {}, <caret>}}""")
    // The result set is stopped, so no other contributor adds items after this one.
    assertTrue(completion.result.isStopped && "${F}node:1" in completion.items && "./mine" in completion.items)
    // git is already present with tag 2, so no tag of git is offered again.
    assertTrue(completion.items.none { it.startsWith("${F}git:") })
    // The handler adds the colon, an object with the caret inside and a trailing comma, which the
    // JSONC parser accepts.
    assertValid("""{"features": {"${F}git:2": {}, "./mine" : {<caret>},}}""", completion.pick("./mine"))
  }

  @Test
  fun `option names, less those present, with types, a chosen name awaits its value, whose proposals complete it`() {
    val names = Completion("""{"features": {"${F}git:1": {"ppa": true, <caret>}}}""")
    // ppa is already set, so only version is left, shown with its type.
    assertEquals(mapOf("version" to "string"), names.result.elements.associate { it.lookupString to (it as LookupElementBuilder).typeText })
    // Picking a name adds the colon and leaves the caret where the value goes; that text becomes
    // the next completion's input.
    val value = Completion(names.pick("version").also { assertEquals("""{"features": {"${F}git:1": {"ppa": true, "version": <caret>}}}""", it) })
    // The proposals keep their declared order.
    assertEquals(listOf("latest", "system", "os-provided"), value.items)
    assertValid("""{"features": {"${F}git:1": {"ppa": true, "version": "latest"<caret>}}}""", value.pick("latest"))
  }

  @Test
  fun `true and false for a boolean option, the proposals inside a string option's quotes`() {
    val bool = Completion("""{"features": {"${F}git:1": {"ppa": <caret>}}}""")
    // A boolean option offers only true and false, and the result is stopped there too.
    assertTrue(bool.result.isStopped)
    assertEquals(listOf("true", "false"), bool.items)
    val string = Completion("""{"features": {"${F}common-utils:2": {"username": "v<caret>"}}}""")
    assertEquals(listOf("devcontainer", "vscode"), string.items)
    // Inside quotes, the picked proposal replaces the typed v, and the caret stays before the
    // closing quote.
    assertValid("""{"features": {"${F}common-utils:2": {"username": "vscode<caret>"}}}""", string.pick("vscode"))
  }

  @Test
  fun `feature references in registry, port, tag, digest and local forms, malformed ones rejected, local features found`() {
    // dependencyId drops the tag, while toString keeps the whole reference.
    assertEquals("${F}git" to "${F}git:1", FeatureRef("${F}git:1").let { it.dependencyId to it.toString() })
    // The colon of a port stays in the id; only the final :2 is taken as the tag.
    assertEquals("localhost:5000/a/b", FeatureRef("localhost:5000/a/b:2").dependencyId)
    assertEquals("ghcr.io/a/b/c", FeatureRef("ghcr.io/a/b/c@sha256:0af3").dependencyId)
    // Each of these fails REFERENCE: too few path parts, a tag on a two-part path, a parent path,
    // or a space.
    for (bad in listOf("git", "ghcr.io/git", "x/y:1", "../up", "a/b/c d")) assertThrows<IllegalStateException>(bad) { FeatureRef(bad) }
    assertNotNull(CommunityFeatureCollections.getInstance().getConfig("${F}git:2"))
    // Folders a and b/c hold a feature file and are found. The root folder's own file and d's file
    // with another name are not.
    for (dir in listOf("a", "b/c", ".")) myDir.resolve(dir).createDirectories().resolve("devcontainer-feature.json").writeText("{}")
    myDir.resolve("d").createDirectories().resolve("other.json").writeText("{}")
    // Only local references are compared, because the result can also hold others.
    assertEquals(listOf("./a", "./b/c"), runBlocking { getFeatureReferences(myDir) }.map { "$it" }.filter { it.startsWith("./") })
  }
  @Test
  fun `IDE settings go into the deepest existing of customizations, jetbrains, settings, skipping keys present, not into a non-object`() {
    // IDE options with components G and E. G's tabs option has no value.
    myDir.resolve("options").createDirectories().resolve("a.xml").writeText("""<application><component name="G"><option name="exit" value="false"/>
      |<option name="title" value="a &quot;b&quot;"/><option name="tabs"/></component><component name="E"><option name="size" value="13"/></component></application>""".trimMargin())
    // Each text maps to a piece that must survive the edit. Together the cases cover every depth
    // at which customizations, jetbrains and settings may already exist.
    val cases = mapOf(
      """{"name": "x"}""" to "name",
      """{ /* c */ "customizations": {"vscode": {}}}""" to "vscode",
      """{"customizations": {"jetbrains": {"backend": "IU"}}}""" to "backend",
      """{"customizations": {"jetbrains": {"settings": {"E.size": 20}}}}""" to "\"E.size\": 20",
    )
    withProperties("idea.config.path" to "$myDir") {
      for ((text, kept) in cases) {
        val document = Document(text)
        addSettingsFromIDE(PsiDocumentManager.getInstance(PROJECT).getPsiFile(document) as JsonFile, Editor(document))
        val settings = JSONC.parseToJsonElement(document.text).jsonObject["customizations"]!!.jsonObject["jetbrains"]!!.jsonObject["settings"]
        // G.tabs has no value and is not added, so the settings hold exactly three keys.
        assertEquals(setOf("E.size", "G.exit", "G.title"), settings!!.jsonObject.keys, document.text)
        // E.size appears exactly once. In the last case, the kept text shows the existing 20 was
        // not replaced by the IDE's 13.
        assertTrue(kept in document.text && document.text.split("\"E.size\"").size == 2, document.text)
      }
      // When settings is not an object, the document is left untouched.
      val notAnObject = """{"customizations": {"jetbrains": {"settings": "x"}}}"""
      val document = Document(notAnObject)
      addSettingsFromIDE(PsiDocumentManager.getInstance(PROJECT).getPsiFile(document) as JsonFile, Editor(document))
      assertEquals(notAnObject, document.text)
    }
  }

  @Test
  fun `gutter marker only on devcontainer json inside devcontainer folder, with its actions`() {
    // The contributor is built by reflection from its plugin.xml registration.
    val contributor = Class.forName(pluginXmlTags("runLineMarkerContributor").single().getAttribute("implementationClass"))
      .getDeclaredConstructor().newInstance() as RunLineMarkerContributor
    fun file(path: String) = JsonFile(PROJECT, VirtualFile(myDir.resolve(path)), "{}")
    val file = file(".devcontainer/devcontainer.json")
    // No marker is shown for a devcontainer.json outside .devcontainer, for another file name
    // inside it, or for an element other than the file.
    for (other in listOf(file("devcontainer.json"), file(".devcontainer/other.json"), file.children[0])) assertNull(contributor.getInfo(other))
    val recent = ActionManager.getInstance().getAction("Dev.Container.ShowRecent")!!
    fun text(key: String) = DockerGatewayBundle.message("DockerDevcontainersRunLineMarkerContributor.$key")
    for (clone in listOf(true, false)) {
      // dev.containers.in.gateway decides whether the clone strategy action comes before the mount
      // sources one.
      val info = withProperties("dev.containers.in.gateway" to "$clone") { contributor.getInfo(file)!! }
      assertEquals(text("tooltip"), info.tooltipProvider!!.`fun`(file))
      assertEquals(listOfNotNull(text("strategy.clone.sources").takeIf { clone }, text("strategy.mount.sources")), info.actions.dropLast(2).map { it!!.templatePresentation.text })
      // The last two actions are always a separator followed by the show recent action.
      assertEquals(listOf(Separator, recent), info.actions.takeLast(2))
    }
  }
}
