/*
 * Lazily builds the HTTP URL from the subclass's scheme, hostname and port the first time url is
 * read.
 */
package app.pairing

import okhttp3.HttpUrl

abstract class ClientEndpoint {
    abstract val hostname: String
    abstract val port: Int
    abstract val name: String
    abstract val scheme: String
    val url by lazy { HttpUrl.Builder().apply {
        scheme(this@ClientEndpoint.scheme)
        host(hostname)
        port(this@ClientEndpoint.port)
    }.build() }
}
