/*
 * Runnable that calls the static gb.a with a stored gb instance and a String key fixed at
 * construction.
 */
package app.dispatch;

import com.inmobi.media.gb;

public final class KeyedTask implements Runnable {
    public final gb adSession;

    public final String key;

    public KeyedTask(gb adSession, String str) {
        this.adSession = adSession;
        this.key = str;
    }

    @Override
    public final void run() {
        gb.a(this.adSession, this.key);
    }
}
