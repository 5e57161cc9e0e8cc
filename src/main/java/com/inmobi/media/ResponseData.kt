package com.inmobi.media

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.Arrays

class ResponseData {
    /**
     * Filled on the first read of bodyText and reused on later reads.
     */
    private var bodyTextCache: String? = null
    var statusCode: Int = 0
    private var body: ByteArray? = null
    var headers: Map<String, List<String>>? = null
    var error: NetworkError? = null
    val bodyText: String
        get() {
            var text = bodyTextCache
            if (text == null) {
                text = if (body == null || body!!.isEmpty()) {
                    ""
                } else {
                    try {
                        // Decodes with the platform default charset, not one taken from the
                        // response headers.
                        String(body!!, Charset.defaultCharset())
                    } catch (e: UnsupportedEncodingException) {
                        ""
                    }
                }
                bodyTextCache = text
            }
            return text
        }

    /**
     * Stores a copy of the given body bytes
     */
    fun setBody(value: ByteArray) {
        if (value.isEmpty()) {
            body = ByteArray(0)
        } else {
            // Keeps a private copy, so later changes to the caller's array do not alter the stored
            // body.
            body = Arrays.copyOf(value, value.size)
        }
    }

    /**
     * Returns the Body of the HTTP response
     * @return a copy of the body as a Byte array
     */
    fun getBodyBytes(): ByteArray {
        return if (body != null && body!!.isNotEmpty())
            // Returns a copy, so callers cannot modify the stored body.
            Arrays.copyOf(body!!, body!!.size)
        else
            byteArrayOf()
    }

    /**
     * Returns the length of the already decoded body text
     * @return the length as long, 0 if the text has not been decoded yet
     */
    fun getBodySize(): Long {
        // Counts characters of the decoded text, not bytes. For example, "é" is two bytes in UTF-8
        // but counts as 1.
        var bodySize = 0L
        try {
            val text = bodyTextCache
            if (text != null) bodySize = text.length.toLong()
        } catch (e: Exception) {
            "SDK encountered unexpected error in computing response size; " + e.message
        }
        return bodySize
    }

    /**
     * Returns the hasError of response
     * @return true if request has error
     */
    fun hasError(): Boolean {
        return error != null
    }
}
