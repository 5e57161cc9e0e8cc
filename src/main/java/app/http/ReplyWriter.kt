/*
 * Writes an HTTP/1.0 reply onto a client socket through a PrintStream without auto-flush.
 * buildReply lends the writer to a block and closes it afterwards, so output is flushed and the
 * stream released even if the block throws. Because PrintStream records errors instead of
 * throwing, isOpen is the only way callers learn that the client went away.
 */
package app.http

import app.ads.request.Logger2
import java.io.Closeable
import java.io.IOException
import java.io.PrintStream
import java.net.Socket

internal class ReplyWriter private constructor (private val tag: String, private val out: PrintStream) : Closeable {

	companion object {

		fun buildReply(tag: String, clientSocket: Socket, block: (writer: ReplyWriter) -> Unit) {
			val outputStream = try {
				clientSocket.getOutputStream()
			} catch (e: IOException) {
				Logger2.printErrorThrowable(tag, e)
				return
			}

			// Per java.net.Socket, closing this stream also closes the socket, so nothing can be
			// written after the block returns.
			ReplyWriter(tag, PrintStream(outputStream, false)).use { writer ->
				block(writer)
			}
		}

	}

	val isOpen: Boolean
		get() = !out.checkError()

	fun writeLine(s: String) {
		// Empty strings are skipped, so the blank line ending the headers has to come from
		// writeNewLine.
		if (s.isNotEmpty()) {
			Logger2.printInfo(tag, "output: $s")
			out.println(s)
		}
	}

	override fun close() {
		// checkError() flushes pending output
		isOpen
		out.close()
		Logger2.printInfo(tag, "closed reply output")
	}

	fun write(
		data: ByteArray,
		offset: Int = 0,
		length: Int = data.size
	) {
		// Out-of-range requests are dropped silently: with 10 bytes, offset 8 and length 5 need 13
		// bytes, so nothing is written.
		if (data.isNotEmpty() && data.size >= offset + length && (offset >= 0) && (length > 0)) {
			out.write(data, offset, length)
		}
	}

	fun writeOkStatus() {
		writeStatus(200)
	}

	fun writeStatus(status: Int) {
		// Codes not listed get no reason phrase, for example 408 gives just "HTTP/1.0 408".
		val reason = when (status) {
			200 -> " Success"
			302 -> " Found"
			206 -> " Partial Content"
			404 -> " Not Found"
			403 -> " Forbidden"
			416 -> " Range Not Satisfiable"
			400 -> " Bad Request"
			500 -> " Internal Server Error"
			else -> ""
		}

		writeLine("HTTP/1.0 $status$reason")
	}

	/**
	 * With start 10, end 19 and size 100 this writes "HTTP/1.0 206 Partial Content" then
	 * "Content-Range: bytes 10-19/100"; the end is inclusive.
	 */
	fun writeRangeHeader(start: Long, end: Long, totalSize: Long) {
		writeStatus(206)
		writeLine("Content-Range: bytes $start-$end/$totalSize")
	}

	fun writeUnsatisfiableRangeHeaders(totalSize: Long) {
		writeStatus(416)
		writeLine("Content-Range: bytes */$totalSize")
	}

	fun writeNewLine() {
		out.println()
	}

}
