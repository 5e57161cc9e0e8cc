/*
 * Handler bound to a looper, the main one by default, that turns messages whose what is 1 into a
 * banner refresh and ignores all others.
 */
package com.inmobi.media

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.inmobi.ads.InMobiBanner

internal class BannerHandler(private val mInmobiBanner: InMobiBanner, looper: Looper) : Handler(looper) {
    companion object {
        private val TAG: String = BannerHandler::class.java.simpleName
    }

    constructor(mInmobiBanner: InMobiBanner) :
            this(mInmobiBanner, Looper.getMainLooper())

    override fun handleMessage(msg: Message) {
        if (msg.what == 1) {
            mInmobiBanner.refreshBanner()
        }
    }
}
