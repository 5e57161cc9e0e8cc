/*
 * Forwards clicks on a video row's action image to its holder's status-click handler, which then
 * requests a download.
 */
package app.adapter2;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    public final VideoViewHolder holder;

    public ActionClickListener(VideoViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        VideoViewHolder.handleStatusClick(holder, view);
    }
}
