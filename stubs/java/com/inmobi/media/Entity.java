// Stand-in for an internal class of the InMobi ads SDK (not served by any registry; name as the app's
// code uses it): just the members the app calls.
package com.inmobi.media;

import org.json.JSONArray;

public class Entity {
    private final JSONArray array;

    public Entity(Entity ad, JSONArray array) {
        this.array = array;
    }
}
