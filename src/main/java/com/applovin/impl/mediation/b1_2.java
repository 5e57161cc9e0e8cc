/*
 * Captures a listener and a Bundle so that a later run() can pass both to the static g_2.b_2.a.
 */
package com.applovin.impl.mediation;

import android.os.Bundle;

public final class b1_2 implements Runnable {
    public final g_2.b_2 a;
    public final Bundle b;

    public b1_2(final g_2.b_2 listener, final Bundle extras) {
        a = listener;
        b = extras;
    }

    @Override
    public final void run() {
        g_2.b_2.a(a, b);
    }
}
