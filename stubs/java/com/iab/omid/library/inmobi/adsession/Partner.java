// Stand-in for a class of the Open Measurement SDK that the InMobi ads SDK bundles (not served by any
// registry): just the members the app calls.
package com.iab.omid.library.inmobi.adsession;

public class Partner {
    private final String name;
    private final String version;

    private Partner(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public static Partner createPartner(String name, String version) {
        return new Partner(name, version);
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
