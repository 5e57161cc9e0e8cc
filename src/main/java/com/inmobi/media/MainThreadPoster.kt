package com.inmobi.media

import android.os.Handler
import android.os.Looper

/**
 * Posts runnables to a lazily created handler bound to the main looper.
 */
internal object MainThreadPoster {
    /**
     * Created on first use, so loading this object never touches the main looper.
     */
    private val mainHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    @JvmStatic
    fun post(runnable: Runnable) {
        mainHandler.post(runnable)
    }

    @JvmStatic
    fun postDelayed(runnable: Runnable, delayMillis: Long) {
        mainHandler.postDelayed(runnable, delayMillis)
    }
}
