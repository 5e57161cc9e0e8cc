/*
 * Forwards exceptions and messages to EventTracker, passing "remote" when a login is saved and
 * "remote_login" otherwise.
 */
package app.picker

import android.content.Context
import app.analytics.EventTracker

fun Context.logException(category: String, e: Exception) {
    EventTracker.reportException(this, if (hasSavedLogin()) "remote" else "remote_login", category, e)
}

fun Context.logMessage(category: String, detail: String? = null) {
    EventTracker.reportEventDetail(this, if (hasSavedLogin()) "remote" else "remote_login", category, detail)
}
