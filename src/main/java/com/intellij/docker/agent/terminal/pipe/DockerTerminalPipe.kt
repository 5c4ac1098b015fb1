/*
 * Feeds text to a terminal widget through an unbounded queue of byte chunks. print enqueues a
 * chunk, terminalOutput blocks in take until a chunk arrives, and close enqueues an empty chunk
 * that reads as end of stream. WithTty and the extensions build CRLF line endings, cursor
 * visibility and ANSI colours on top of print.
 */
package com.intellij.docker.agent.terminal.pipe

import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.LinkedBlockingQueue

/**
 * Output written to the pipe is read by a terminal widget from [terminalOutput]; writers never block.
 */
abstract class DockerTerminalPipe {
  private val myQueue = LinkedBlockingQueue<ByteArray>()
  @Volatile private var myClosed = false

  val terminalOutput: InputStream = object : InputStream() {
    private var myChunk = ByteArray(0)
    private var myPos = 0

    override fun read(): Int {
      val b = ByteArray(1)
      return if (read(b, 0, 1) < 0) -1 else b[0].toInt() and 0xff
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
      if (len == 0) return 0
      if (myPos == myChunk.size) {
        val next = myQueue.take()
        // The empty end marker is put back so every later read also returns -1 instead of
        // blocking.
        if (next.isEmpty()) return (-1).also { myQueue.put(next) }
        myChunk = next
        myPos = 0
      }
      // A read returns at most what is left of the current chunk, so a 5-byte chunk read with len
      // 3 yields 3, then 2.
      val n = minOf(len, myChunk.size - myPos)
      System.arraycopy(myChunk, myPos, b, off, n)
      myPos += n
      return n
    }
  }

  /**
   * Input typed into the terminal is discarded.
   */
  val terminalInput: OutputStream = OutputStream.nullOutputStream()

  fun print(text: String) {
    // Empty text is skipped because an empty array would be taken as the close marker.
    if (!myClosed && text.isNotEmpty()) myQueue.put(text.toByteArray())
  }

  fun close() {
    if (!myClosed) myQueue.put(ByteArray(0))
    myClosed = true
  }

  class WithTty : DockerTerminalPipe() {
    fun setShowCursor(show: Boolean): WithTty = apply { print(if (show) "\u001b[?25h" else "\u001b[?25l") }

    /**
     * CRLF is first turned into LF so "a\r\nb" becomes "a\r\nb" rather than "a\r\r\nb".
     */
    fun printTty(text: String) = print(text.replace("\r\n", "\n").replace("\n", "\r\n"))

    fun println(text: String) = printTty(text + "\n")

    fun printlnColored(text: String, ansiColor: Int) = println("\u001b[${ansiColor}m$text\u001b[0m")

    fun printlnSystem(text: String) = printlnColored(text, 36)

    fun printlnError(text: String) = printlnColored(text, 31)
  }
}

fun DockerTerminalPipe.WithTty.printlnSuccess(text: String) = printlnColored(text, 32)

fun DockerTerminalPipe.WithTty.printlnWarning(text: String) = printlnColored(text, 33)
