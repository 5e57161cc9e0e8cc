// Stand-in for an internal class of the AppLovin SDK under the name the app's code uses (the served SDK's
// internals differ): just the members the app calls; ad work itself is only written to the Android log.
package com.applovin.impl.sdk;

import android.util.Log;

import com.applovin.impl.sdk.utils.d_2;

public class o_2 {
    private static volatile d_2.a_2 deviceInfo;
    private static volatile a_2 appSetId;

    public static void a(d_2.a_2 info) {
        deviceInfo = info;
    }

    public static void a(a_2 id) {
        appSetId = id;
        Log.d("AppLovin", "o_2 app set id " + id.id + " scope " + id.scope);
    }

    public static class a_2 {
        public final String id;
        public final int scope;

        public a_2(String id, int scope) {
            this.id = id;
            this.scope = scope;
        }
    }
}
