/*
 * Forwards clicks on a label's text view to its holder, which reports the holder's adapter
 * position as selected.
 */
package app.adapter2;

import android.view.View;

public final class LabelClickListener implements View.OnClickListener {
    public final LabelViewHolder holder;

    public LabelClickListener(LabelViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        LabelViewHolder.handleLabelClick(holder, view);
    }
}
