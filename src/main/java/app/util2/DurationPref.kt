package app.util2

import java.util.concurrent.TimeUnit

/**
 * Timestamp pref that also holds a duration, kept in milliseconds.
 */
open class DurationPref(key: String,
                        durationIn: Long,
                        unit: TimeUnit): TimestampPref(key) {

    /**
     * Converted once at construction. For example 2 with HOURS gives 7200000.
     */
    private val durationMillis = unit.toMillis(durationIn)

}
