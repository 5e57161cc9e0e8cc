/*
 * Runs a Runnable as a FutureTask that compares by its priority's value, so sorting places tasks
 * with lower values first.
 */
package com.inmobi.media

import java.util.concurrent.FutureTask

class PriorityFutureTask<T> : FutureTask<T?>, Comparable<Any> {
    @Volatile
    @JvmField
    var priority: PingCallback

    constructor(runnable: Runnable, result: T?, priority: PingCallback) : super(runnable, result) {
        this.priority = priority
    }

    override fun compareTo(other: Any): Int {
        // Throws ClassCastException for any argument that is not a PriorityFutureTask.
        val otherFutureTask = other as PriorityFutureTask<*>
        return this.priority.value.compareTo(otherFutureTask.priority.value)
    }
}
