/*
 * View click listener that forwards each click, with the clicked view, to the static s4_2.a along
 * with the s4_2 instance given at construction.
 */
package app.dispatch;

import android.view.View;

import com.inmobi.media.s4_2;

public final class ClickForwardTask implements View.OnClickListener {

    public final s4_2 clickListenerHelper;

    public ClickForwardTask(s4_2 clickListenerHelper) {
        this.clickListenerHelper = clickListenerHelper;
    }

    @Override
    public final void onClick(View view) {
        s4_2.a(this.clickListenerHelper, view);
    }
}
