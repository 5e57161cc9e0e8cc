/*
 * Captures nine arguments at construction and replays them, unchanged and in the same order, as
 * one static call to e4_2.a when run. This lets that call be handed to any executor or handler as
 * a plain Runnable.
 */
package app.dispatch;

import com.inmobi.media.c4_2;
import com.inmobi.media.e4_2;
import com.inmobi.media.f4_2;
import com.inmobi.media.id;
import com.inmobi.media.s9;

public final class BigTask implements Runnable {

    public final s9 host;

    public final int intParam;

    public final c4_2 configHelper;

    public final String stringParam;

    public final int secondIntParam;

    public final long longParam;

    public final id idMaskConfigHolder;

    public final f4_2 optionsHelper;

    public final boolean flag;

    public BigTask(s9 bigHost, int i, c4_2 configHelper, String str, int i2, long j, id idMaskConfigHolder, f4_2 optionsHelper, boolean z) {
        this.host = bigHost;
        this.intParam = i;
        this.configHelper = configHelper;
        this.stringParam = str;
        this.secondIntParam = i2;
        this.longParam = j;
        this.idMaskConfigHolder = idMaskConfigHolder;
        this.optionsHelper = optionsHelper;
        this.flag = z;
    }

    @Override
    public final void run() {
        // Argument order here must match the e4_2.a signature. intParam and secondIntParam are
        // both ints, so swapping them would still compile and pass the wrong values silently.
        e4_2.a(this.host, this.intParam, this.configHelper, this.stringParam, this.secondIntParam, this.longParam, this.idMaskConfigHolder, this.optionsHelper, this.flag);
    }
}
