/*
 * Holds a WeakReference and, when run, passes the reference itself, not its referent, to the
 * static o8_2.b, so the referent may already be cleared.
 */
package app.dispatch;

import com.inmobi.media.o8_2;

import java.lang.ref.WeakReference;

public final class WeakRefTaskA implements Runnable {
    public final WeakReference reference;

    public WeakRefTaskA(WeakReference weakReference) {
        this.reference = weakReference;
    }

    @Override
    public final void run() {
        o8_2.b(this.reference);
    }
}
