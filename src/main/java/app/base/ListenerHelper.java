/*
 * Static helpers that forward selector events to a TorrentSelector.Listener. Only
 * notifyTorrentIfPresent acts: it calls onTorrentSelected when given a torrent.
 */
package app.base;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.media2.FileEntry;
import app.media2.TorrentEntity;

/**
 * @noinspection EmptyMethod
 */
public final class ListenerHelper {
    public static void notifySelection(TorrentSelector.Listener listener,
            @Nullable TorrentEntity torrent, @Nullable FileEntry tree, @NonNull long[] fileIds) {
    }

    public static void notifyTorrentId(TorrentSelector.Listener listener, long torrentId) {
    }

    public static void notifyTorrentIds(TorrentSelector.Listener listener, @NonNull long[] torrentIds) {
    }

    public static void notifyTorrentIfPresent(TorrentSelector.Listener listener,
            @Nullable TorrentEntity torrent) {
        // A null torrent is skipped because Listener.onTorrentSelected declares a non-null
        // argument.
        if (torrent != null) {
            listener.onTorrentSelected(torrent);
        }
    }

    public static void clearTorrent(TorrentSelector.Listener listener, @NonNull TorrentEntity torrent) {
    }
}
