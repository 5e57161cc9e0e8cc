/*
 * Defines the base type for an ad view built on an AdContainer, whose config it copies at
 * construction. It keeps only a weak reference to its rendered View, so getView returns null
 * before setView or once that view is collected. Subclasses supply init, state, obstruction, view
 * creation and teardown, and the nested Renderer is enabled once by activate.
 */
package com.inmobi.media

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.iab.omid.library.inmobi.adsession.FriendlyObstructionPurpose
import com.inmobi.commons.core.configs.AdConfig
import java.lang.ref.WeakReference

abstract class BaseAdView(val container: AdContainer) {
    val adConfig: AdConfig = container.adConfig
    @JvmField
    var renderer: Renderer? = null
    /**
     * Weak, so holding this object does not keep the rendered view alive.
     */
    var viewRef: WeakReference<View>? = null

    abstract fun init(context: Context, creativeType: Byte)

    abstract fun setState(creativeType: Byte)

    abstract fun setObstructions(views: Map<View, FriendlyObstructionPurpose>)

    abstract fun createView(
        view: View?,
        repeat: ViewGroup?,
        afr: Boolean
    ): View

    open fun setView(view: View) {
        viewRef = WeakReference(view)
    }

    open fun getView(): View? {
        return if (null == viewRef) {
            null
        } else viewRef!!.get()
    }

    open fun getRenderer(): Renderer? {
        return renderer
    }

    open fun getOverlayView(): View? {
        return null
    }

    abstract fun destroy()

    open fun release() {
        // Clears only the reference; the view itself is left untouched.
        if (null != viewRef) {
            viewRef!!.clear()
        }
    }

    abstract class Renderer {
        open var enabled = false
        abstract fun renderView(
            adRelease: View?,
            contextManager: ViewGroup?,
            shouldOverrideUrl: Boolean,
            adShown: AdSession?
        ): View

        /**
         * Activates the renderer; later calls do nothing.
         */
        open fun activate() {
            if (enabled) {
                return
            }
            enabled = true
        }
    }
}
