/*
 * Drives the plug-in's extensions from the command line without a full IDE. main picks a mode from
 * its first argument and uses gateway when there is none. Each mode creates the class named in a
 * plugin.xml tag through extension. The file modes open a JSON file with a project from projectAt
 * and an editor through openFile. gateway and open show Swing windows built by window, while
 * complete and add-settings edit the document and save all documents before returning.
 */
import com.intellij.clouds.docker.gateway.ideSettings.addSettingsFromIDE
import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.InsertionContext
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.execution.lineMarker.RunLineMarkerContributor
import com.intellij.json.psi.JsonFile
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.application.pluginXmlTags
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.jetbrains.gateway.api.GatewayConnector
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import java.awt.BorderLayout
import java.awt.Component
import java.awt.FlowLayout
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Path
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.SwingUtilities

// The host's part: it creates the plug-in's classes named in META-INF/plugin.xml and sets them going.
fun main(args: Array<String>) {
  // Only N for complete is optional. A mode given too few arguments throws when args[1] or args[2]
  // is read, and a non-numeric offset throws in toInt.
  when (args.firstOrNull() ?: "gateway") {
    "gateway" -> gateway()
    "open" -> open(args[1])
    "complete" -> complete(args[1], args[2].toInt(), args.getOrNull(3)?.toInt())
    "add-settings" -> addSettings(args[1])
    else -> println("usage: gateway | open DIR | complete FILE OFFSET [N] | add-settings FILE")
  }
}

private const val DUMMY_IDENTIFIER = "IntellijIdeaRulezzz "

/**
 * single() throws unless exactly one tag matches, and the class needs a no-argument constructor.
 * Because the cast is unchecked, a wrong type fails only where the result is used.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> extension(tag: String, attribute: String = "implementation") =
  Class.forName(pluginXmlTags(tag).single().getAttribute(attribute)).getDeclaredConstructor().newInstance() as T

private fun projectAt(dir: String): Project = object : Project {
  override val basePath: String = File(dir).absolutePath
  override val name: String = File(dir).absoluteFile.name
}

/**
 * By default the project is the file's parent directory. The function returns null when no
 * document exists for the path, and the PSI file is cast to JsonFile.
 */
private fun openFile(path: String, project: Project = projectAt(Path.of(path).toAbsolutePath().parent.toString())): Pair<JsonFile, Editor>? {
  val document = FileDocumentManager.getInstance().getDocument(VirtualFile(Path.of(path))) ?: return null
  return PsiDocumentManager.getInstance(project).getPsiFile(document) as JsonFile to Editor(document)
}

/**
 * Returns at once, because the frame is built later on the event thread. build runs before the
 * frame is shown, and closing the frame exits the JVM.
 */
private fun window(title: String, build: JFrame.() -> Unit) = SwingUtilities.invokeLater {
  JFrame(title).apply {
    defaultCloseOperation = JFrame.EXIT_ON_CLOSE
    build()
    isVisible = true
  }
}

private fun gateway() {
  val connector = extension<GatewayConnector>("gatewayConnector")
  if (!connector.isAvailable()) return println("${connector.title}: the connector is unavailable")
  window(connector.title) {
    val icon = connector.icon
    iconImage = BufferedImage(icon.iconWidth, icon.iconHeight, BufferedImage.TYPE_INT_ARGB).also { icon.paintIcon(null, it.graphics, 0, 0) }
    // Declared before it is assigned because the connector's callback refers back to the recents
    // view for its back button.
    lateinit var recents: JComponent
    // The window shows one view at a time; a view that the connector swaps in gets a way home to its recents.
    fun showView(content: Component) {
      contentPane.removeAll()
      add(content)
      revalidate()
      repaint()
    }
    recents = connector.getRecentConnections { content ->
      showView(JPanel(BorderLayout()).apply {
        add(JButton("\u2190 ${connector.title}").apply { addActionListener { showView(recents) } }, BorderLayout.NORTH)
        add(content)
      })
    }.createRecentsView(Lifetime.Eternal.createNested())
    showView(recents)
    setSize(900, 650)
  }
}

