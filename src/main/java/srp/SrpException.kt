package srp

/** A step of the SRP handshake got a reply it can not use. */
class SrpException(message: String, cause: Throwable? = null) : Exception(message, cause)
