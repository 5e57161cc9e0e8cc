// Stand-in for an internal class of the AppLovin SDK under the name the app's code uses (the served SDK's
// internals differ): just the members the app calls; ad work itself is only written to the Android log.
package com.applovin.impl.sdk.utils;

import android.content.Context;

public class e0_2 implements Runnable {
    private final Context context;

    public e0_2(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        AppSetIdHelper.start(context);
    }
}
