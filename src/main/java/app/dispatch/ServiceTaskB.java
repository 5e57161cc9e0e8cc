/*
 * Runnable that calls the static g6_2.c with its g6_2 instance; ServiceTaskA wraps g6_2.a on the
 * same type.
 */
package app.dispatch;

import com.inmobi.media.g6_2;

public final class ServiceTaskB implements Runnable {
    public final g6_2 serviceHelper;

    public ServiceTaskB(g6_2 serviceHelper) {
        this.serviceHelper = serviceHelper;
    }

    @Override
    public final void run() {
        g6_2.c(this.serviceHelper);
    }
}
