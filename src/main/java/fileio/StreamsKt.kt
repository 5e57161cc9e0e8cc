package fileio

import java.io.InputStream
import java.io.OutputStream

/**
 * Copies this stream to the given output stream, returning the number of
 * bytes copied.
 */
inline fun InputStream.copyStream(out: OutputStream, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long {
	val buf = ByteArray(bufferSize)
	var bytesCopied = 0L
	var bytes = read(buf)
	// Loops until read returns -1; neither stream is closed here.
	while (bytes >= 0) {
		out.write(buf, 0, bytes)
		bytesCopied += bytes
		bytes = read(buf)
	}
	return bytesCopied
}
