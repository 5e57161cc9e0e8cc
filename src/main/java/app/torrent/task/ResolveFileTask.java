/*
 * Finds the FileEntry at a given index of the torrent with a given hash and opens it through the
 * media library's player controls. runInTransaction stores torrent and fileEntry, and its result
 * is true only when fileEntry was found. onSuccess passes the owning activity, the torrent and the
 * entry to openFileEntry.
 */
package app.torrent.task;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.ads.request.InfoHash;
import core.NativeBridge;
import app.media.MediaLibrary;
import app.media2.BooleanResultTask;
import app.media2.FileEntry;
import app.media2.TorrentDatabase;
import app.media2.TorrentEntity;

public class ResolveFileTask extends BooleanResultTask<AppCompatActivity> {
    private FileEntry fileEntry;

    private final int index;

    @NonNull
    private final InfoHash location;
    private TorrentEntity torrent;

    public ResolveFileTask(@NonNull AppCompatActivity activity, @NonNull InfoHash state, int index) {
        super(activity);
        this.location = state;
        this.index = index;
    }

    @Override
    protected void onSuccess(@NonNull Boolean res) {
        MediaLibrary.getInstance().getPlayerControls().openFileEntry(ownerRef.get(), this.torrent, this.fileEntry);
    }

    @Override
    @Nullable
    protected Boolean runInTransaction(@NonNull TorrentDatabase db) {
        Object matHandle = NativeBridge.findFileHandle(this.location, this.index, false);
        // The torrent handle is looked up only after the file handle is found, so both must be
        // present before the database is searched.
        if (matHandle != null) {
            matHandle = NativeBridge.findTorrentHandle(this.location, false);
        }
        if (matHandle != null) {
            long torrentId = db.torrentTable.findIdByHash(this.location);
            // An id of 0 is treated as no torrent, which leaves fileEntry null and the result
            // false.
            if (torrentId != 0) {
                this.torrent = db.torrentTable.findById(torrentId);
                if (this.torrent != null) {
                    FileEntry fileEntry = db.fileTable.findFile(torrentId, this.index);
                    this.fileEntry = fileEntry;
                }
            }
        }
        return Boolean.valueOf(this.fileEntry != null);
    }
}
