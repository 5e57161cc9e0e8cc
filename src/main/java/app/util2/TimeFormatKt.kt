/*
 * Formats a duration given in this time unit as mm:ss, or as hh:mm:ss once it reaches an hour.
 */
@file:JvmName("TimeFormatKt")

package app.util2

import java.util.Locale
import java.util.concurrent.TimeUnit

inline fun TimeUnit.formatDuration(duration: Long): String {
    val seconds = toSeconds(duration).toInt() % 60
    val minutes = toMinutes(duration).toInt() % 60
    // Hours are not wrapped, so 90061 seconds gives 25:01:01 and 61 seconds gives 01:01; Locale.US
    // keeps the digits ASCII.
    val hours = (toHours(duration)).toInt()
    return if (hours == 0) String.format(Locale.US, "%02d:%02d", minutes, seconds)
    else String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
}
