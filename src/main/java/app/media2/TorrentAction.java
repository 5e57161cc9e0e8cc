package app.media2;

/**
 * What to do with a torrent once the engine is ready again: the state captured before a stop.
 */
public enum TorrentAction {
    NONE,
    PAUSE_CAPTURE,
    RESUME_CAPTURE
}
