/*
 * Runnable that, when run, passes its stored listener to the static g_2.b_2.d.
 */
package com.applovin.impl.mediation;

public final class c1_2 implements Runnable {
    public final g_2.b_2 a;

    public c1_2(final g_2.b_2 listener) {
        a = listener;
    }

    @Override
    public final void run() {
        g_2.b_2.d(a);
    }
}
