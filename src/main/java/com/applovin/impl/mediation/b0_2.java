/*
 * Runnable that defers one static call, g_2.k, on its captured owner.
 */
package com.applovin.impl.mediation;

public final class b0_2 implements Runnable {
    public final g_2 a;

    public b0_2(final g_2 owner) {
        a = owner;
    }

    @Override
    public final void run() {
        g_2.k(a);
    }
}
