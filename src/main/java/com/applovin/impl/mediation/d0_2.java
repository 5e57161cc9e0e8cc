/*
 * Holds a g_2 owner and an Activity, and on run() hands both to the static g_2.c call.
 */
package com.applovin.impl.mediation;

import android.app.Activity;

public final class d0_2 implements Runnable {
    public final g_2 a;
    public final Activity b;

    public d0_2(final g_2 owner, final Activity activity) {
        a = owner;
        b = activity;
    }

    @Override
    public final void run() {
        g_2.c(a, b);
    }
}
