// Stand-in for an internal class of the InMobi ads SDK (not served by any registry; name as the app's
// code uses it): just the members the app calls.
package com.inmobi.media;

public class RequestPolicy {
    public static RequestPolicy build() {
        return new RequestPolicy();
    }
}
