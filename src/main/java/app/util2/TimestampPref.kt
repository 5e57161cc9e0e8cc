package app.util2

import android.content.Context

/**
 * Saves the current time as the value of the pref.
 */
open class TimestampPref(key: String): LongPreference(key) {

    /**
     * Stores wall-clock milliseconds, so the value shifts if the device clock changes.
     */
    fun saveCurrentTime(context: Context) {
        write(context, currentTimeMillis)
    }

}
