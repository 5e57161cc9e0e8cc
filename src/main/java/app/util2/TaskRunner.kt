package app.util2

import callback.Action
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Background pool for short tasks that must not run on the UI thread.
 */
object TaskRunner {
    private val executor: ExecutorService = Executors.newCachedThreadPool()

    @JvmStatic
    fun submit(task: () -> Unit): Future<Unit> = executor.submit<Unit> { task() }

    /** Runs the action on the calling thread. */
    @JvmStatic
    fun runBlock(action: Action) {
        action.execute()
    }
}
