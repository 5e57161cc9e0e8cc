/*
 * Pairs an s0_2 instance with one ApplicationExitInfo record and, when run, hands both to the
 * static s0_2.a. HandlerTask instead calls the one-argument s0_2.a with the same type.
 */
package app.dispatch;

import android.app.ApplicationExitInfo;

import com.inmobi.media.s0_2;

public final class ExitInfoTask implements Runnable {
    public final s0_2 exitInfoHelper;

    public final ApplicationExitInfo exitInfo;

    public ExitInfoTask(s0_2 exitInfoHelper, ApplicationExitInfo applicationExitInfo) {
        this.exitInfoHelper = exitInfoHelper;
        this.exitInfo = applicationExitInfo;
    }

    @Override
    public final void run() {
        s0_2.a(this.exitInfoHelper, this.exitInfo);
    }
}
