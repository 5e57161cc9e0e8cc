/*
 * A polling visibility tracker for web content that reads its throttle interval from the web
 * viewability config, or uses 1000 ms when the config or its value is null.
 */
package com.inmobi.media

import android.view.View
import com.inmobi.commons.core.configs.AdConfig

internal class WebViewabilityTracker(
    visibilityChecker: VisibilityChecker,
    config: AdConfig.ViewabilityConfig?,
    impressionType: Byte,
    logger: Logger2?
) : PollingVisibilityTracker(visibilityChecker, config, impressionType, logger) {

    override val defaultThrottleMillis = 1000

    override fun getThrottleMillis(): Int =
        viewabilityConfig?.webVisibilityThrottleMillis ?: defaultThrottleMillis

    /**
     * Adds a view-based visibility check to the base checker.
     */
    internal interface WebVisibilityChecker : VisibilityChecker {
        fun isVisible(view: View): Boolean
    }
}
