/*
 * Defers a call to the static o2_2.b_2.a with the List given at construction.
 */
package app.dispatch;

import com.inmobi.media.o2_2;

import java.util.List;

public final class ListTask implements Runnable {
    public final List list;

    public ListTask(List list) {
        this.list = list;
    }

    @Override
    public final void run() {
        o2_2.b_2.a(this.list);
    }
}
