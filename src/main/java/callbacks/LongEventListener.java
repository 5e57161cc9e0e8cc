package callbacks;

/**
 * Told the id of the torrent whose row the user opened.
 */
public interface LongEventListener {
    void onTorrentSelected(long torrentId);
}
