/*
 * Reads HTTP request heads from a client socket and feeds each parsed Request to a callback,
 * repeating while the callback returns 200 and the client asked for keep-alive. readRequest
 * consumes lines up to the blank line, keeping only the GET line, Range and Connection headers and
 * turning any problem into a Failure status. The route it builds is the URI authority followed by
 * the path segments. Closing shuts down only the input side, leaving the socket for the reply.
 */
package app.http

import app.ads.request.Logger2
import app.ads.request.PathUtil
import java.io.BufferedReader
import java.io.Closeable
import java.io.IOException
import java.io.InputStreamReader
import java.net.Socket
import java.net.SocketException
import java.util.Locale

internal class RequestReader private constructor (
	private val tag: String,
	private val reader: BufferedReader,
	private val clientSocket: Socket
) : Closeable {

	companion object {

		/**
		 * Returns the last callback status, 500 if the socket cannot be set up, or a Failure's
		 * status, which is -1 when the client simply went away; reads time out after 5000 ms.
		 */
		fun handle(tag: String, clientSocket: Socket, handleRequest: (request: Request) -> Int): Int {
			val streamReader = try {
				clientSocket.soTimeout = 5000
				InputStreamReader(clientSocket.getInputStream())
			} catch (e: SocketException) {
				Logger2.printErrorThrowable(tag, e)
				return 500
			} catch (e: IOException) {
				Logger2.printErrorThrowable(tag, e)
				return 500
			}

			return RequestReader(tag, BufferedReader(streamReader), clientSocket).use { requestReader ->
				var result: Int
				do {
					val request = when (val next = requestReader.readRequest(clientSocket)) {
						is Request -> next
						is Failure -> return next.status
					}
					result = handleRequest(request)
				} while (result == 200 && request.keepAlive)
				result
			}
		}

	}

	/**
	 * handle treats the result as either a Request or a Failure; errorStatus 0 means no error and
	 * -1 means the connection ended.
	 */
	private fun readRequest(clientSocket: Socket): UtilityBase {
		Logger2.printDebug(tag, "handling request: {")

		var keepAlive = false
		var errorStatus = 0

		var rangeStart: Long? = null
		var rangeLength: Long? = null

		var route: MutableList<String>? = null
		var timeOut = 0

		var lastLineTime = 0L
		while (errorStatus == 0) {
			// Stops at once if the input side was shut down, without waiting for a timeout.
			if (clientSocket.isInputShutdown) {
				errorStatus = -1
				break
			}

			val line = try {
				reader.readLine()
			} catch (e: SocketException) {
				// Only a reset yields -1; any other socket error, including a read timeout, is
				// reported as 400.
				if (e.message == "Connection reset") {
					// client is just closing the connection rather than a parsing error
					Logger2.printErrorThrowable(tag, e)

					errorStatus = -1
					break
				} else {
					Logger2.printErrorThrowable(tag, e)
				}

				errorStatus = 400
				break
			} catch (e: IOException) {
				Logger2.printErrorThrowable(tag, e)
				errorStatus = 400
				break
			}

			// A null line means end of stream, yet the loop retries: the first null starts a clock
			// and a null more than 5000 ms later gives 408, for example nulls at t and t+5001.
			if (line == null) {
				val now = System.currentTimeMillis()
				if (lastLineTime == 0L) {
					lastLineTime = now
				} else {
					val timeForLine = now - lastLineTime
					if (timeForLine > 5000) {
						errorStatus = 408
					}
				}
				continue
			}

			// The blank line ends the head, so the request is returned even when no GET line was
			// seen, with a null route.
			if (line.isEmpty()) {
				break
			}

			// Any real line resets the end-of-stream clock.
			lastLineTime = 0L
			Logger2.printDebug(tag, " $line")

			if (line.startsWith("GET /")) {
				val uri = try {
					val p1 = line.indexOf('/')
					val p2 = line.indexOf(' ', p1)
					val path = line.substring(p1, p2)

					val p3 = p2 + 1
					val scheme = line.substring(p3, line.indexOf('/', p3)).lowercase(Locale.ROOT)
					PathUtil.parseUri("${scheme}:/$path")
				} catch (e: Exception) {
					Logger2.printErrorThrowable(tag, e)
					null
				}

				if (uri == null) {
					errorStatus = 400
				} else if (uri.scheme == "http") {
					// check http parameters
					try {
						// A timeout value that is not an integer is ignored and leaves 0.
						uri.getQueryParameter("timeout")?.let { value ->
							timeOut = value.toInt()
						}
					} catch (_: Exception) {} // won't parse a wrong value

					val authority = uri.authority
					if (authority.isNullOrEmpty()) {
						Logger2.printWarn(tag, "empty route")
						errorStatus = 400
					} else {
						val segments = uri.pathSegments
						if (segments.isNullOrEmpty()) {
							Logger2.printWarn(tag, "empty path")
							errorStatus = 400
						} else {
							route = mutableListOf<String>()
							route.add(authority)
							route.addAll(segments)
						}
					}
				} else {
					Logger2.printWarn(tag, "unsupported scheme")
					errorStatus = 400
				}
			} else if (line.startsWith("range: bytes=", true)) {
				// "Range: bytes=100-" gives start 100 and no length, "bytes=10-19" start 10 and
				// length 10 (the end is inclusive). A start or end that is not a number gives
				// 400.
				val p1 = line.indexOf('=')
				// "bytes=-500" has nothing before the dash, so the start does not parse and the
				// request gets 400.
				val start = line.substring(p1 + 1, line.indexOf('-', p1))
				rangeStart = start.trim().toLongOrNull()
				if (rangeStart == null) {
					Logger2.printWarn(tag, "unsupported range $line")
					errorStatus = 400
					continue
				}
				if (rangeStart < 0) {
					Logger2.printWarn(tag, "illegal range offset $rangeStart")
					rangeLength = null
					errorStatus = 400
					continue
				}

				val p2 = line.indexOf('-', p1)
				val end = line.substring(p2 + 1).trim()

				if (end.isNotEmpty()) {
					val endValue = end.toLongOrNull()
					if (endValue == null) {
						Logger2.printWarn(tag, "unsupported range $line")
						errorStatus = 400
						continue
					}
					rangeLength = endValue - rangeStart + 1
					// An end before the start, as in "bytes=20-10", gives length -9 and a 400.
					if (rangeLength <= 0) {
						Logger2.printWarn(tag, "illegal range length $rangeLength")
						errorStatus = 400
						continue
					}
				} else {
					rangeLength = null
				}
			} else if (line.startsWith("connection: close", true)) {
				// Matching is case-insensitive and by prefix; without a Connection header
				// keepAlive stays false, so handle serves a single request.
				keepAlive = false
			} else if (line.startsWith("connection: keep-alive", true)) {
				keepAlive = true
			}
		}

		Logger2.printDebug(tag, "}${if (errorStatus != 0) " - error $errorStatus" else ""}")

		return if (errorStatus != 0) {
			Failure(errorStatus)
		} else {
			Request(
				route,
				timeOut,
				keepAlive,
				rangeStart,
				rangeLength
			)
		}
	}

	override fun close() {
		Logger2.printDebug(tag, "closing request reader")
		// Closing the reader would close the socket before the reply is written, so only the
		// input ends here; the handler closes the socket.
		try {
			clientSocket.shutdownInput()
		} catch (e: IOException) {
			Logger2.printErrorThrowable(tag, e)
		}
	}

}
