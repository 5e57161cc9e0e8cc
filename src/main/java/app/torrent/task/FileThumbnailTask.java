/*
 * Loads the thumbnail for one torrent file into the ImageView of the fragment's file list, and
 * makes a click on it open the file. The constructor copies the ids it needs from the FileEntry.
 * runInTransaction looks up the media row and, if it belongs to the same torrent, stores the row
 * id and local path. onLoaded passes these to loadThumbnail and attaches the click listener. The
 * file list's default icon is hidden when an image is drawn and shown when the placeholder is
 * used.
 */
package app.torrent.task;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ads.request.AlbumArtLoader;
import app.ads.request.FileType;
import app.ads.request.FileUtils;
import app.base.ColorIds;
import app.base.ResourceIds;
import app.fragments.TorrentFilesFragment;
import app.media2.FileEntry;
import app.media2.MediaEntity;
import app.media2.TorrentDatabase;
import app.media2.TorrentEntity;
import app.media2.WeakOwnerTask;

public class FileThumbnailTask extends WeakOwnerTask<TorrentFilesFragment, Void> {
    
    private final FileEntry file;
    private final TorrentFilesFragment holder;

    /**
     * Fetched from the fragment's file list in runInTransaction. It stays null when there is no
     * list, and then nothing is drawn or made clickable.
     */
    public ImageView thumbnail;

    private String uriString;
    private final FileType storageType;
    
    private final long sourceId;
    private final long nodeId;
    private long thumbnailId;
    private final long torrentId;

    public FileThumbnailTask(TorrentFilesFragment torrentFilesFragment, @NonNull FileEntry file) {
        super(torrentFilesFragment);
        this.file = file;
        FileType fileType = file.getFileType();
        storageType = fileType;
        sourceId = file.getMediaId();
        nodeId = file.getId();
        torrentId = file.getTorrentId();
        thumbnailId = 0;
        holder = torrentFilesFragment;
    }

    private void openFile(TorrentFilesFragment fileProvider, View view) {
        fileProvider.openFileItem(file);
    }

    /**
     * Three outcomes: a path that exists on disk is drawn directly; otherwise a nonzero row id
     * loads album art by id; otherwise, or when there is no path at all, the placeholder is set.
     */
    private void loadThumbnail(String uri, long thumbId) {
        int iDefault_image = ResourceIds.DEFAULT_ICON;
        if (uri != null) {
            if (FileUtils.fileExists(uri)) {
                thumbnail.setImageAlpha(255);
                AlbumArtLoader.displayPath(thumbnail, uri, iDefault_image);
                if(holder.getFileList()!=null){holder.getFileList().getDefault_icon().setVisibility(View.GONE);}
            } else if (thumbId != 0) {
                AlbumArtLoader.displayAlbumArt(thumbnail, thumbId, iDefault_image);
                if(holder.getFileList()!=null){holder.getFileList().getDefault_icon().setVisibility(View.GONE);}
            } else {
                thumbnail.setImageResource(ColorIds.PLACEHOLDER);
                if(holder.getFileList()!=null){holder.getFileList().getDefault_icon().setVisibility(View.VISIBLE);}
            }
        } else{
            if(holder.getFileList()!=null){holder.getFileList().getDefault_icon().setVisibility(View.VISIBLE);}
            thumbnail.setImageResource(ColorIds.PLACEHOLDER);
        }
    }

    @MainThread
    private void showThumbnail(long thumbId, String uri) {
        // The lambda runs at once on the calling thread. The null check covers a file list that
        // was absent during runInTransaction.
        if (thumbnail != null) {
            ((Runnable) () -> loadThumbnail(uri, thumbId)).run();
       }
    }

    @Override
    protected void onLoaded(@Nullable Void result) {
        TorrentFilesFragment fileProvider = this.ownerRef.get();
        showThumbnail(thumbnailId, uriString);
        if (thumbnail != null) {
            thumbnail.setOnClickListener(v -> openFile(fileProvider, v));
        }
    }

    @Override
    @Nullable
    protected Void runInTransaction(@NonNull TorrentDatabase db) {
        MediaEntity media = null;
        // A media id of 0 means no linked media, so no lookup is made and the placeholder follows.
        if (sourceId != 0) {
            media = db.mediaTable.findById(sourceId);
        }
        if(holder!=null){if(holder.getFileList()!=null){thumbnail = holder.getFileList().getThumbnail();}}
        if (media != null) {
            TorrentEntity torrent = db.torrentTable.findById(torrentId);
            // The media row is used only if its state matches this torrent's hash. Media linked
            // elsewhere leaves thumbnailId at 0 and uriString null.
            if (torrent != null && torrent.getHash().sameAs(media.getState())) {
                thumbnailId = media.getRowId();
                uriString = media.getLocalPath();
            }
        }
        return null;
    }
}
