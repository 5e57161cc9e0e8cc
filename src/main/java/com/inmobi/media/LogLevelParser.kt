/*
 * Maps a log-level name to LogLevel, ignoring case, so "debug" gives DEBUG.
 */
package com.inmobi.media

object LogLevelParser {
    @JvmStatic
    fun parse(logLevel: String): LogLevel {
        if (logLevel.equals("DEBUG", true)) {
            return LogLevel.DEBUG
        } else if (logLevel.equals("STATE", true)) {
            return LogLevel.STATE
        } else if (logLevel.equals("INFO", true)) {
            return LogLevel.INFO
        } else if (logLevel.equals("ERROR", true)) {
            return LogLevel.ERROR
        }
        // Any other name, such as "warn", falls back to ERROR.
        return LogLevel.ERROR
    }
}
