// Stand-in for the host IDE platform: a terminal widget, a text area showing the output stream and sending typed keys.
package org.jetbrains.plugins.terminal.cloud

import com.intellij.remoteServer.impl.runtime.log.TerminalHandlerBase
import java.awt.Font
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.io.InputStream
import java.io.OutputStream
import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import kotlin.concurrent.thread

// Escape sequences (colors, cursor) are dropped; a lone carriage return rewrites the last line.
private val ESCAPES = Regex("\u001B\\[[0-?]*[ -/]*[@-~]|\u001B\\][^\u0007]*\u0007")

/**
 * Unlike the platform's terminal, which emulates a full terminal, this stub only shows plain text
 * in a text area, ignores project and deferSessionUntilFirstShown, and starts reading output as
 * soon as it is built.
 */
class TerminalHandlerImpl(
  presentableName: String,
  project: com.intellij.openapi.project.Project,
  terminalOutput: InputStream,
  private val myInput: OutputStream,
  deferSessionUntilFirstShown: Boolean,
) : TerminalHandlerBase() {
  private val myArea = JTextArea().apply {
    isEditable = false
    font = Font(Font.MONOSPACED, Font.PLAIN, 13)
    addKeyListener(object : KeyAdapter() {
      override fun keyTyped(e: KeyEvent) {
        val c = when (e.keyChar) { '\n' -> '\r'; '\b' -> '\u007f'; else -> e.keyChar }
        runCatching { myInput.write(c.toString().toByteArray()); myInput.flush() }
        e.consume()
      }
    })
  }
  override val component: JComponent = JScrollPane(myArea)

  init {
    thread(isDaemon = true, name = "Terminal $presentableName") {
      val reader = terminalOutput.reader()
      val buffer = CharArray(8192)
      runCatching {
        while (true) {
          val n = reader.read(buffer)
          if (n < 0) break
          val text = String(buffer, 0, n)
          SwingUtilities.invokeLater { append(text) }
        }
      }
    }
  }

  private fun append(text: String) {
    text.replace(ESCAPES, "").replace("\r\n", "\n").split('\r').forEachIndexed { i, part ->
      if (i > 0) myArea.replaceRange("", myArea.getLineStartOffset(myArea.lineCount - 1), myArea.document.length)
      myArea.append(part)
    }
    myArea.caretPosition = myArea.document.length
  }
}
