package app.util2;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brinodex.app.video.activity.VideoPlayerActivity;

import app.media2.BooleanResultTask;
import app.media2.DbTransaction2;
import app.media2.FileEntry;
import app.media2.MediaEntity;
import app.media2.TorrentDatabase;

import java.io.File;

/**
 * Drops the stored thumbnail of a file's media row (file and path), so that a new one is taken.
 * Gives true only when the file row belongs to the torrent and its media row had a thumbnail.
 */
public class ClearMediaTask extends BooleanResultTask<VideoPlayerActivity> {

    private final long torrentId;
    private final long fileId;
    private final long trackId;

    /**
     * A trackId of 0 takes the media row linked to the file row.
     */
    public ClearMediaTask(@NonNull VideoPlayerActivity owner, long torrentId, long fileId, long trackId) {
        super(owner);
        this.torrentId = torrentId;
        this.fileId = fileId;
        this.trackId = trackId;
    }

    @Nullable
    @Override
    protected Boolean runInTransaction(@NonNull TorrentDatabase db) {
        FileEntry entry = db.fileTable.findById(fileId);
        if (entry == null || entry.getTorrentId() != torrentId) {
            return false;
        }
        MediaEntity media = db.mediaTable.findById(trackId != 0L ? trackId : entry.getMediaId2());
        if (media == null || TextUtils.isEmpty(media.getLocalPath())) {
            return false;
        }
        File thumb = media.getLocalFile();
        if (thumb != null && !thumb.delete()) {
            return false;
        }
        media.setLocalPath("");
        return new DbTransaction2(db).update(media).commit();
    }
}
