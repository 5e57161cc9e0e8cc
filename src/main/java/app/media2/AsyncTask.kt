/*
 * Runs a subclass's doInBackground on the Default dispatcher and passes its result to
 * onPostExecute on the Main dispatcher, after calling onPreExecute synchronously on the caller's
 * thread.
 */
package app.media2

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class AsyncTask<Params, Progress, Result> {
	private var cancelled = false

	protected open fun onPostExecute(result: Result) {}

	/** Runs on the calling (main) thread before the work starts. */
	protected open fun onPreExecute() {}

	fun execute(vararg params: Params) {
		onPreExecute()
		GlobalScope.launch(Dispatchers.Default) {
			val result = doInBackground(*params)
			withContext(Dispatchers.Main) {
				onPostExecute(result)
			}
		}
	}

	protected fun isCancelled() = cancelled

	protected open fun onProgressUpdate(vararg values: Progress) {}

	/**
	 * Each call starts its own coroutine on the Main dispatcher, so doInBackground does not wait
	 * for onProgressUpdate to run.
	 */
	protected fun publishProgress(vararg progress: Progress) {
		GlobalScope.launch(Dispatchers.Main) {
			onProgressUpdate(*progress)
		}
	}

	protected abstract fun doInBackground(vararg params: Params): Result
}
