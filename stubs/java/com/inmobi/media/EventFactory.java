// Stand-in for an internal class of the InMobi ads SDK (not served by any registry; name as the app's
// code calls it): just the member the app calls.
package com.inmobi.media;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventFactory {
    private EventFactory() {
    }

    /** An event's payload: its name, message and stack trace as one JSON text. */
    public static String createPayload(String name, String message, String trace) {
        try {
            return new JSONObject().put("name", name).put("message", message).put("trace", trace).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
