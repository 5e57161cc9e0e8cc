// Stand-in for a class of the Open Measurement SDK that the InMobi ads SDK bundles (not served by any
// registry): just the members the app calls.
package com.iab.omid.library.inmobi.adsession;

import java.util.List;

/** What a native ad session is measured with: partner, script, verification resources, content. */
public class AdSessionContext {
    private final Partner partner;
    private final String omidJs;
    private final List<VerificationScriptResource> resources;
    private final String contentUrl;
    private final String customReferenceData;

    private AdSessionContext(Partner partner, String omidJs, List<VerificationScriptResource> resources, String contentUrl, String customReferenceData) {
        this.partner = partner;
        this.omidJs = omidJs;
        this.resources = resources;
        this.contentUrl = contentUrl;
        this.customReferenceData = customReferenceData;
    }

    public static AdSessionContext createNativeAdSessionContext(Partner partner, String omidJs, List<VerificationScriptResource> resources, String contentUrl, String customReferenceData) {
        return new AdSessionContext(partner, omidJs, resources, contentUrl, customReferenceData);
    }
}
