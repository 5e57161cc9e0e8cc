package callbacks;

/**
 * Told the id of the torrent whose row the user opened (onLoadTorrent), or of one whose selection
 * is to be dropped if it is still the current one (onTorrentSelected).
 */
public interface LongEventListener {
    void onTorrentSelected(long torrentId);

    void onLoadTorrent(long torrentId);
}
