/*
 * Finds how many leading characters of a path form its root, using the platform separator, and
 * File.isRooted is true when that count is positive.
 */
package fileio

import java.io.File

private fun rootLength(extensionFunctionTarget_rootLength: String): Int {
	val separatorIndex = extensionFunctionTarget_rootLength.indexOf(
		File.separatorChar,
		0,
		false
	)
	if (separatorIndex == 0) {
		// For a leading double separator, the root runs through the next two separators: with '/',
		// "//srv/share/x" gives 12, while "//srv" stays 1.
		if (extensionFunctionTarget_rootLength.length > 1 &&
			extensionFunctionTarget_rootLength[1] == File.separatorChar) {
			val nextSeparatorIndex = extensionFunctionTarget_rootLength.indexOf(
				File.separatorChar,
				2,
				false
			)
			if (nextSeparatorIndex >= 0) {
				val rootLength = nextSeparatorIndex + 1
				val secondSeparatorIndex = extensionFunctionTarget_rootLength.indexOf(
					File.separatorChar,
					rootLength,
					false
				)
				return if (secondSeparatorIndex >= 0)
					secondSeparatorIndex + 1
				else
					extensionFunctionTarget_rootLength.length
			}
		}
		return 1
	}
	// A separator right after a colon, as in "C:/x" with '/', gives 3; a bare "C:" is all root,
	// and an empty path gives 0.
	if (separatorIndex > 0 && extensionFunctionTarget_rootLength[separatorIndex - 1] == ':')
		return separatorIndex + 1
	return if (separatorIndex == -1 &&
		extensionFunctionTarget_rootLength.endsWith(':', false)
	) {
		extensionFunctionTarget_rootLength.length
	} else {
		0
	}
}

/**
 * Whether the given file path has a root component.
 */
val File.isRooted: Boolean
	get() = rootLength(path) > 0
