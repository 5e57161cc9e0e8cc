/*
 * Stores a parsed request's route, timeout, keep-alive flag and range, and answers ParsedRequest
 * with those stored values, the int timeout widened to Long.
 */
package app.http

internal class Request(
	private val route: List<String>?,
	private val timeOut: Int,
	val keepAlive: Boolean,
	private val rangeStart: Long?,
	private val rangeLength: Long?
) : UtilityBase(), ParsedRequest {
	override fun pathSegments(): List<String>? = route

	override fun timeoutSeconds(): Long = timeOut.toLong()

	override fun rangeStart(): Long? = rangeStart

	override fun rangeLength(): Long? = rangeLength
}