// The project's preloaded services start with it; the gutter marker of its devcontainer.json offers its actions.
private fun open(dir: String) = runBlocking {
  val project = projectAt(dir)
  // Services are created with runBlocking's scope, so open does not return while coroutines they
  // launch in that scope are still running.
  pluginXmlTags("projectService").filter { it.getAttribute("preload") == "true" }.forEach {
    Class.forName(it.getAttribute("serviceImplementation"))
      .getDeclaredConstructor(Project::class.java, CoroutineScope::class.java).newInstance(project, this)
  }
  val (file) = openFile("$dir/.devcontainer/devcontainer.json", project) ?: return@runBlocking
  val info = extension<RunLineMarkerContributor>("runLineMarkerContributor", "implementationClass").getInfo(file) ?: return@runBlocking
  val context = object : DataContext {
    override val project: Project = file.project
  }
  window(info.tooltipProvider?.`fun`(file) ?: project.name) {
    layout = FlowLayout()
    // Nulls and Separator entries are skipped. Each action gets its own event, which update fills
    // and actionPerformed later reuses.
    for (action in info.actions.filterNotNull().filter { it !== Separator }) {
      val event = AnActionEvent(context)
      action.update(event)
      if (event.presentation.isEnabledAndVisible) {
        add(JButton(action.templatePresentation.text ?: action.javaClass.simpleName).apply { addActionListener { action.actionPerformed(event) } })
      }
    }
    pack()
  }
}

private fun complete(path: String, offset: Int, n: Int?) {
  val (originalFile, editor) = openFile(path) ?: return println("no file $path")
  val document = editor.document
  // The host completes in a parsed copy of the text with its dummy identifier at the caret.
  val copy = JsonFile(originalFile.project, null, document.text.replaceRange(offset, offset, DUMMY_IDENTIFIER))
  val position = copy.findElementAt(offset) ?: return
  // Keeps the element's text up to the caret as the typed prefix. For a caret after ima in
  // {"ima"}, the offset is 5 and the string literal starts at 1, so take(4) gives "ima and the
  // trimmed prefix is ima.
  val prefix = position.text.take(offset - position.textOffset).trimStart('"')
  editor.caretModel.moveToOffset(offset)
  val result = CompletionResultSet(prefix)
  extension<CompletionContributor>("completion.contributor", "implementationClass")
    .fillCompletionVariants(CompletionParameters(position, originalFile, editor, offset), result)
  result.elements.forEachIndexed { i, item -> println("${i + 1}. ${item.lookupString}  ${(item as? LookupElementBuilder)?.typeText.orEmpty()}") }
  // Without N the command stops after listing. N counts from 1, so N=0 or a number past the end of
  // the list prints an error.
  val item = result.elements.getOrNull((n ?: return) - 1) ?: return println("no item $n")
  // The typed prefix is replaced by the lookup string. With offset 5 and prefix ima, the range 2
  // to 5 is rewritten.
  val start = offset - prefix.length
  document.replaceString(start, offset, item.lookupString)
  editor.caretModel.moveToOffset(start + item.lookupString.length)
  // Committed before handleInsert so that the PSI of the original file matches the replaced text.
  PsiDocumentManager.getInstance(originalFile.project).commitDocument(document)
  item.handleInsert(InsertionContext(editor, originalFile, start, start + item.lookupString.length))
  FileDocumentManager.getInstance().saveAllDocuments()
  println("caret ${editor.caretModel.offset}")
}

private fun addSettings(path: String) {
  val (file, editor) = openFile(path) ?: return println("no file $path")
  addSettingsFromIDE(file, editor)
  FileDocumentManager.getInstance().saveAllDocuments()
}
