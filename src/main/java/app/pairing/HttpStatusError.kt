package app.pairing

import app.http2.HttpException

/**
 * Special exception for connectivity errors related to http status code
 */
class HttpStatusError(code: Int,status: String): HttpException(code, status)
