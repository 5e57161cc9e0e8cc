/*
 * Click listener that binds an o8_2 and a c8 at construction. On each click it passes both, plus
 * the clicked view, to the static o8_2.a.
 */
package app.dispatch;

import android.view.View;

import com.inmobi.media.c8;
import com.inmobi.media.o8_2;

public final class ClickTask implements View.OnClickListener {

    public final o8_2 clickHelper;

    public final c8 asset;

    public ClickTask(o8_2 clickHelper, c8 asset) {
        this.clickHelper = clickHelper;
        this.asset = asset;
    }

    @Override
    public final void onClick(View view) {
        o8_2.a(this.clickHelper, this.asset, view);
    }
}
