package callbacks;

import app.media2.TorrentEntity;

/**
 * Title updates from the file list: a tree title, a single file of a torrent, or reset.
 */
public interface SelectionListener {
    void onTitleUpdate(String title, boolean isDark);
    void onFileSelected(TorrentEntity torrent, long fileId);
    void onTitleReset();
}
