/*
 * Stores a url String, a Map, a boolean, an e5_2 and a w1_2, then on run calls h2_2.a with them in
 * constructor order, url first. This five-argument h2_2.a is a different overload from the
 * four-argument one RequestTask calls, which takes the e5_2 first.
 */
package app.dispatch;

import com.inmobi.media.e5_2;
import com.inmobi.media.h2_2;
import com.inmobi.media.w1_2;

import java.util.Map;

public final class RequestMapTask implements Runnable {

    public final e5_2 callback;
    public final w1_2 parent;
    public final String url;
    public final Map params;
    public final boolean flag;

    public RequestMapTask(String url, Map params, boolean flag, e5_2 callback,
            w1_2 parent) {
        this.url = url;
        this.params = params;
        this.flag = flag;
        this.callback = callback;
        this.parent = parent;
    }

    @Override
    public final void run() {
        h2_2.a(url, params, flag, callback, parent);
    }
}
