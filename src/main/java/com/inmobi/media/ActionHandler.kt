/*
 * Subclasses implement start and stop, and report each GameEvent to the OnResultListener given at
 * construction.
 */
package com.inmobi.media

/**
 * Base class for action handlers.
 */
abstract class ActionHandler(@JvmField val listener: OnResultListener) {

    abstract fun start()

    abstract fun stop()

    interface OnResultListener {
        fun onResult(eventType: GameEvent)
    }
}
