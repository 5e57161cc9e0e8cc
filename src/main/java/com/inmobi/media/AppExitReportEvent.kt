package com.inmobi.media

/**
 * With no description, the payload text reads "reason - 9 description - ApplicationExit".
 */
class AppExitReportEvent(val reason: Int, description: String?, trace: String) : GameEvent(
    null,
    "AppExitReasonReporting",
    "AppExitReasonEvent",
    EventFactory.createPayload(
        "AppExitEvent",
        "reason - " + reason + " description - " + (description
            ?: "ApplicationExit"),
        trace,
        null,
        8
    ),
    1
) {
     val trace: String = trace

}
