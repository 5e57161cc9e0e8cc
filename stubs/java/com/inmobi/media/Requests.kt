// Stand-ins for internal classes of the InMobi ads SDK's request queue (not served by any registry; names
// as the app's code uses them): a request's priority, the executors and the task that runs a request.
package com.inmobi.media

import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

open class Request<T>(val priority: Priority) {
    enum class Priority { HIGH, NORMAL }
}

object ExecutorHolder {
    @JvmField
    val highPriorityExecutor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    @JvmField
    val normalExecutor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
}

class RequestTask(val request: Request<*>, val reschedule: (Request<*>, Long) -> Unit) : Runnable {
    override fun run() {
        Log.d("InMobi", "request ${request.priority}")
    }
}
