/*
 * Holds a Context and, when run, passes it to the static od.e on whichever thread executes this
 * Runnable.
 */
package app.dispatch;

import android.content.Context;

import com.inmobi.media.od;

public final class ContextTask implements Runnable {
    public final Context context;

    public ContextTask(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        od.e(this.context);
    }
}
