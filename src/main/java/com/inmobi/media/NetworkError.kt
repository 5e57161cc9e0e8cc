/*
 * Immutable pairing of an error code with an optional message, compared and hashed by both fields.
 */
package com.inmobi.media

class NetworkError(val errorCode: ErrorCode, val errorMessage: String?) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is NetworkError) return false

    if (errorCode != other.errorCode) return false
    if (errorMessage != other.errorMessage) return false

    return true
  }

  override fun hashCode(): Int {
    var result = errorCode.hashCode()
    // A null message contributes 0, so two errors with the same code and null messages are equal
    // and hash alike.
    result = 31 * result + (errorMessage?.hashCode() ?: 0)
    return result
  }

  override fun toString(): String {
    return "NetworkError(errorCode=$errorCode, errorMessage=$errorMessage)"
  }
}
