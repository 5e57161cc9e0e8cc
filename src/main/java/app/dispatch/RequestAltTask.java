/*
 * Replays four stored values as h2_2.b(callback, url, flag, parent) when run. It differs from
 * RequestTask only in calling h2_2.b rather than h2_2.a, so the two must not be swapped.
 */
package app.dispatch;

import com.inmobi.media.e5_2;
import com.inmobi.media.h2_2;
import com.inmobi.media.w1_2;

public final class RequestAltTask implements Runnable {
    public final e5_2 callback;

    public final w1_2 parent;

    public final boolean flag;

    public final String url;

    public RequestAltTask(e5_2 logger2, String str, boolean z, w1_2 clickHandler) {
        this.callback = logger2;
        this.url = str;
        this.flag = z;
        this.parent = clickHandler;
    }

    @Override
    public final void run() {
        h2_2.b(this.callback, this.url, this.flag, this.parent);
    }
}
