/*
 * Runnable that calls the static g6_2.a with its g6_2 instance; ServiceTaskB wraps g6_2.c instead.
 */
package app.dispatch;

import com.inmobi.media.g6_2;

public final class ServiceTaskA implements Runnable {
    public final g6_2 serviceHelper;

    public ServiceTaskA(g6_2 serviceHelper) {
        this.serviceHelper = serviceHelper;
    }

    @Override
    public final void run() {
        g6_2.a(this.serviceHelper);
    }
}
