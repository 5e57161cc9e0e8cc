package app.adapter2;

/**
 * A download's progress for a row: when run, the holder draws it if it still displays that id.
 */
public final class RefreshTask implements Runnable {
    public final VideoViewHolder holder;
    public final long id;
    public final int progress;

    public RefreshTask(VideoViewHolder holder, long id, int progress) {
        this.holder = holder;
        this.id = id;
        this.progress = progress;
    }

    @Override
    public final void run() {
        VideoViewHolder.handleDownloadProgress(holder, id, progress);
    }
}
