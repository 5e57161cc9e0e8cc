/*
 * Runs requests after a delay, on an executor picked by priority. Each request is wrapped in a
 * RequestTask that holds ScheduleAction, so a running task can call scheduleRequest again to run
 * later.
 */
package com.inmobi.media

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

internal object RequestHolder {

    private val TAG: String = RequestHolder::class.java.simpleName

    /**
     * Backed by a ConcurrentHashMap, so threads can add and remove entries without extra locking.
     */
    val requests: MutableSet<Request<*>> = Collections.newSetFromMap(ConcurrentHashMap())

    fun scheduleRequest(request: Request<*>, delay: Long) {
        // The delay is in milliseconds, so 500 runs the task after half a second.
        when (request.priority) {
            Request.Priority.HIGH -> ExecutorHolder.highPriorityExecutor
            Request.Priority.NORMAL -> ExecutorHolder.normalExecutor
        }
            .schedule(RequestTask(request, ScheduleAction), delay, TimeUnit.MILLISECONDS)
    }

    // Lets a running task put its request back on the matching executor.
    private object ScheduleAction : (Request<*>, Long) -> Unit {
        override fun invoke(request: Request<*>, delay: Long) {
            scheduleRequest(request, delay)
        }
    }
}
