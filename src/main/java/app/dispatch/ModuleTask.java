/*
 * Runnable that calls the static be.a with the be instance captured at construction.
 */
package app.dispatch;

import com.inmobi.media.be;

public final class ModuleTask implements Runnable {
    public final be moduleHelper;

    public ModuleTask(be moduleHelper) {
        this.moduleHelper = moduleHelper;
    }

    @Override
    public final void run() {
        be.a(this.moduleHelper);
    }
}
