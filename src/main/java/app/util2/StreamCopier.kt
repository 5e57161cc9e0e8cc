/*
 * Copies a stream into a file, truncating it, closing only the output, and returning the bytes
 * copied.
 */
package app.util2

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

@Throws(IOException::class)
fun InputStream.copyStreamToFile(path: String): Long {
    val output = FileOutputStream(File(path))
    return output.use { copyTo(it) }
}
