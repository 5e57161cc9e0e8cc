package app.tasks;

import androidx.annotation.NonNull;

import app.adapter2.VideoViewHolder;
import app.ads.request.DownloadTask;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Saves a row's thumbnail from its URL into the cover file, registered as "T" plus the row's id,
 * and shows it in the row it is attached to once saved.
 */
public class ThumbnailSaveTask extends DownloadTask {
    private final long id;
    private WeakReference<VideoViewHolder> holder;

    public ThumbnailSaveTask(@NonNull VideoViewHolder holder, @NonNull String url, @NonNull File coverFile) {
        super("T" + holder.boundId, url, coverFile.getAbsolutePath());
        this.id = holder.boundId;
        attach(holder);
    }

    public synchronized void attach(@NonNull VideoViewHolder holder) {
        this.holder = new WeakReference<>(holder);
    }

    @Override
    protected void onStart() {
        final VideoViewHolder row;
        synchronized (this) {
            row = holder.get();
        }
        if (row != null) {
            row.postThumbnail(id, path);
        }
    }
}
