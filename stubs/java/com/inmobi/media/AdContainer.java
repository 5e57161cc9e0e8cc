// Stand-in for an internal class of the InMobi ads SDK (not served by any registry; name as the app's
// code uses it): just the members the app calls.
package com.inmobi.media;

import com.inmobi.commons.core.configs.AdConfig;

public class AdContainer {
    private final AdConfig adConfig;

    public AdContainer(AdConfig adConfig) {
        this.adConfig = adConfig;
    }

    public AdConfig getAdConfig() {
        return adConfig;
    }
}
