package app.callbacks;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ads.request.InfoHash;

/**
 * What a video row asks of the page that lists it: play an item, run once the activity is ready,
 * refresh after a download changed state, and report a file that is gone.
 */
public interface ListCallback {
    void onPlayMedia(@NonNull String playerKey, @NonNull String uriString, boolean autoplay,
            InfoHash torrentId, int mediaType, long pos, @Nullable String mediaId, boolean useExternal);

    void runOnActivity(@NonNull Runnable modalCallback);

    void onLibraryRefresh();

    void onFileMissing();
}
