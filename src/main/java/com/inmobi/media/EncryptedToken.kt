/*
 * Pairs an encrypted string with a Long timestamp.
 */
package com.inmobi.media

class EncryptedToken(val encryptedValue: String, val timestamp: Long)
