// Stand-in for an internal class of the InMobi ads SDK (not served by any registry; name as the app's
// code uses it): just the members the app calls.
package com.inmobi.media;

/** A task priority: tasks are ordered by value. */
public class PingCallback {
    private final int value;

    public PingCallback(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
