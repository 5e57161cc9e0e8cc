// Stand-in for an internal class of the AppLovin SDK under the name the app's code uses (the served SDK's
// internals differ): just the members the app calls; ad work itself is only written to the Android log.
package com.applovin.impl.sdk.utils;

import android.content.Context;

public class d_2 {
    public static a_2 U(Context context) {
        return new a_2(context.getPackageName());
    }

    public static class a_2 {
        public final String packageName;

        public a_2(String packageName) {
            this.packageName = packageName;
        }
    }
}
