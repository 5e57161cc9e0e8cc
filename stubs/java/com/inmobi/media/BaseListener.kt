// Stand-in for an internal class of the InMobi ads SDK (not served by any registry; name as the app's
// code uses it): the ad container's listener, just the members the app overrides.
package com.inmobi.media

import com.inmobi.unification.sdk.model.Initialization.TimeoutConfigurations
import java.util.HashMap

abstract class BaseListener {
    abstract val timeoutConfigurations: TimeoutConfigurations

    abstract fun onAdLoaded()

    abstract fun onAdImpression(telemetryOnAdImpression: ClickCallback)

    abstract fun onAdScreenDisplayed(renderView: AdSession)

    abstract fun onAdScreenDismissed(renderView: AdSession)

    abstract fun onFullScreenEntered()

    abstract fun onRenderComplete()

    abstract fun onAdClicked(params: HashMap<Any, Any>)

    abstract fun onLog(log: String)
}
