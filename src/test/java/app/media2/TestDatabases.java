package app.media2;

/** Tests share one JVM, so a database a test opened must be closed whole, whatever references the code took. */
public final class TestDatabases {
    private TestDatabases() {
    }

    public static void closeAll() {
        for (TorrentDatabase db; (db = TorrentDatabase.getInstance()) != null; ) {
            db.decRefCount();
            TorrentDatabase.shutdown();
        }
    }
}
