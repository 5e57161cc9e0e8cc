/*
 * Wraps an HTTP status code and status text as an HttpException subtype.
 */
package app.http2

class HttpStatusError(code: Int, status: String) : HttpException(code, status)
