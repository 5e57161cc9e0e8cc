/*
 * Runnable that passes its s0_2 instance to the one-argument static s0_2.a, unlike ExitInfoTask's
 * two-argument call.
 */
package app.dispatch;

import com.inmobi.media.s0_2;

public final class HandlerTask implements Runnable {
    public final s0_2 exitInfoHelper;

    public HandlerTask(s0_2 exitInfoHelper) {
        this.exitInfoHelper = exitInfoHelper;
    }

    @Override
    public final void run() {
        s0_2.a(this.exitInfoHelper);
    }
}
