// Stand-in for an internal class of the InMobi ads SDK (not served by any registry; name as the app's
// code uses it): just the members the app calls.
package com.inmobi.unification.sdk.model;

public class Initialization {
    public static class TimeoutConfigurations {
        private static final TimeoutConfigurations DEFAULT = new TimeoutConfigurations();

        public static TimeoutConfigurations getDefault() {
            return DEFAULT;
        }
    }
}
