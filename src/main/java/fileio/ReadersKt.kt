package fileio

import java.io.Reader
import java.io.StringWriter
import java.io.Writer

/**
 * Copies this stream to the given output stream, returning the number of
 * characters copied.
 */
inline fun Reader.copyReader(out: Writer, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long {
	val buf = CharArray(bufferSize)
	var charsCopied = 0L
	var chars = read(buf)
	while (chars >= 0) {
		out.write(buf, 0, chars)
		charsCopied += chars
		chars = read(buf)
	}
	return charsCopied
}

/**
 * Reads this reader content as a String.
 */
fun Reader.readText(): String {
	val buffer = StringWriter()
	// Holds the whole content in memory; reads to end of stream but leaves this reader open.
	copyReader(buffer)
	return buffer.toString()
}
