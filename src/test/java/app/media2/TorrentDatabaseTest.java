/*
 * Robolectric tests of the torrent database that open it before each test, write a torrent with
 * its file tree through one transaction, and read it back through the torrent, file and media
 * tables. The setup opens the database and runs syncTorrents. Teardown lets pending work settle,
 * then shuts the instance down and releases leftover references until getInstance returns null.
 * Each test builds its torrent from a JSON file list whose entries give a path, a size and the
 * bytes done, then checks one path: the schema upgrade, the read-back, the include flags, a later
 * file list, the change listeners and the media importer.
 */
package app.media2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import app.ads.request.InfoHash;
import app.ads.request.MediaType2;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TorrentDatabaseTest {
    /**
     * One fixed info hash; the magnet link, the file list JSON and every lookup by hash in the
     * tests use it.
     */
    private static final InfoHash HASH = InfoHash.fromHexString("0123456789abcdef0123456789abcdef01234567");
    private Context context;
    private TorrentDatabase db;

    @Before
    public void open() {
        context = RuntimeEnvironment.getApplication();
        db = TorrentDatabase.open(context, false, false);
        assertNotNull(db);
        // syncTorrents creates the media sections; opensFreshThenUpgradesExisting and the importer
        // test look up the audio section straight away.
        db.syncTorrents();
    }

    @After
    public void close() throws Exception {
        // Lets work queued on the main looper finish before shutdown, so a pending callback does
        // not run against a closed database.
        settle();
        TorrentDatabase.shutdown();
        // a worker may still have held a reference: release until the instance is gone
        TorrentDatabase left;
        // The loop is bounded at 50 rounds of 20 ms, about one second, so a reference that is
        // never released cannot hang the run.
        for (int i = 0; i < 50 && (left = TorrentDatabase.getInstance()) != null; i++) {
            left.decRefCount();
            Thread.sleep(20);
            TorrentDatabase.shutdown();
        }
    }

    private static void settle() throws InterruptedException {
        // Five rounds of a 40 ms sleep and a main-looper idle give background work about 200 ms to
        // post its results and have them run.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(40);
            ShadowLooper.idleMainLooper();
        }
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 250 times at 20 ms, about five seconds, idling the main looper each time so
        // posted callbacks run. The assertion after the loop fails the test if the condition never
        // held.
        for (int i = 0; i < 250 && !condition.call(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.call());
    }

    /** A torrent holding Album/a.mp3 (complete) and Album/b.mp3 (half done), both included. */
    private TorrentEntity addTorrent(@NonNull File saveDir) {
        // Per entry, the path is followed by the size and the bytes done, so a.mp3 is 4 of 4 and
        // b.mp3 is 3 of 6. That makes the torrent 10 bytes long with position 7, as
        // readsTorrentAndFileTreeBackByHashAndId checks.
        return addTorrent(saveDir, "[\"Album/a.mp3\", 4, 4, 1, 0, 0, false, 0, 0, 1, 0, 0],"
                + "[\"Album/b.mp3\", 6, 3, 1, 0, 0, false, 0, 0, 1, 0, 0]");
    }

    private TorrentEntity addTorrent(@NonNull File saveDir, @NonNull String entries) {
        TorrentEntity torrent = new TorrentEntity(false, null, "magnet:?xt=urn:btih:" + HASH,
                saveDir.getPath(), true, null);
        torrent.setHash(HASH);
        torrent.setPath("Album");
        DbTransaction2 trn = db.newTransaction();
        assertTrue(trn.insert(torrent) > 0);
        // The list is wrapped as {"files": [hash, [entries]]}. Every parsed list is saved into the
        // same open transaction with one shared folderIds list, and nothing becomes readable until
        // commit succeeds.
        TorrentFileList[] files = TorrentFileList.parse("{\"files\": [\"" + HASH + "\", [" + entries + "]]}");
        ArrayList<Long> folderIds = new ArrayList<>();
        for (TorrentFileList file : files) {
            assertTrue(file.save(db, trn, torrent, folderIds, true));
        }
        assertTrue(trn.commit());
        return torrent;
    }

    @Test
    public void opensFreshThenUpgradesExisting() throws Exception {
        assertNotNull(db.mediaLibTable.sectionFor(MediaType2.AUDIO));
        long id = addTorrent(context.getCacheDir()).getId();
        // Calls the teardown directly so the file can be reopened raw. The @After run later closes
        // the instance reopened below.
        close();

        // an older database that still holds the playlist table
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(context.getDatabasePath("torrent.db").getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        raw.execSQL("CREATE TABLE playlist (_id INTEGER PRIMARY KEY)");
        // Setting the version one below SchemaBase.VERSION makes the next open take the upgrade
        // path over the playlist table added here.
        raw.setVersion(SchemaBase.VERSION - 1);
        raw.close();

        db = TorrentDatabase.open(context, false, true);
        assertNotNull(db);
        assertEquals(id, db.torrentTable.findIdByHash(HASH));
        // The three rows are the Album folder and the two files, so the upgrade kept the whole
        // file tree.
        assertEquals(3, db.fileTable.getTorrentFiles(id).size());
        try (Cursor c = db.getDatabase().rawQuery("SELECT name FROM sqlite_master WHERE name = ?",
                new String[]{"playlist"})) {
            assertEquals(0, c.getCount());
        }
        // the media tables start empty after an upgrade; syncTorrents creates the sections again
        assertNull(db.mediaLibTable.sectionFor(MediaType2.VIDEO));
        db.syncTorrents();
        assertNotNull(db.mediaLibTable.sectionFor(MediaType2.VIDEO));
    }

    @Test
    public void readsTorrentAndFileTreeBackByHashAndId() {
        TorrentEntity added = addTorrent(context.getCacheDir());
        TorrentEntity byHash = db.torrentTable.findTorrentByHash(HASH);
        assertNotNull(byHash);
        assertEquals(added.getId(), byHash.getId());
        TorrentEntity byId = db.torrentTable.findById(added.getId());
        assertEquals(HASH, byId.getHash());
        assertEquals(context.getCacheDir().getPath(), byId.getSavePath());
        // The size is 4 + 6 bytes and the position is the 4 + 3 bytes done.
        assertEquals(10L, byId.getSize());
        assertEquals(2, byId.getKind());
        assertEquals(7L, byId.getPosition());

        // The only root is the Album folder built from the shared path prefix; the files hang
        // below it.
        List<Long> roots = new ArrayList<>(db.fileTable.getRootFileIds(byId.getId()));
        assertEquals(1, roots.size());
        FileEntry folder = db.fileTable.findById(roots.get(0));
        assertEquals("Album", folder.getPath());
        assertFalse(folder.isIncludedFlag());
        // Index 1 is the second list entry. In this row, getPath holds the leaf name and
        // getFileName the path inside the torrent.
        FileEntry b = db.fileTable.findFile(byId.getId(), 1);
        assertEquals("b.mp3", b.getPath());
        assertEquals("Album/b.mp3", b.getFileName());
        assertEquals(folder.getId(), b.getParentId());
        assertEquals(2, db.fileTable.getChildFiles(folder.getId()).size());
    }

    @Test
    public void sameNamedFoldersUnderDifferentParentsStayApart() {
        TorrentEntity torrent = addTorrent(context.getCacheDir(), "[\"a/d/x.mp3\", 4, 0, 1, 0, 0, false, 0, 0, 1, 0, 0],"
                + "[\"b/d/y.mp3\", 6, 0, 1, 0, 0, false, 0, 0, 1, 0, 0]");
        FileEntry d = db.fileTable.findById(db.fileTable.findFile(torrent.getId(), 1).getParentId());
        assertEquals("b", db.fileTable.findById(d.getParentId()).getPath());
        assertEquals(1, d.getKind());
    }

    @Test
    public void excludingAndIncludingFilesUpdatesTheCounts() {
        TorrentEntity torrent = addTorrent(context.getCacheDir());
        // The torrent's only root is the Album folder, so the first id is taken.
        FileEntry folder = db.fileTable.findById(db.fileTable.getRootFileIds(torrent.getId()).iterator().next());

        DbTransaction2 trn = db.newTransaction();
        // Excluding the folder changes both files, so the returned set has two members. The ranks
        // of the torrent, the folder and b.mp3 then read 0.
        assertEquals(2, TorrentUtils.applyFlagToTree(trn, torrent, folder, false).size());
        assertTrue(trn.commit());
        assertEquals(0, db.torrentTable.findById(torrent.getId()).getRank());
        assertEquals(0, db.fileTable.findById(folder.getId()).getRank());
        assertEquals(0, db.fileTable.findFile(torrent.getId(), 1).getRank());

        trn = db.newTransaction();
        FileEntry b = db.fileTable.findFile(torrent.getId(), 1);
        // Reloads the torrent so the second change starts from the committed row and not from the
        // object the first change was applied to.
        torrent = db.torrentTable.findById(torrent.getId());
        // Including b.mp3 alone returns a set that holds its index 1, and the torrent's and
        // folder's ranks go from 0 to 1.
        assertTrue(TorrentUtils.applyFlagToTree(trn, torrent, b, true).contains(1));
        assertTrue(trn.commit());
        assertEquals(1, db.torrentTable.findById(torrent.getId()).getRank());
        assertEquals(1, db.fileTable.findById(folder.getId()).getRank());
    }

    @Test
    public void aFileExcludedOnALaterListLeavesTheCountsAndNoUnfinishedFile() {
        TorrentEntity torrent = addTorrent(context.getCacheDir());
        assertTrue(db.fileTable.hasUnfinishedFile(torrent.getId()));
        // the next file list excludes b.mp3, which has meanwhile reached 5 of its 6 bytes
        DbTransaction2 trn = db.newTransaction();
        for (TorrentFileList file : TorrentFileList.parse("{\"files\": [\"" + HASH + "\", ["
                + "[\"Album/a.mp3\", 4, 4, 1, 0, 0, false, 0, 0, 1, 0, 0],"
                + "[\"Album/b.mp3\", 6, 5, 0, 0, 0, false, 0, 0, 1, 0, 0]]]}")) {
            // Unlike addTorrent, each save here gets its own new folderIds list.
            assertTrue(file.save(db, trn, torrent, new ArrayList<>(), true));
        }
        assertTrue(trn.commit());
        TorrentEntity saved = db.torrentTable.findById(torrent.getId());
        FileEntry folder = db.fileTable.findById(db.fileTable.getRootFileIds(torrent.getId()).iterator().next());
        assertEquals(4L, saved.getLength());
        assertEquals(4L, saved.getPosition());
        assertEquals(4L, folder.getLength());
        assertEquals(4L, folder.getPosition());
        assertFalse(db.fileTable.hasUnfinishedFile(torrent.getId()));
    }

    /**
     * A listener that only records its callbacks, so the test can count and inspect what was
     * delivered.
     */
    private static class Recorder implements ChangeListener {
        final List<MediaSection> updated = new ArrayList<>();
        final List<List<? extends MediaSection>> loaded = new ArrayList<>();

        @Override
        public void onItemsLoaded(@NonNull ContentType type, @NonNull List<? extends MediaSection> list) {
            loaded.add(list);
        }

        @Override
        public void onSectionUpdated(@NonNull MediaSection section) {
            updated.add(section);
        }
    }

    @Test
    public void changeNotifiesTheListenersOfItsTableAndRow() throws Exception {
        TorrentEntity torrent = addTorrent(context.getCacheDir());
        Recorder table = new Recorder(), row = new Recorder(), otherRow = new Recorder();
        // applyBatch registers for the whole torrent table and applyUpdate for one row. The
        // returned tokens are passed back to reportChange and reportChangeById when the test ends.
        int tableToken = TorrentDatabase.applyBatch(ContentType.TORRENT, table, 311);
        int rowToken = TorrentDatabase.applyUpdate(ContentType.TORRENT, torrent.getId(), row, 312);
        // Registers for the id after the torrent's, which has no row, to show that a row update
        // reaches only the listener of its own row.
        int otherToken = TorrentDatabase.applyUpdate(ContentType.TORRENT, torrent.getId() + 1, otherRow, 312);
        // registering with the refresh flag delivers the current state once
        await(() -> table.loaded.size() == 1 && row.updated.size() == 1);
        table.loaded.clear();
        row.updated.clear();

        torrent.setPeers(7);
        DbTransaction2 trn = db.newTransaction();
        trn.update(torrent);
        assertTrue(trn.commit());
        // One committed update gives the table listener one reload holding the single torrent, and
        // the row listener the updated entity with 7 peers.
        await(() -> table.loaded.size() == 1 && row.updated.size() == 1);
        assertEquals(7, ((TorrentEntity) row.updated.get(0)).getPeers());
        assertEquals(1, table.loaded.get(0).size());
        assertTrue(otherRow.updated.isEmpty());

        TorrentDatabase.reportChange(ContentType.TORRENT, tableToken);
        TorrentDatabase.reportChangeById(ContentType.TORRENT, torrent.getId(), rowToken);
        TorrentDatabase.reportChangeById(ContentType.TORRENT, torrent.getId() + 1, otherToken);
    }

    @Test
    public void importerTurnsFinishedAudioFileIntoMediaRow() throws Exception {
        File saveDir = new File(context.getCacheDir(), "downloads");
        assertTrue(new File(saveDir, "Album").mkdirs());
        // Only a.mp3 is written, with the 4 bytes its list entry marks as complete. b.mp3 stays
        // half done and has no file.
        try (FileOutputStream out = new FileOutputStream(new File(saveDir, "Album/a.mp3"))) {
            out.write(new byte[]{1, 2, 3, 4});
        }
        TorrentEntity torrent = addTorrent(saveDir);
        long section = db.mediaLibTable.sectionFor(MediaType2.AUDIO).getId();

        // A delay of 0 runs the import as soon as the worker picks it up; the await below polls
        // until the audio section holds a row.
        db.scheduleDelayed(HASH, 0);
        await(() -> !db.mediaTable.listIdsByParent(section).isEmpty());
        MediaEntity media = db.mediaTable.findByParentHashAndFile(section, HASH, 0);
        assertNotNull(media);
        assertEquals("a.mp3", media.getMediaName());
        assertEquals("Album", media.getParentPath());
        // File index 0 is a.mp3; its file row links to the new media row.
        assertEquals(media.getId(), db.fileTable.findFile(torrent.getId(), 0).getMediaId());
        // The torrent row's link is awaited on its own, since it may be written after the media
        // row appears.
        await(() -> db.torrentTable.findById(torrent.getId()).getMediaId() == media.getId());
    }
}
