/*
 * Shows the thumbnail for a whole torrent in the fragment's file list, and makes a click refresh
 * the fragment's torrent files. Unlike the per-file lookup, it checks the media row against the
 * hash captured from the TorrentEntity at construction and does not read the torrent table again.
 * runInTransaction picks up the ImageView and the media row id and path. onLoaded draws them
 * through loadThumbnail and sets the click listener.
 */
package app.torrent.task;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ads.request.AlbumArtLoader;
import app.ads.request.FileUtils;
import app.ads.request.InfoHash;
import app.base.ColorIds;
import app.base.ResourceIds;
import app.fragments.TorrentFilesFragment;
import app.media2.MediaEntity;
import app.media2.TorrentDatabase;
import app.media2.TorrentEntity;
import app.media2.WeakOwnerTask;

public class ItemThumbnailTask extends WeakOwnerTask<TorrentFilesFragment, Void> {
    public ImageView thumbnail;
    private final long sourceId;
    private long thumbnailId;
    private String uriString;
    /**
     * Taken once from the torrent in the constructor; the media's state must match it for the
     * media image to be used.
     */
    private final InfoHash location;
    private final TorrentFilesFragment holder;
    private final TorrentEntity torrent;
    private final long nodeId;

    public ItemThumbnailTask(TorrentFilesFragment torrentFilesFragment, @NonNull TorrentEntity torrent) {
        super(torrentFilesFragment);
        this.torrent = torrent;
        holder = torrentFilesFragment;
        sourceId = torrent.getMediaId();
        location = torrent.getHash();
        nodeId = torrent.getId();
        thumbnailId = 0;
    }

    private void openItem(View view) {
        holder.refreshTorrentFiles();
    }

    private void loadThumbnail(long torrentId, String uri, long thumbId) {
        int iDefault_image = ResourceIds.DEFAULT_ICON;
        // The id passed in must match this torrent and a path must be present; otherwise the
        // placeholder is set and the default icon shown.
        if (torrent.getId() == torrentId && uri != null) {
            // A path that exists on disk takes priority. Failing that, a nonzero row id loads
            // album art. With neither, the placeholder and default icon are used.
            if (FileUtils.fileExists(uri)) {
                thumbnail.setImageAlpha(255);
                AlbumArtLoader.displayPath(thumbnail, uri, iDefault_image);
                if(holder.getFileList()!=null) {holder.getFileList().getDefault_icon().setVisibility(View.GONE);}
            } else if (thumbId != 0) {
                AlbumArtLoader.displayAlbumArt(thumbnail, thumbId, iDefault_image);
                if(holder.getFileList()!=null) {holder.getFileList().getDefault_icon().setVisibility(View.GONE);}
            } else {
                thumbnail.setImageResource(ColorIds.PLACEHOLDER);
                if(holder.getFileList()!=null) {holder.getFileList().getDefault_icon().setVisibility(View.VISIBLE);}
            }
        } else{
            if(holder.getFileList()!=null) {holder.getFileList().getDefault_icon().setVisibility(View.VISIBLE);}
            thumbnail.setImageResource(ColorIds.PLACEHOLDER);
        }
    }

    @MainThread
    private void showThumbnail(long torrentId, long thumbId, String uriString) {
        // Runs the load at once on the calling thread, and only when an ImageView was found during
        // runInTransaction.
        if (thumbnail != null && torrent != null && torrent.getId() == torrentId) {
            ((Runnable) () -> loadThumbnail(torrentId, uriString, thumbId)).run();
        }
    }

    @Override
    protected void onLoaded(@Nullable Void result) {
        if (holder != null) {
            showThumbnail(nodeId, thumbnailId, uriString);
            if (thumbnail != null) {
                thumbnail.setOnClickListener(v -> openItem(v));
            }
        }
    }

    @Override
    protected Void runInTransaction(@NonNull TorrentDatabase db) {
        MediaEntity media = null;
        if (sourceId != 0) {
            media = db.mediaTable.findById(sourceId);
        }
        if(holder!=null){if(holder.getFileList()!=null){thumbnail = holder.getFileList().getThumbnail();}}
        // A media id of 0 leaves media null, so thumbnailId stays 0 and uriString stays null.
        if (media != null && location.sameAs(media.getState())) {
            thumbnailId = media.getRowId();
            uriString = media.getLocalPath();
        }
        return null;
    }
}
