package app.http2

/**
 * Any http status the caller has no special meaning for; the message is "code: status".
 */
class HttpResponseException(code: Int, status: String) : HttpException(code, status)
