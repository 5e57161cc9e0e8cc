package app.http

import app.ads.request.InfoHash

/**
 * Hears when reading a torrent file stalls for want of data, resumes, or gives up.
 */
interface ActionCallback {
	/**
	 * @param since when the wait began (ms since the epoch)
	 * @param duration how long it lasted (ms), 0 while it goes on
	 */
	fun onStallStateChanged(hash: InfoHash, index: Int, state: StallState, since: Long, duration: Long)
}
