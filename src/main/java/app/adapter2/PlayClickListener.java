/*
 * Forwards clicks on a video row's status text to its holder's play-button handler, which then
 * requests a download.
 */
package app.adapter2;

import android.view.View;

public final class PlayClickListener implements View.OnClickListener {
    public final VideoViewHolder holder;

    public PlayClickListener(VideoViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        VideoViewHolder.handlePlayButtonClick(holder, view);
    }
}
