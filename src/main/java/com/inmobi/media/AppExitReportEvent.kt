/*
 * Wraps an app exit as a GameEvent whose payload joins the reason, the description (null becomes
 * "ApplicationExit") and the trace.
 */
package com.inmobi.media

class AppExitReportEvent(val reason: Int, description: String?, trace: String) : GameEvent(
    componentType = "AppExitReasonReporting",
    eventType = "AppExitReasonEvent",
    adAssetId = EventFactory.createPayload(
        "AppExitEvent",
        "reason - " + reason + " description - " + (description
            ?: "ApplicationExit"),
        trace
    )
) {
     val trace: String = trace

}
