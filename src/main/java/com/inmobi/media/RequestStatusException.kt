/*
 * A runtime error that carries an ad request status and a short code, and takes its message from
 * the status.
 */
package com.inmobi.media

import com.inmobi.ads.InMobiAdRequestStatus

class RequestStatusException(val status: InMobiAdRequestStatus, val errorCode: Short) : RuntimeException() {
    override val message: String?
        get() = status.message
}
