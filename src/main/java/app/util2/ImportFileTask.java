package app.util2;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ads.request.FileType;
import app.ads.request.InfoHash;
import app.media2.FileEntry;
import app.media2.TorrentDatabase;
import app.media2.TorrentEntity;
import app.media2.WeakOwnerTask;

/**
 * Looks up the torrent, file row and media row of one file of a torrent in the background, then
 * hands their ids and the file's mime type to startSaveTask on the main thread. A missing torrent
 * or file gives no call.
 */
public class ImportFileTask extends WeakOwnerTask<Context, ImportFileTask.FileIds> {

    static final class FileIds {
        final long torrentId;
        final long fileId;
        final long trackId;
        @NonNull final String trackType;

        FileIds(long torrentId, long fileId, long trackId, @NonNull String trackType) {
            this.torrentId = torrentId;
            this.fileId = fileId;
            this.trackId = trackId;
            this.trackType = trackType;
        }
    }

    @NonNull private final InfoHash infoHash;
    private final int fileIndex;
    private final long trackId;

    /**
     * A trackId of 0 takes the media row linked to the file row.
     */
    public ImportFileTask(@NonNull Context context, @NonNull InfoHash infoHash, int fileIndex, long trackId) {
        super(context);
        this.infoHash = infoHash;
        this.fileIndex = fileIndex;
        this.trackId = trackId;
    }

    @Nullable
    @Override
    protected FileIds runInTransaction(@NonNull TorrentDatabase db) {
        TorrentEntity torrent = db.torrentTable.findTorrentByHash(infoHash);
        FileEntry entry = torrent != null ? db.fileTable.findFile(torrent.getId(), fileIndex) : null;
        if (entry == null) {
            return null;
        }
        String mime = FileType.getMimeType(entry.getFileName());
        return new FileIds(torrent.getId(), entry.getId(), trackId != 0L ? trackId : entry.getMediaId2(),
                mime == null ? "" : mime);
    }

    @Override
    protected void onSuccess(@NonNull FileIds result) {
        Context context = ownerRef.get();
        if (context != null) {
            startSaveTask(context, result.torrentId, result.fileId, result.trackId, result.trackType);
        }
    }

    /**
     * Queues the media import of the file, which stores its artwork once its data is complete.
     */
    protected void startSaveTask(@NonNull Context context, long torrentId, long fileId, long trackId,
                                 @NonNull String trackType) {
        TorrentDatabase db = TorrentDatabase.getInstance();
        if (db != null) {
            db.scheduleDelayed(infoHash, fileIndex);
            db.decRefCount();
        }
    }
}
