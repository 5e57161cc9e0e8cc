/*
 * Holds a cached file's name and timestamp; the other fields default to zero or false.
 */
package com.inmobi.media

internal class CachedFileInfo(
    val fileName: String,
    val timestamp: Long,
    val retryCount: Int = 0,
    val expiryTime: Long = 0,
    val valid: Boolean = false,
    val version: Int = 0
)
