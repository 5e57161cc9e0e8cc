/*
 * Captures an owner g_2, an ad and an Activity so that a later run() can pass all three to the
 * static g_2.u.
 */
package com.applovin.impl.mediation;

import android.app.Activity;

public final class c0_2 implements Runnable {
    public final g_2 a;
    public final com.applovin.impl.mediation.b.a_2 b;
    public final Activity c;

    public c0_2(final g_2 owner, final com.applovin.impl.mediation.b.a_2 ad, final Activity activity)    {
        a = owner;
        b = ad;
        c = activity;
    }

    @Override
    public final void run()
    {
        g_2.u(a, b, c);
    }
}
