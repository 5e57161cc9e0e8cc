/*
 * Another HttpException subtype, also passing code and status unchanged.
 */
package app.http2

class HttpSuccessStatus(code: Int, status: String)
    : HttpException(code, status)
