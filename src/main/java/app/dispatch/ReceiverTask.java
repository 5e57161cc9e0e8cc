/*
 * Stores a Context and a w0_2$c and, when run, passes both to the static w0_2$c.a, moving that
 * call onto whatever thread executes this Runnable.
 */
package app.dispatch;

import android.content.Context;

import com.inmobi.media.w0_2$c;

public final class ReceiverTask implements Runnable {
    public final Context context;

    public final w0_2$c receiverHelper;

    public ReceiverTask(Context context, w0_2$c receiverHelper) {
        this.context = context;
        this.receiverHelper = receiverHelper;
    }

    @Override
    public final void run() {
        w0_2$c.a(this.context, this.receiverHelper);
    }
}
