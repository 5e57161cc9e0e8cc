package app.platform

import compat.PlatformImplementations
import compat.SdkAwareProvider

/** The platform implementations of the running SDK level. */
object Platform {
    @JvmField
    val implementation: PlatformImplementations = SdkAwareProvider()
}
