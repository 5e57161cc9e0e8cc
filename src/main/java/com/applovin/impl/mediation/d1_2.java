/*
 * Captures a listener, an initialization status and a message, in the order g_2.c_2.a takes them,
 * so that run() can deliver them later.
 */
package com.applovin.impl.mediation;

import com.applovin.mediation.adapter.MaxAdapter;

public final class d1_2 implements Runnable {
    public final g_2.c_2 a;
    public final String c;
    public final MaxAdapter.InitializationStatus b;

    public d1_2(final g_2.c_2 listener, final MaxAdapter.InitializationStatus status, final String message) {
        a = listener;
        b = status;
        c = message;
    }

    @Override
    public final void run() {
        g_2.c_2.a(a, b, c);
    }
}
