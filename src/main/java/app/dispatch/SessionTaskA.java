/*
 * Runnable that calls the static m1_2.f with its stored m1_2; SessionTaskB calls m1_2.d on the
 * same type.
 */
package app.dispatch;

import com.inmobi.media.m1_2;

public final class SessionTaskA implements Runnable {

    public final m1_2 sessionHelper;

    public SessionTaskA(m1_2 sessionHelper) {
        this.sessionHelper = sessionHelper;
    }

    @Override
    public final void run() {
        m1_2.f(this.sessionHelper);
    }
}
