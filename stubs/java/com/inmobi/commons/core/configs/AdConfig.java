// Stand-in for an internal class of the InMobi ads SDK (not served by any registry; name as the app's
// code uses it): just the members the app calls.
package com.inmobi.commons.core.configs;

public class AdConfig {
    private final ViewabilityConfig viewability = new ViewabilityConfig();

    public ViewabilityConfig getViewability() {
        return viewability;
    }

    public static class ViewabilityConfig {
        private int visibilityThrottleMillis = 100;
        private int webVisibilityThrottleMillis = 1000;
        private final OmidConfig omidConfig = new OmidConfig();

        public int getVisibilityThrottleMillis() {
            return visibilityThrottleMillis;
        }

        public int getWebVisibilityThrottleMillis() {
            return webVisibilityThrottleMillis;
        }

        public OmidConfig getOmidConfig() {
            return omidConfig;
        }
    }

    public static class OmidConfig {
        private String partnerKey = "Inmobi";

        public String getPartnerKey() {
            return partnerKey;
        }
    }
}
