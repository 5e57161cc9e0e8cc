/*
 * Carries a now-playing row holder and the position listener into a click callback, so a tap on
 * the row reports that row's adapter position.
 */
package app.adapter2;

import android.view.View;

import app.callbacks.IntValueListener;

public final class NowPlayingClickListener implements View.OnClickListener {
    public final NowPlayingViewHolder holder;
    public final IntValueListener listener;

    public NowPlayingClickListener(NowPlayingViewHolder holder, IntValueListener listener) {
        this.holder = holder;
        this.listener = listener;
    }

    @Override
    public final void onClick(View view) {
        NowPlayingViewHolder.handleItemClick(holder, listener, view);
    }
}
