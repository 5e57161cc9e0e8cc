/*
 * Holds one WindowInsets object and a Context and, when run, passes both to the static p3_2.a. The
 * insets used are those captured at construction, not whatever is current at run time.
 */
package app.dispatch;

import android.content.Context;
import android.view.WindowInsets;

import com.inmobi.media.p3_2;

public final class InsetsContextTask implements Runnable {
    public final WindowInsets windowInsets;

    public final Context context;

    public InsetsContextTask(WindowInsets windowInsets, Context context) {
        this.windowInsets = windowInsets;
        this.context = context;
    }

    @Override
    public final void run() {
        p3_2.a(this.windowInsets, this.context);
    }
}
