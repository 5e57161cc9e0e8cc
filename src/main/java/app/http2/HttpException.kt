/*
 * Base error whose message combines the code and status, e.g. "404: Not Found".
 */
package app.http2

import java.io.IOException

abstract class HttpException(code: Int, status: String) : IOException("$code: $status")
