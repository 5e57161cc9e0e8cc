/*
 * Routes tagged log messages at INFO, ERROR, DEBUG and STATE levels to a ComponentHelper, which is
 * built and registered with LogRegistry unless disableController is set. A ConsoleLogger is built
 * unless disableConsole is set. Config updates, attribute puts and enable toggles reach the
 * controller only while its closed flag is unset. Disabling with no pending data unregisters and
 * drops the controller.
 */
package com.inmobi.media

import android.content.Context

class LogManager(
    context: Context,
    samplingRate: Double,
    logLevel: LogLevel,
    disableController: Boolean,
    disableConsole: Boolean,
    maxBufferSize: Int,
    flushInterval: Long,
    debugEnabled: Boolean
) : Logger2 {
    /**
     * Null when disableController was set or after the controller is dropped by setEnabled(false);
     * every log call is then a no-op.
     */
    var logController: ComponentHelper? = null
    var debugLogger: ConsoleLogger? = null

    init {
        if (!disableConsole) {
            debugLogger = ConsoleLogger()
        }

        if (!disableController) {
            logController = ComponentHelper(
                context,
                samplingRate,
                logLevel,
                flushInterval,
                maxBufferSize,
                debugEnabled
            )
            // Registration is undone by release and by setEnabled(false) when nothing is pending.
            LogRegistry.registry.register(logController!!)
        }
    }

    override fun release() {
        logController?.release()
        LogRegistry.registry.unregister(logController)
    }

    override fun updateConfig(config: LogSettings) {
        logController?.let {
            if (!it.closed.get()) {
                it.levelState.level = config.level
                it.settings.flushLimit = config.flushLimit
            }
        }
    }

    override fun logInfo(tag: String, message: String) {
        logController?.log(LogLevel.INFO, tag, message)
    }

    override fun logException(tag: String, message: String, error: Exception) {
        // The formatted error is appended after a newline, so the ERROR entry carries both the
        // message and the error text.
        logController?.log(
            LogLevel.ERROR,
            tag,
            message + "\nError: " + ErrorUtils.ThrowableFormatter.format(error)
        )
    }

    override fun setEnabled(enabled: Boolean) {
        logController?.let {
            if (!it.closed.get()) {
                it.enabled = enabled
            }
        }
        // Drops the controller once disabled and nothing is pending
        if (!enabled) {
            val hasPendingData = logController?.settings?.hasPending() == true
            if (!hasPendingData) {
                LogRegistry.registry.unregister(logController)
                // Nothing reassigns the field afterwards, so a later setEnabled(true) cannot
                // restore logging for this instance.
                logController = null
            }
        }
    }

    override fun flush() {
        logController?.flush()
    }

    override fun logError(tag: String, message: String) {
        logController?.log(LogLevel.ERROR, tag, message)
    }

    override fun logDebug(tag: String, message: String) {
        logController?.log(LogLevel.DEBUG, tag, message)
    }

    override fun putAttribute(key: String, value: String) {
        logController?.let {
            if (!it.closed.get()) {
                it.attributes.put(key, value)
            }
        }
    }

    override fun logStateChange(tag: String, message: String) {
        logController?.log(LogLevel.STATE, tag, message)
        debugLogger?.let {
            val debugState = "STATE_CHANGE: $message"
        }
    }
}
