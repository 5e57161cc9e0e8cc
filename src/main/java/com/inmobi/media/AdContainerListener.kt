/*
 * Relays render-view events from a BaseListener to whatever render listener the owning Component
 * holds when each event arrives. Each callback reads owner.renderListener afresh and does nothing
 * if it is null. The AdSession and click-parameter arguments are never passed on. Only render
 * completion is gated on the owner's state.
 */
package com.inmobi.media

import com.inmobi.unification.sdk.model.Initialization.TimeoutConfigurations
import java.util.HashMap

/**
 * Forwards render view callbacks to the owner's render listener.
 */
class AdContainerListener(val owner: Component) : BaseListener() {
    override val timeoutConfigurations: TimeoutConfigurations
        /**
         * Gets the timeout configuration.
         *
         * @return The default timeout configuration.
         */
        get() {
            return TimeoutConfigurations.getDefault()
        }

    override fun onAdLoaded() {
        // Read on every call rather than cached, so a listener that is replaced or cleared on the
        // owner takes effect from the next event.
        val rl = owner.renderListener
        rl?.onAdLoaded()
    }

    override fun onAdImpression(telemetryOnAdImpression: ClickCallback) {
        val rl = owner.renderListener
        rl?.onAdImpression(telemetryOnAdImpression)
    }

    override fun onAdScreenDisplayed(renderView: AdSession) {
        val rl = owner.renderListener
        rl?.onAdScreenDisplayed()
    }

    override fun onAdScreenDismissed(renderView: AdSession) {
        val rl = owner.renderListener
        rl?.onAdScreenDismissed()
    }

    override fun onFullScreenEntered() {
        val rl = owner.renderListener
        rl?.onFullScreenEntered()
    }

    /**
     * Forwarded only while the owner's state is 0.
     */
    override fun onRenderComplete() {
        if (owner.state == 0) {
            val rl = owner.renderListener
            rl?.onRenderComplete()
        }
    }

    /**
     * The params map is dropped, so the listener learns only that a click happened.
     */
    override fun onAdClicked(params: HashMap<Any, Any>) {
        val rl = owner.renderListener
        rl?.onAdClicked()
    }

    override fun onLog(log: String) {
        val rl = owner.renderListener
        rl?.onLog(log)
    }
}
