/*
 * Measures how long a reply has waited since checkStalled first started the clock, and tells
 * stallListener when the wait reaches one second and when it ends. Callers check while waiting and
 * call resume once data moves again, which resets the clock. Listener events need both a listener
 * and a torrentHash; otherwise only debug logs appear.
 */
package app.http

import app.ads.request.InfoHash
import app.ads.request.Logger2
import java.util.concurrent.TimeUnit

internal abstract class StallTracker {

	protected abstract val torrentHash: InfoHash?
	protected abstract val stallListener: ActionCallback?
	protected abstract val index: Int

	private var stalled: Boolean = false
	private var lastActivity: Long = 0
	private var tag: String? = null

	/**
	 * First call at t returns 0; a call at t+1200 returns 1200 and fires STALLED once; a call at
	 * t+1500 returns 1500 without firing again.
	 */
	protected fun checkStalled(tag: String): Long {
		val now = System.currentTimeMillis()

		if (lastActivity == 0L) {
			stalled = false
			lastActivity = now
			this.tag = tag
			return 0
		}

		val timeForReply = now - lastActivity
		if (timeForReply >= TimeUnit.SECONDS.toMillis(1) && !stalled) {
			stalled = true
			Logger2.printDebug(tag, "output stalled")

			stallListener?.let {
				torrentHash?.let { hash -> it.onStallStateChanged(hash, index, StallState.STALLED, lastActivity, 0L) }
			}
		}

		return timeForReply
	}

	/**
	 * Returns true only if a wait was being timed; RESUMED, and TERMINATED when complete, are sent
	 * only if STALLED was reported for that wait.
	 */
	protected fun resume(complete: Boolean): Boolean {
		if (lastActivity != 0L) {
			val now = System.currentTimeMillis()
			if (stalled) {
				val timeForReply = now - lastActivity
				stalled = false
				tag?.let { Logger2.printDebug(it, "output resuming, was stalled $timeForReply ms") }

				stallListener?.let { listener ->
					torrentHash?.let { hash ->
						listener.onStallStateChanged(hash, index, StallState.RESUMED, lastActivity, timeForReply)

						if (complete) {
							listener.onStallStateChanged(hash, index, StallState.TERMINATED, lastActivity, timeForReply)
						}
					}
				}
			}

			lastActivity = 0
			tag = null
			return true
		}
		return false
	}

}
