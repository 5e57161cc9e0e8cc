/*
 * Carries the MD5, SHA-1 and SHA-256 hash strings of one value, any of which may be null; the
 * Builder sets them one at a time and build passes them to a new instance.
 */
package com.inmobi.unifiedId

data class InMobiUserDataTypes(
    val md5: String?,
    val sha1: String?,
    val sha256: String?
) {
    class Builder {
        private var md5: String? = null
        private var sha1: String? = null
        private var sha256: String? = null

        fun md5(md5: String?) = apply {
            this.md5 = md5
        }

        fun sha1(sha1: String?) = apply { this.sha1 = sha1 }
        fun sha256(sha256: String?) = apply { this.sha256 = sha256 }

        fun build() = InMobiUserDataTypes(
            md5,
            sha1,
            sha256
        )
    }
}
