/*
 * Running it passes the wrapped action to the video holder, which runs it at once if the row is
 * attached or keeps it for later.
 */
package app.adapter2;

public final class AttachedRunnable implements Runnable {
    public final VideoViewHolder holder;
    public final Runnable action;

    public AttachedRunnable(VideoViewHolder holder, Runnable action) {
        this.holder = holder;
        this.action = action;
    }

    @Override
    public final void run() {
        VideoViewHolder.handleAttachedRunnable(holder, action);
    }
}
