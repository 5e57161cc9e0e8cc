/*
 * Loads a torrent row and, when asked to, checks that its media row still matches it and finds the
 * file entry for that media's sequence. The results stay in the public torrent and fileEntity
 * fields. The owning fragment receives the whole task through onTaskFinished, whatever the result.
 */
package app.torrent.task;

import androidx.annotation.NonNull;

import app.media2.BooleanResultTask;
import app.media2.FileEntry;
import app.media2.MediaEntity;
import app.media2.TorrentDatabase;
import app.media2.TorrentEntity;
import app.tabs.TorrentTabsFragment;

public class LoadTorrentTask extends BooleanResultTask<TorrentTabsFragment> {
    final boolean checkFiles;
    public final boolean recursive;
    final long torrentId;

    public TorrentEntity torrent;
    public FileEntry fileEntity;

    public LoadTorrentTask(TorrentTabsFragment owner,
                           long torrentId,
                           boolean checkFiles,
                           boolean recursive) {
        super(owner);
        this.checkFiles = checkFiles;
        // recursive can only be true when checkFiles is.
        this.recursive = checkFiles && recursive;
        this.torrentId = torrentId;
    }

    @Override
    protected void onLoaded(Boolean result) {
        final TorrentTabsFragment owner = ownerRef.get();
        if (owner != null) owner.onTaskFinished(this);
    }

    @Override
    protected Boolean runInTransaction(@NonNull TorrentDatabase db) {
        boolean ok;

        torrent = db.torrentTable.findById(torrentId);
        ok = torrent != null;

        // Each check runs only if the previous one passed. A zero media id, a missing media row,
        // or a hash that differs from the media state makes the result false. In those cases
        // torrent stays set and fileEntity stays null.
        if (ok && checkFiles) {
            final long mediaId = torrent.getMediaId();
            ok = mediaId != 0;

            if (ok) {
                final MediaEntity torrentMedia = db.mediaTable.findById(mediaId);
                ok = torrentMedia != null && torrent.getHash().sameAs(torrentMedia.getState());

                if (ok) {
                    this.fileEntity = db.fileTable.findFile(
                            torrentId, torrentMedia.getSequence());
                }
            }
        }

        return ok;
    }
}
