/*
 * Lets docker-java speak HTTP over any socket the agent config supplies, such as a process's
 * stdio. Each execute writes one request with Connection: close, parses the status line and
 * headers itself, and returns a response whose body stream decodes chunked or length-limited data
 * straight from the socket. Closing the response or its body closes the socket.
 */
package com.intellij.docker.agent.client

import com.github.dockerjava.api.exception.DockerClientException
import com.github.dockerjava.transport.DockerHttpClient
import com.intellij.docker.agent.DockerAgentConfig
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.net.Socket
import java.util.TreeMap

/** HTTP/1.1 over a fresh socket per request; the body is read from the socket as it arrives. */
internal class SocketDockerHttpClient(private val myConfig: DockerAgentConfig.WithConnectionViaSocket) : DockerHttpClient {
  override fun execute(request: DockerHttpClient.Request): DockerHttpClient.Response {
    val socket = myConfig.createSocket()
    try {
      // The body is read fully first so that Content-Length can be sent.
      val body = request.body()?.use { it.readAllBytes() }
      val head = buildString {
        append("${request.method()} ${request.path()} HTTP/1.1\r\nHost: docker\r\nConnection: close\r\n")
        request.headers().forEach { (k, v) -> append("$k: $v\r\n") }
        append("Content-Length: ${body?.size ?: 0}\r\n\r\n")
      }
      val input = BufferedInputStream(socket.getInputStream())
      val statusLine = try {
        socket.getOutputStream().run {
          write(head.toByteArray())
          body?.let { write(it) }
          flush()
        }
        // A failed write or read counts as no reply, so both end in the error below.
        input.readLine()
      }
      catch (_: IOException) {
        null
      }
      // A dial process that could not reach the engine says why on stderr.
      val code = statusLine?.split(' ')?.getOrNull(1)?.toIntOrNull()
                 ?: throw DockerClientException((socket as? ProcessBasedDummySocket)?.errorText().orEmpty().ifEmpty { "No reply from the Docker engine" })
      val headers = TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER)
      while (true) {
        val line = input.readLine().orEmpty().ifEmpty { null } ?: break
        // Header names compare without case, and repeated headers keep all their values in order.
        headers.merge(line.substringBefore(':').trim(), listOf(line.substringAfter(':').trim())) { a, b -> a + b }
      }
      val chunked = headers["Transfer-Encoding"].orEmpty().any { it.equals("chunked", true) }
      // 204 and 304 have no body; without Content-Length the body runs until the engine closes the
      // connection.
      val length = if (chunked || code == 204 || code == 304) 0L else headers["Content-Length"]?.firstOrNull()?.toLongOrNull() ?: Long.MAX_VALUE
      val stream = BodyStream(input, socket, chunked, length)
      return object : DockerHttpClient.Response {
        override fun getStatusCode() = code
        override fun getHeaders() = headers
        override fun getBody(): InputStream = stream
        override fun close() = socket.close()
      }
    }
    catch (t: Throwable) {
      // Until the response is returned the socket belongs to this method, so any failure closes
      // it.
      socket.close()
      throw t
    }
  }

  override fun close() = Unit
}

/** [myLeft]: bytes left in the current chunk or the whole body; -1 once the end is reached. */
private class BodyStream(private val myInput: InputStream, private val mySocket: Socket,
                         private val myChunked: Boolean, private var myLeft: Long) : InputStream() {
  private var myInChunk = false

  override fun read(): Int {
    val b = ByteArray(1)
    return if (read(b, 0, 1) < 0) -1 else b[0].toInt() and 0xff
  }

  /**
   * A chunked body starts with myLeft at 0, so the first read parses a size line; after that the
   * CRLF ending each chunk is skipped first. A size line of 1a gives 26 bytes; 0 or an unreadable
   * size ends the body.
   */
  override fun read(b: ByteArray, off: Int, len: Int): Int {
    if (myChunked && myLeft == 0L) {
      if (myInChunk) myInput.readLine()
      myInChunk = true
      myLeft = myInput.readLine()?.substringBefore(';')?.trim()?.toLongOrNull(16)?.takeIf { it > 0 } ?: -1
    }
    if (myLeft <= 0L) return -1
    if (len == 0) return 0
    val n = myInput.read(b, off, minOf(len.toLong(), myLeft).toInt())
    if (n < 0) myLeft = -1 else myLeft -= n
    return n
  }

  override fun close() = mySocket.close()
}

/**
 * Reads one byte at a time so that no body bytes get buffered away; a bare LF also ends a line,
 * and EOF with nothing read gives null.
 */
private fun InputStream.readLine(): String? {
  val sb = StringBuilder()
  while (true) {
    val c = read()
    if (c < 0) return sb.ifEmpty { null }?.toString()
    if (c == '\n'.code) return sb.removeSuffix("\r").toString()
    sb.append(c.toChar())
  }
}
