package fileio

import java.io.File

/**
 * Resolves this file with a [relative] path.
 */
fun File.resolve(relative: File): File {
	// A rooted path replaces this file entirely.
	if (relative.isRooted) return relative
	val baseName = toString()
	// An empty base or trailing separator gets no extra separator, so none is doubled.
	return if (baseName.isEmpty() || baseName.endsWith(
			File.separatorChar,
			false
		)
	) File(baseName + relative)
	else File(baseName + File.separatorChar + relative)
}

/**
 * Resolves this file with a [relative] path.
 */
fun File.resolveRelativePath(relative: String): File = resolve(File(relative))
