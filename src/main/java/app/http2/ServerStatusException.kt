/*
 * Error raised for an HTTP status that is treated as a server error.
 */
package app.http2

internal class ServerStatusException(code: Int, status: String) : HttpException(code, status)
