/*
 * Turns visibility tracking into polling: each finished check schedules another, and the throttle
 * comes from the viewability config.
 */
package com.inmobi.media

import com.inmobi.commons.core.configs.AdConfig

open class PollingVisibilityTracker(
    visibilityChecker: VisibilityTracker.VisibilityChecker,
    var viewabilityConfig: AdConfig.ViewabilityConfig?,
    percentageViewThreshold: Byte,
    val logger: Logger2?
) : VisibilityTracker(visibilityChecker, percentageViewThreshold, logger) {

    // Used when the config gives no throttle value.
    open val defaultThrottleMillis = 100

    override fun getThrottleMillis(): Int {
        // When the config yields no value, defaultThrottleMillis is used, which is 100 unless a
        // subclass overrides it.
        return viewabilityConfig?.visibilityThrottleMillis ?: defaultThrottleMillis
    }

    override fun onPostVisibilityCheck() {
        logger?.log("PollingVisibilityTracker", "onPostVisibilityCheck")
        scheduleNextVisibilityCheck();
    }
}
