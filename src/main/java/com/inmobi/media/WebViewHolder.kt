package com.inmobi.media

import android.content.Context
import android.view.MotionEvent
import android.webkit.WebView
import android.webkit.WebViewClient

import com.safedk.android.analytics.brandsafety.DetectTouchUtils

/** Holds a [BigHost], its [WebViewClient] and the [WebView] created for it. */
class WebViewHolder(@JvmField val networkRequest: BigHost, @JvmField val webViewClient: WebViewClient) {

    /**
     * Starts null and stays null until a TrackedWebView is assigned, so readers must check it
     * first.
     */
    @JvmField var webView: TrackedWebView? = null

    /** WebView subclass that records whether it has been destroyed. */
    inner class TrackedWebView(context: Context) : WebView(context) {

        @JvmField var destroyed: Boolean = false

        override fun destroy() {
            // The flag is set before the superclass call, so it already reads true if that call
            // throws.
            destroyed = true
            super.destroy()
        }

        // Reports touches to the SafeDK brand-safety tracker.
        override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
            // The tracker sees every event first; the result still comes only from the superclass.
            DetectTouchUtils.webViewOnTouch("com.inmobi", this, event)
            return super.dispatchTouchEvent(event)
        }

        // The zero-size branch is never taken; measuring always goes to the superclass.
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            if (false) {
                setMeasuredDimension(0, 0)
                return
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
