package core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.annotation.NonNull;

import com.brinodex.btlib.model.FileDesc;
import com.brinodex.btlib.model.Torrent;
import com.brinodex.btlib.session.Session;
import com.brinodex.btlib.session.SessionHolder;

import app.ads.request.InfoHash;
import app.ads.request.TorrentStatus;
import app.base.PartReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The engine stand-in (stubs/native) driven through NativeBridge as the services drive it. */
@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest {
    private static final int PIECE = 16384;
    private static final String MAGNET_HASH = "0123456789ABCDEF0123456789ABCDEF01234567";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    private File saveDir;
    private byte[] first;
    private byte[] second;

    private final NativeBridge.Listener listener = new NativeBridge.Listener() {
        public boolean onSessionStart(@NonNull Session s) { return events.add("start"); }
        public void onSessionStep(@NonNull Session s, boolean paused) { }
        public boolean ensureDatabase(@NonNull Session s) { return true; }
        public void onSessionClosed(@NonNull Session s) { }
        public void onSessionReady(@NonNull Session s) { events.add("ready"); }
        public void onSessionStop(@NonNull Session s) { events.add("stop"); }
        public void onSessionTerminated(@NonNull Session s) { events.add("terminated"); }
        public void onSessionError(@NonNull Session s, @NonNull String m) { events.add("error"); }
        public void onTorrentAdded(@NonNull Session s, @NonNull InfoHash h, long d) { events.add("added " + h + " " + d); }
        public void onTorrentAddFailed(@NonNull Session s, long d) { events.add("addFailed " + d); }
        public void onMetadataResolved(@NonNull Session s, @NonNull InfoHash h) { events.add("metadata " + h); }
        public void onTorrentChecked(@NonNull Session s, @NonNull InfoHash h) { events.add("checked " + h); }
        public void onTorrentUpdated(@NonNull Session s, @NonNull InfoHash h) { events.add("updated " + h); }
        public void onTorrentError(@NonNull Session s, @NonNull InfoHash h, @NonNull String m) { events.add("error " + h); }
        public void onTorrentMoved(@NonNull Session s, @NonNull InfoHash h, @NonNull String m) { events.add("moved " + h); }
        public void onTorrentMoveError(@NonNull Session s, @NonNull InfoHash h, @NonNull String m) { events.add("moveError " + h); }
        public void onTorrentRemoved(@NonNull Session s, @NonNull InfoHash h) { events.add("removed " + h); }
    };

    @Before
    public void startCore() throws Exception {
        saveDir = tmp.newFolder("save");
        first = new byte[2 * PIECE];
        second = new byte[5000];
        for (int i = 0; i < first.length; i++) first[i] = (byte) (i * 7);
        Arrays.fill(second, (byte) 3);
        assertTrue(NativeBridge.loadLibrary("core_jni"));
        assertTrue(NativeBridge.startCore(1, 2, 3, "core_jni", false, tmp.newFolder("data").getPath(), listener));
        await("start");
    }

    @After
    public void stopCore() throws Exception {
        NativeBridge.stopCore();
        for (int i = 0; i < 100 && SessionHolder.getSession() != null; i++) Thread.sleep(50);
    }

    private void await(String event) throws InterruptedException {
        for (String e; (e = events.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (e.equals(event)) return;
        }
        throw new AssertionError("no " + event);
    }

    private static void bencode(Object o, ByteArrayOutputStream out) {
        if (o instanceof Map) {
            out.write('d');
            for (Map.Entry<?, ?> e : new TreeMap<>((Map<?, ?>) o).entrySet()) {
                bencode(e.getKey(), out);
                bencode(e.getValue(), out);
            }
            out.write('e');
        } else if (o instanceof List) {
            out.write('l');
            for (Object item : (List<?>) o) bencode(item, out);
            out.write('e');
        } else if (o instanceof Number) {
            out.writeBytes(("i" + o + "e").getBytes(StandardCharsets.US_ASCII));
        } else {
            byte[] b = o instanceof byte[] ? (byte[]) o : o.toString().getBytes(StandardCharsets.UTF_8);
            out.writeBytes((b.length + ":").getBytes(StandardCharsets.US_ASCII));
            out.writeBytes(b);
        }
    }

    private static byte[] bencode(Object o) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bencode(o, out);
        return out.toByteArray();
    }

    /** Writes a torrent "album" with a.txt and b.bin; only the files asked for go to the save folder. */
    private InfoHash addAlbum(long userData, boolean writeFirst, boolean writeSecond) throws Exception {
        byte[] all = new byte[first.length + second.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        ByteArrayOutputStream pieces = new ByteArrayOutputStream();
        for (int off = 0; off < all.length; off += PIECE) {
            pieces.writeBytes(MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(all, off, Math.min(all.length, off + PIECE))));
        }
        Map<String, Object> info = new TreeMap<>();
        info.put("name", "album");
        info.put("piece length", PIECE);
        info.put("pieces", pieces.toByteArray());
        info.put("files", List.of(Map.of("length", first.length, "path", List.of("a.txt")),
                Map.of("length", second.length, "path", List.of("sub", "b.bin"))));
        File torrentFile = tmp.newFile("album" + userData + ".torrent");
        Files.write(torrentFile.toPath(), bencode(Map.of("announce", "http://127.0.0.1:1/announce", "info", info)));
        File dir = new File(saveDir, "album/sub");
        assertTrue(dir.mkdirs());
        if (writeFirst) Files.write(new File(saveDir, "album/a.txt").toPath(), first);
        if (writeSecond) Files.write(new File(dir, "b.bin").toPath(), second);

        InfoHash hash = InfoHash.of(MessageDigest.getInstance("SHA-1").digest(bencode(info)));
        assertEquals(0, NativeBridge.addTorrent(userData, null, torrentFile.getPath(), saveDir.getPath(), false, false));
        await("added " + hash + " " + userData);
        await("checked " + hash);
        await("updated " + hash);
        return hash;
    }

    @Test
    public void startsAndStopsTheCore() throws Exception {
        assertNotNull(SessionHolder.getSession());
        assertEquals(0, NativeBridge.getTorrentCount());
        NativeBridge.stopCore();
        await("ready");
        await("terminated");
        await("stop");
        assertNull(SessionHolder.getSession());
    }

    @Test
    public void addsAMagnetWithItsHashAndName() throws Exception {
        String magnet = "magnet:?xt=urn:btih:" + MAGNET_HASH.toLowerCase() + "&dn=Some+Film&tr=udp%3A%2F%2F127.0.0.1%3A1";
        assertEquals(0, NativeBridge.addTorrent(7, null, magnet, saveDir.getPath(), false, false));
        await("added " + MAGNET_HASH + " 7");
        Torrent torrent = NativeBridge.getTorrent(0, true);
        assertEquals(MAGNET_HASH, torrent.mTorrentHash.toString());
        assertEquals("Some Film", torrent.mName);
        assertFalse(torrent.mMetadataResolved);
        assertEquals(TorrentStatus.DOWNLOADING_METADATA, torrent.mState);
        assertEquals(magnet.replace("+", "%20"), NativeBridge.getMagnetLink(torrent.mTorrentHash));
    }

    @Test
    public void addsATorrentFileWhoseDataIsAlreadySaved() throws Exception {
        InfoHash hash = addAlbum(1, true, true);
        Torrent torrent = NativeBridge.getTorrent(hash, true);
        assertTrue(torrent.mMetadataResolved);
        assertEquals(new File(saveDir, "album").getPath(), torrent.mPath);
        assertArrayEquals(new long[] {first.length, second.length}, torrent.mFileProgress);
        assertEquals(TorrentStatus.SEEDING, torrent.mState);
        FileDesc desc = NativeBridge.getFileDesc(hash, 1, false);
        assertEquals("sub/b.bin", desc.mPathName);
        assertEquals(2, desc.mFirstPiece);
    }

    @Test
    public void pausesAndResumesATorrent() throws Exception {
        InfoHash hash = addAlbum(1, true, true);
        NativeBridge.pauseTorrent(hash);
        await("updated " + hash);
        assertTrue(NativeBridge.getTorrent(hash, false).mPaused);
        NativeBridge.resumeTorrent(hash);
        await("updated " + hash);
        assertFalse(NativeBridge.getTorrent(hash, false).mPaused);
    }

    @Test
    public void movesATorrentToAnotherFolder() throws Exception {
        InfoHash hash = addAlbum(1, true, true);
        File target = tmp.newFolder("moved");
        assertTrue(NativeBridge.moveFileStorage(hash, target.getPath()));
        await("moved " + hash);
        assertArrayEquals(second, Files.readAllBytes(new File(target, "album/sub/b.bin").toPath()));
        assertFalse(new File(saveDir, "album").exists());
        assertEquals(target.getPath(), NativeBridge.getTorrent(hash, true).mFolder);
    }

    @Test
    public void excludingTheMissingFileFinishesTheTorrent() throws Exception {
        InfoHash hash = addAlbum(1, true, false);
        assertEquals(TorrentStatus.DOWNLOADING, NativeBridge.getTorrent(hash, true).mState);
        NativeBridge.updateFilePriorities(hash, new int[] {1}, false);
        await("updated " + hash);
        assertEquals(TorrentStatus.FINISHED, NativeBridge.getTorrent(hash, false).mState);
        assertFalse(NativeBridge.getFileDesc(hash, 1, true).mIncluded);
        assertArrayEquals(new String[] {"txt"}, NativeBridge.getFileExtensions(hash));
        NativeBridge.updateFilePriorities(hash, new int[] {1}, true);
        await("updated " + hash);
        assertEquals(TorrentStatus.DOWNLOADING, NativeBridge.getTorrent(hash, false).mState);
    }

    @Test
    public void readsTheFirstPieceFromTheFile() throws Exception {
        InfoHash hash = addAlbum(1, true, false);
        byte[] buffer = new byte[100];
        PartReader reader = new PartReader(hash, "test");
        assertEquals(100, reader.readPart(NativeBridge.getFileDesc(hash, 0, false), 1000, buffer, 0, 100));
        assertArrayEquals(Arrays.copyOfRange(first, 1000, 1100), buffer);
        byte[] piece = new byte[PIECE];
        assertEquals(PIECE, NativeBridge.nativeRead(hash, 0, piece, 0, PIECE));
        assertArrayEquals(Arrays.copyOf(first, PIECE), piece);
        // the third piece is the missing b.bin, so it is not there yet
        assertEquals(-4, NativeBridge.nativeRead(hash, 2, piece, 0, PIECE));
    }

    @Test
    public void removesATorrentWithItsData() throws Exception {
        InfoHash hash = addAlbum(1, true, true);
        NativeBridge.removeTorrent(hash, true);
        await("removed " + hash);
        assertEquals(0, NativeBridge.getTorrentCount());
        assertFalse(new File(saveDir, "album").exists());
    }

    @Test
    public void aBadMagnetOrAMissingFileFailsToAdd() throws Exception {
        NativeBridge.addTorrent(1, null, "magnet:?xt=urn:btih:xyz", saveDir.getPath(), false, false);
        await("addFailed 1");
        NativeBridge.addTorrent(2, null, new File(tmp.getRoot(), "none.torrent").getPath(), saveDir.getPath(), false, false);
        await("addFailed 2");
    }
}
