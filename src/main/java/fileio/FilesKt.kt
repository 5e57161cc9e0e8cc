package fileio

import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.nio.charset.Charset

/**
 * Reads the file content as text using the given [charset].
 *
 * @param charset character set to use, by default uses UTF-8 charset.
 * @return the entire content of the file as a String.
 *
 */
fun File.readText(charset: Charset = Charsets.UTF_8): String =
	InputStreamReader(FileInputStream(this), charset).use { it.readText() }
