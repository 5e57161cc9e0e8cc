/*
 * Runnable that passes its stored HashMap to the static dd.b when it runs.
 */
package app.dispatch;

import com.inmobi.media.dd;

import java.util.HashMap;

public final class MapTaskA implements Runnable {

    public final HashMap map;

    public MapTaskA(HashMap hashMap) {
        this.map = hashMap;
    }

    @Override
    public final void run() {
        dd.b(this.map);
    }
}
