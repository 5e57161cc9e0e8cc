/*
 * Passes its stored Map to dd.a; because the field is typed Map, overload choice can differ from
 * MapTaskB's HashMap call.
 */
package app.dispatch;

import com.inmobi.media.dd;

import java.util.Map;

public final class MapTaskC implements Runnable {

    public final Map map;

    public MapTaskC(Map map) {
        this.map = map;
    }

    @Override
    public final void run() {
        dd.a(this.map);
    }
}
