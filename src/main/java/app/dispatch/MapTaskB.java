/*
 * Passes its stored HashMap to dd.a; if dd.a is overloaded, the HashMap field type decides at
 * compile time which version runs.
 */
package app.dispatch;

import com.inmobi.media.dd;

import java.util.HashMap;

public final class MapTaskB implements Runnable {

    public final HashMap map;

    public MapTaskB(HashMap hashMap) {
        this.map = hashMap;
    }

    @Override
    public final void run() {
        dd.a(this.map);
    }
}
