/*
 * Captures a b8_2 and a de instance and, when run, passes both to the static b8_2.a, so the call
 * can be posted and executed later.
 */
package app.dispatch;

import com.inmobi.media.b8_2;
import com.inmobi.media.de;

public final class HostValueTask implements Runnable {

    public final b8_2 adUnit;

    public final de baseAdView;

    public HostValueTask(b8_2 adUnit, de baseAdView) {
        this.adUnit = adUnit;
        this.baseAdView = baseAdView;
    }

    @Override
    public final void run() {
        b8_2.a(this.adUnit, this.baseAdView);
    }
}
