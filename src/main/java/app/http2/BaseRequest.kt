package app.http2

import java.io.BufferedInputStream
import java.io.File
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull

/**
 * Wrapper around several requests to the same server.
 *
 * Each request includes a token obtained from the base url. This token is cached in memory
 * and reused during later calls.
 */
abstract class BaseRequest(mediaType: String) {

    /**
     * Media type to sent for outgoing messages in this session.
     *
     * A boundary mark is added at the end, value to be used when appending a multipart post body.
     */
    private val mediaType: MediaType? = "$mediaType; charset=UTF-8; boundary=$BOUNDARY".toMediaTypeOrNull()

    /**
     * Token to be appended to each request. Requested from [baseUrl] for the first call and
     * cached in memory for all later calls.
     * */
    private var token: String? = null

    /** True when a request for a token has been dispatched. */
    private var tokenRequested = false

    /** List of callbacks to be called with the auth token. */
    private val pendingCallbacks: ArrayList<(String) -> Unit> = ArrayList()

    /** Delegate requests to this object. */
    protected abstract val transport: HttpRequestSender

    /** Base destination url for this object. */
    protected abstract fun baseUrl(): HttpUrl

    /** Create body to post with the given builder and url token. */
    protected abstract fun createBody(builder: MultipartBuilder, token: String): String

    /** Create url to get with the given builder, url token and authenticated flag. */
    protected abstract fun buildUrl(builder: HttpUrl.Builder, token: String, authenticated: Boolean): HttpUrl

    /**
     * Get the call to create a http error exception when given the http response code.
     */
    protected abstract fun exceptionFactory(code: Int): (Int, String) -> HttpException

    /** Extract the token from the reply body of [baseUrl]. */
    protected abstract fun decodeResponse(body: String): String

    /**
     * Perform a get request for an authenticated endpoint.
     *
     * Gets a token for the request first when not already cached.
     */
    protected fun getAuthenticated(urlBuilder: HttpUrl.Builder, callback: (String) -> Unit) {
        // The token is resolved first; the URL is then built with it and marked authenticated.
        withToken { token ->
            transport.get(
                buildUrl(urlBuilder, token, true),
                { _, body -> callback(body) },
                ::exceptionFactory
            )
        }
    }

    /**
     * Perform a multipart post request for an authenticated endpoint.
     *
     * Gets a token for the request first when not already cached.
     */
    protected fun postMultipart(urlBuilder: HttpUrl.Builder, bodyBuilder: MultipartBuilder, callback: (String) -> Unit) {
        // The body is built only once the token is known, because createBody receives that token.
        withToken { token ->
            transport.post3(
                buildUrl(urlBuilder, token, false),
                createBody(bodyBuilder, token),
                { _, body -> callback(body) },
                ::exceptionFactory,
                mediaType
            )
        }
    }

    /**
     * Invoke [callback] with the current token or fetch it from the server (anonymous request).
     */
    private fun withToken(callback: (String) -> Unit): Unit = synchronized(this) {
        // Reading the token and queueing the callback share one lock with the fetch completion, so
        // no caller is left queued after the list is drained.
        val token = this.token
        if (token == null) {
            // The callback is queued before fetchToken so that the completion handler finds it in
            // the list.
            pendingCallbacks.add(callback)
            fetchToken()
        } else
            callback(token)
    }

    /**
     * Fetch token from the server.
     *
     * Previous callers will be notified with the token after the request completes.
     */
    private fun fetchToken() {
        // Only the first caller dispatches a request. Callers arriving while it is pending only
        // queue their callbacks.
        synchronized(this) {
            if (tokenRequested) return
            tokenRequested = true
        }
        // The token request goes to baseUrl itself and carries no token.
        transport.get(baseUrl(), { _, body ->
            synchronized(this) {
                // Queued callbacks run while the lock is held. The token is stored before the list
                // is cleared, so any later withToken call takes the cached path.
                val token = decodeResponse(body)
                for (callback in pendingCallbacks) callback(token)
                this.token = token
                pendingCallbacks.clear()
            }
        }, ::exceptionFactory)
    }

    /** Cancel any processing request. */
    fun cancel() {
        transport.cancelAll()
    }

    /** Builder to populate a multipart request body to post.  */
    class MultipartBuilder {
        /**
         * The buffer starts with the opening boundary line. Each part then ends with the next
         * boundary line.
         */
        private val buffer = StringBuilder(256)

        init {
            buffer.appendBoundary()
        }

        private fun StringBuilder.appendDispositionHeader(name: String): StringBuilder {
            return this
                .append("Content-Disposition: form-data; name=\"").append(name).append('"')
                .appendCrlf()
        }

        private fun StringBuilder.appendBoundary(): StringBuilder {
            return append("--").append(BOUNDARY).appendCrlf()
        }

        private fun StringBuilder.appendCrlf(): StringBuilder {
            return append("\r\n")
        }

        /**
         * A part is written as header, blank line, content, CRLF and boundary. File bytes are
         * written as percent-encoded text.
         */
        fun addFile(name: String, file: File) = this.apply {
            buffer.appendDispositionHeader(name).appendCrlf().apply {
                BufferedInputStream(file.inputStream()).use { input ->
                    // TODO stream to the final message without loading everything in memory
                    val array = ByteArray(input.available())
                    input.read(array, 0, array.size)
                    appendPercentEncoded(array)
                }
            }
                .appendCrlf()
                .appendBoundary()
        }

        /**
         * For example, addField("a", "b") writes: header for "a", CRLF, CRLF, b, CRLF, --AaB03x,
         * CRLF.
         */
        fun addField(name: String, value: String) = this.apply {
            buffer.appendDispositionHeader(name).appendCrlf().apply { append(value) }
                .appendCrlf()
                .appendBoundary()
        }

        fun build(): String {
            // This appends to the shared buffer, so each call to build adds another trailing CRLF.
            return buffer.appendCrlf().toString()
        }
    }

    companion object {
        /**
         * This must match the boundary declared in mediaType, or the receiver cannot split the
         * parts.
         */
        private const val BOUNDARY: String = "AaB03x"
    }
}
