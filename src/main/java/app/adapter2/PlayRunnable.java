/*
 * Runnable handed to the activity that asks the video holder to play its downloaded file.
 */
package app.adapter2;

public final class PlayRunnable implements Runnable {
    public final VideoViewHolder holder;

    public PlayRunnable(VideoViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void run() {
        VideoViewHolder.handlePlayRequest(holder);
    }
}
