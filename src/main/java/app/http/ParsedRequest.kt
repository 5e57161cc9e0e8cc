package app.http

/**
 * What a stream handler reads of a request.
 */
internal interface ParsedRequest {
	/**
	 * The host part of the URI, then its path segments ("play", "<hash>-<index>.<ext>"); null
	 * when no GET line came.
	 */
	fun pathSegments(): List<String>?

	// The ?timeout= parameter, 0 when absent.
	fun timeoutSeconds(): Long

	fun rangeStart(): Long?

	// Bytes asked for from rangeStart, or null to the end of the file.
	fun rangeLength(): Long?
}
