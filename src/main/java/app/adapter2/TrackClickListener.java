/*
 * Carries a track row holder and the position listener into a click callback, so a row tap reports
 * that row's adapter position.
 */
package app.adapter2;

import android.view.View;

import app.callbacks.IntValueListener;

public final class TrackClickListener implements View.OnClickListener {
    public final TrackViewHolder holder;
    public final IntValueListener listener;

    public TrackClickListener(TrackViewHolder holder, IntValueListener listener) {
        this.holder = holder;
        this.listener = listener;
    }

    @Override
    public final void onClick(View view) {
        TrackViewHolder.handleItemClick(holder, listener, view);
    }
}
