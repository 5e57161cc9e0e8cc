/*
 * Holds one request's URL, optional headers, cache and redirect flags, retry count, timestamps and
 * a cancel flag.
 */
package com.inmobi.media

import java.util.Random
import java.util.concurrent.atomic.AtomicBoolean

class NetworkRequest(
    val requestId: Int = Random().nextInt() and Int.MAX_VALUE,
    val url: String,
    val headers: Map<String, String>? = null,
    val cacheEnabled: Boolean,
    val followRedirects: Boolean,
    var retryCount: Int,
    var lastAccessedAt: Long = System.currentTimeMillis(),
    val createdAt: Long = System.currentTimeMillis()
) {
    val cancelled = AtomicBoolean(false)

    fun isExpired(ttlSeconds: Long): Boolean {
        // For example, with ttlSeconds 60 a request created 61000 ms ago is expired, and one
        // created exactly 60000 ms ago is not.
        return System.currentTimeMillis() - this.createdAt > ttlSeconds * 1000
    }
}
