/*
 * A BaseEvent that also keeps its source; toString prints only the type.
 */
package com.inmobi.media

internal class TrackingEvent(eventType: String, eventData: String?, val eventSource: String) :
    BaseEvent(eventType, eventData) {

    override fun toString(): String {
        return "$eventType "
    }
}
