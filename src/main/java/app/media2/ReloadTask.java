package app.media2;

/**
 * Runs TorrentDatabase.initialize on the given library, so it can be handed to a thread or
 * executor.
 */
public final class ReloadTask implements Runnable {
    public final TorrentDatabase library;

    public ReloadTask(TorrentDatabase library) {
        super();
        this.library = library;
    }

    @Override
    public final void run() {
        TorrentDatabase.initialize(library);
    }
}
