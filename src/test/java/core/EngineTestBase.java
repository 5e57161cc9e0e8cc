/*
 * Gives each engine test a running core. setUp fills two byte arrays, loads the native library and
 * starts the core with a listener that turns each callback into a string on a queue. await then
 * drains that queue until a wanted string appears. Torrent files are built in-process with a small
 * bencoder and SHA-1 piece hashes, so a test can add an album with either file present on disk or
 * missing, then wait for its added, checked and updated events. stopCore runs after every test and
 * polls until the session holder is cleared.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.annotation.NonNull;

import com.brinodex.btlib.session.Session;
import com.brinodex.btlib.session.SessionHolder;

import app.ads.request.InfoHash;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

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

/** Starts the engine stand-in (stubs/native) through NativeBridge for each test and stops it after. */
public abstract class EngineTestBase {
    /**
     * Piece length of every torrent written here. first is exactly two pieces long, so second
     * starts at piece index 2, and 5000 bytes fit in that one piece.
     */
    public static final int PIECE = 16384;
    protected static final String MAGNET_HASH = "0123456789ABCDEF0123456789ABCDEF01234567";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Filled by the listener and drained only by await. Any event polled before the awaited one is
     * discarded, so tests must await events in the order they arrive.
     */
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    protected File saveDir;
    protected File dataDir;
    protected byte[] first;
    protected byte[] second;

    /**
     * Each callback adds a string such as "added <hash> <userData>" that tests match exactly.
     * onSessionStart returns the result of the add, which is true on this unbounded queue, and
     * ensureDatabase always answers true.
     */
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
    public void setUp() throws Exception {
        saveDir = tmp.newFolder("save");
        first = new byte[2 * PIECE];
        second = new byte[5000];
        // The i*7 and i*13 patterns make bytes differ by offset and by file, so a wrong read
        // offset or a swapped file shows up in array comparisons.
        for (int i = 0; i < first.length; i++) first[i] = (byte) (i * 7);
        for (int i = 0; i < second.length; i++) second[i] = (byte) (i * 13);
        // The library must load before startCore, and a failed load stops the test here rather
        // than at start.
        assertTrue(NativeBridge.loadLibrary("core_jni"));
        startCore(dataDir = tmp.newFolder("data"));
    }

    /**
     * Blocks until the listener reports start, so every test begins with a session. The data
     * folder is a parameter so a test can restart the core on the same folder.
     */
    protected void startCore(File dataDir) throws Exception {
        assertTrue(NativeBridge.startCore(1, 2, 3, "core_jni", false, dataDir.getPath(), listener));
        await("start");
    }

    @After
    public void stopCore() throws Exception {
        NativeBridge.stopCore();
        // Waits up to about five seconds (100 × 50 ms) for the holder to drop its session, so the
        // next test does not start against a live one. If the wait runs out, the test still
        // passes.
        for (int i = 0; i < 100 && SessionHolder.getSession() != null; i++) Thread.sleep(50);
    }

    /**
     * Each poll waits up to five seconds. Unmatched events are dropped and polling goes on, so the
     * AssertionError comes only after five seconds with no event at all.
     */
    protected void await(String event) throws InterruptedException {
        for (String e; (e = events.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (e.equals(event)) return;
        }
        throw new AssertionError("no " + event);
    }

    private static void bencode(Object o, ByteArrayOutputStream out) {
        if (o instanceof Map) {
            out.write('d');
            // Keys are re-sorted through a TreeMap because bencoded dictionaries need sorted keys
            // and the info hash depends on the exact bytes. Map.of gives no fixed order.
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
            // The number 12, for example, becomes i12e.
            out.writeBytes(("i" + o + "e").getBytes(StandardCharsets.US_ASCII));
        } else {
            // Anything else is a byte string: byte arrays as they are, other objects through
            // toString in UTF-8, each prefixed by its byte length, so "abc" becomes 3:abc.
            byte[] b = o instanceof byte[] ? (byte[]) o : o.toString().getBytes(StandardCharsets.UTF_8);
            out.writeBytes((b.length + ":").getBytes(StandardCharsets.US_ASCII));
            out.writeBytes(b);
        }
    }

    /** Bencodes maps (keys sorted), lists, numbers, strings and byte arrays, as .torrent files hold them. */
    public static byte[] bencode(Object o) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bencode(o, out);
        return out.toByteArray();
    }

    /** Writes a torrent "album" with a.txt and b.bin; only the files asked for go to the save folder. */
    protected InfoHash addAlbum(long userData, boolean writeFirst, boolean writeSecond) throws Exception {
        File torrentFile = tmp.newFile("album" + userData + ".torrent");
        InfoHash hash = writeAlbum(torrentFile, saveDir, "album", first, second, writeFirst, writeSecond);
        // The add must return 0. Completion is then confirmed by the added, checked and updated
        // events, awaited in that order.
        assertEquals(0, NativeBridge.addTorrent(userData, null, torrentFile.getPath(), saveDir.getPath(), false, false));
        await("added " + hash + " " + userData);
        await("checked " + hash);
        await("updated " + hash);
        return hash;
    }

    /** Writes the .torrent of an album (name/a.txt = first, name/sub/in/b.bin = second) and the files asked for; returns its hash. */
    public static InfoHash writeAlbum(File torrentFile, File saveDir, String name, byte[] first, byte[] second,
            boolean writeFirst, boolean writeSecond) throws Exception {
        byte[] all = new byte[first.length + second.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        ByteArrayOutputStream pieces = new ByteArrayOutputStream();
        // Hashes each 16384-byte slice of the two files joined end to end, with the last slice
        // shorter. 32768 + 5000 bytes gives three 20-byte hashes.
        for (int off = 0; off < all.length; off += PIECE) {
            pieces.writeBytes(MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(all, off, Math.min(all.length, off + PIECE))));
        }
        Map<String, Object> info = new TreeMap<>();
        info.put("name", name);
        info.put("piece length", PIECE);
        info.put("pieces", pieces.toByteArray());
        info.put("files", List.of(Map.of("length", first.length, "path", List.of("a.txt")),
                Map.of("length", second.length, "path", List.of("sub", "in", "b.bin"))));
        Files.write(torrentFile.toPath(), bencode(Map.of("announce", "http://127.0.0.1:1/announce", "info", info)));
        File dir = new File(saveDir, name + "/sub/in");
        // mkdirs must create the folder, so writing a second album with the same name into one
        // save folder fails here.
        assertTrue(dir.mkdirs());
        if (writeFirst) Files.write(new File(saveDir, name + "/a.txt").toPath(), first);
        if (writeSecond) Files.write(new File(dir, "b.bin").toPath(), second);
        // The info hash is SHA-1 over the bencoded info dictionary alone, encoded the same way as
        // inside the file.
        return InfoHash.of(MessageDigest.getInstance("SHA-1").digest(bencode(info)));
    }
}
