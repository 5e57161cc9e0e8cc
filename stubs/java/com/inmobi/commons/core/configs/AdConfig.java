// Stand-in for an internal class of the InMobi ads SDK (not served by any registry; name as the app's
// code uses it): just the members the app calls.
package com.inmobi.commons.core.configs;

public class AdConfig {
    public static class ViewabilityConfig {
        private int visibilityThrottleMillis = 100;
        private int webVisibilityThrottleMillis = 1000;

        public int getVisibilityThrottleMillis() {
            return visibilityThrottleMillis;
        }

        public int getWebVisibilityThrottleMillis() {
            return webVisibilityThrottleMillis;
        }
    }
}
