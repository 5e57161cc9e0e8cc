package app.tasks;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.adapter2.VideoViewHolder;
import app.ads.request.DownloadTask;

import java.lang.ref.WeakReference;

/**
 * Saves a row's video from its pending URL into a file, registered as "V" plus the row's id, and
 * reports progress to the row it is attached to: 0 to 100, or -1 when it failed.
 */
public class VideoSaveTask extends DownloadTask {
    private final long id;
    private WeakReference<VideoViewHolder> holder;

    public VideoSaveTask(@NonNull VideoViewHolder holder, @NonNull String path) {
        super("V" + holder.boundId, holder.pendingPath, path);
        this.id = holder.boundId;
        attach(holder);
    }

    /**
     * A recycled row showing this video again takes over the reports.
     */
    public synchronized void attach(@NonNull VideoViewHolder holder) {
        this.holder = new WeakReference<>(holder);
    }

    private void report(int progress) {
        final VideoViewHolder row;
        synchronized (this) {
            row = holder.get();
        }
        if (row != null) {
            row.postProgress(id, progress);
        }
    }

    @Override
    protected void onProgress(int progress, long totalBytes, long contentLength) {
        report(progress);
    }

    @Override
    protected void onStart() {
        report(100);
    }

    @Override
    protected void onError(int errorCode, @Nullable String error) {
        report(-1);
    }
}
