// Stand-in for a class of the Open Measurement SDK that the InMobi ads SDK bundles (not served by any
// registry): just the members the app calls.
package com.iab.omid.library.inmobi.adsession;

public class VerificationScriptResource {
}
