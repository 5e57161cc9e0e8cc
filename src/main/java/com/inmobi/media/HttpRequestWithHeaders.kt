/*
 * An HTTP request built on BigHost with a freshly built RequestPolicy, a preset body and optional
 * extra headers.
 */
package com.inmobi.media

import androidx.annotation.WorkerThread
import java.util.concurrent.atomic.AtomicBoolean

internal open class HttpRequestWithHeaders(
    requestType: String,
    url: String,
    idMaskConfigHolder: IdMaskConfigHolder?,
    requestBody: String?,
    private val connectTimeout: Int, private val readTimeout: Int, private val extraHeaders: Map<String, String>?,
    requestContentType: String
) : BigHost(
    requestType, url, idMaskConfigHolder,
    RequestPolicy.build(), null, requestContentType
) {
    /**
     * Atomic, so the flag can be read and set safely from several threads.
     */
    internal val executed = AtomicBoolean(false)

    init {
        this.requestBody = requestBody
    }

    @WorkerThread
    override fun applyHeaders() {
        super.applyHeaders()

        // Extra headers only fill gaps: a key already set by super.applyHeaders keeps its base
        // value.
        extraHeaders?.forEach { (key, value) ->
            if (!headers.containsKey(key)) {
                headers[key] = value
            }
        }
    }

}
