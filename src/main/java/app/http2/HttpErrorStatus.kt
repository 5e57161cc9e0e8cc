/*
 * Passes an HTTP code and status text unchanged to HttpException.
 */
package app.http2

class HttpErrorStatus(code: Int, status: String)
    : HttpException(code, status)
