/*
 * Runnable that calls the static m1_2.d with its stored m1_2; SessionTaskA calls m1_2.f on the
 * same type.
 */
package app.dispatch;

import com.inmobi.media.m1_2;

public final class SessionTaskB implements Runnable {

    public final m1_2 sessionHelper;

    public SessionTaskB(m1_2 sessionHelper) {
        this.sessionHelper = sessionHelper;
    }

    @Override
    public final void run() {
        m1_2.d(this.sessionHelper);
    }
}
