/*
 * Runnable that calls the static vd.a with the vd instance captured at construction.
 */
package app.dispatch;

import com.inmobi.media.vd;

public final class ViewTask implements Runnable {
    public final vd viewHelper;

    public ViewTask(vd viewHelper) {
        this.viewHelper = viewHelper;
    }

    @Override
    public final void run() {
        vd.a(this.viewHelper);
    }
}
