/*
 * Attaches a suppressed exception with Throwable.addSuppressed when the Android SDK level, read by
 * reflection, is 19 or higher, and otherwise uses the PlatformImplementations fallback.
 */
package compat2

import compat.PlatformImplementations

/** Adds suppressed exceptions natively when the Android SDK level supports it. */
@Suppress("unused")
open class ThrowableSuppressor : PlatformImplementations() {
	override fun addSuppressed(cause: Throwable, exception: Throwable) {
		if (isSdkAtLeast(19)) {
			cause.addSuppressed(exception)
		} else {
			super.addSuppressed(cause, exception)
		}
	}

	private fun isSdkAtLeast(sdk: Int): Boolean {
		val deviceSdk = SdkVersion.sdkInt
		// If no level can be read, for example off Android, the level counts as supported.
		return deviceSdk == null || deviceSdk >= sdk
	}

	private object SdkVersion {
		val sdkInt: Int? = runCatching {
			(Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) as? Int)
		}.getOrNull()?.takeIf { it > 0 }
	}
}
