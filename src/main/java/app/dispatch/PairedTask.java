/*
 * Holds a b9_2 and a c9_2 and, when run, passes both, first then second, to the static l9.a, a
 * method on a third class.
 */
package app.dispatch;

import com.inmobi.media.b9_2;
import com.inmobi.media.c9_2;
import com.inmobi.media.l9;

public final class PairedTask implements Runnable {

    public final b9_2 first;

    public final c9_2 second;

    public PairedTask(b9_2 pairedItemA, c9_2 pairedItemB) {
        this.first = pairedItemA;
        this.second = pairedItemB;
    }

    @Override
    public final void run() {
        l9.a(this.first, this.second);
    }
}
