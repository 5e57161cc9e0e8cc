/*
 * Holds optional user identifiers, a phone number and an email, each as a set of hash strings,
 * plus a free-form string map. It can be built by the constructor or step by step with the nested
 * Builder.
 */
package com.inmobi.unifiedId

data class InMobiUserDataModel(
    val phoneNumber: InMobiUserDataTypes?,
    val emailId: InMobiUserDataTypes?,
    val extras: HashMap<String, String>?
) {
    /**
     * Each setter stores its value and returns the builder for chaining; fields that are never set
     * stay null.
     */
    class Builder {
        private var phoneNumber: InMobiUserDataTypes? = null
        private var emailId: InMobiUserDataTypes? = null
        private var extras: HashMap<String, String>? = null

        fun phoneNumber(phoneNumber: InMobiUserDataTypes?) = apply { this.phoneNumber = phoneNumber }

        fun emailId(emailId: InMobiUserDataTypes?) = apply { this.emailId = emailId }


        fun extras(extras: HashMap<String, String>?) = apply { this.extras = extras }

        fun build() = InMobiUserDataModel(
            phoneNumber,
            emailId,
            extras
        )
    }
}
