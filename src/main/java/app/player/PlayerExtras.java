package app.player;

/**
 * Keys of the result a video player hands back when it cannot play: the file's URI, or the
 * torrent's info hash and file index to resolve, unless the file is to be skipped.
 */
public final class PlayerExtras {
    public static final String EXTRA_URI = "app.player.extra.URI";
    public static final String EXTRA_FILE = "app.player.extra.FILE";
    public static final String EXTRA_FILE_INDEX = "app.player.extra.FILE_INDEX";
    public static final String EXTRA_SKIP_FILE = "app.player.extra.SKIP_FILE";

    private PlayerExtras() {
    }
}
