/*
 * Robolectric tests that start the main activity, add a two-file torrent whose first file is
 * already complete, and talk raw HTTP/1.1 to the local streaming server over a socket. Each test
 * builds a URI with HttpServer.makeUri and sends one GET, with or without a Range header. It then
 * checks the status line, the headers and the body bytes. Setup waits first for the session and
 * the server, then for the first file to reach full progress. Teardown ends the activity, the host
 * and the test databases.
 */
package app.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import android.app.Application;

import com.brinodex.app.main.MainActivity;
import com.brinodex.app.service.CoreServiceHandle;
import com.brinodex.btlib.model.Torrent;
import com.brinodex.btlib.session.SessionHolder;

import app.ads.request.InfoHash;
import app.media2.TestDatabases;
import app.util2.DownloadFolders;

import core.EngineTestBase;
import core.NativeBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import start.AppHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The streaming server that the running CoreService starts, serving a torrent the app added whose b.bin is missing. */
@RunWith(RobolectricTestRunner.class)
public class HttpStreamTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The first file is exactly two pieces long. The tests compare served bytes against it.
     */
    private final byte[] first = new byte[2 * EngineTestBase.PIECE];
    private AppHost host;
    private ActivityController<MainActivity> controller;
    private InfoHash hash;

    @Before
    public void startApp() throws Exception {
        // The pattern i * 7, cut to a byte, makes a wrong offset show up as a byte mismatch. For
        // example, byte 10 holds 70.
        for (int i = 0; i < first.length; i++) first[i] = (byte) (i * 7);
        host = new AppHost(app);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits until a session exists and makeUri returns non-null even for the empty hash,
        // before any torrent is added.
        host.await(() -> SessionHolder.getSession() != null && HttpServer.makeUri(InfoHash.EMPTY, "txt", 0) != null);
        File torrent = tmp.newFile("album.torrent");
        // Writes the torrent file into the temp folder. The two files' data go under the downloads
        // folder, with the first file of the pattern and a 5000-byte second file.
        hash = EngineTestBase.writeAlbum(torrent, DownloadFolders.getDownloadsDir(app), "album", first, new byte[5000], true, false);
        CoreServiceHandle.instance.addTorrent(false, torrent.getPath(), "");
        host.await(() -> {
            Torrent added = NativeBridge.getTorrent(hash, true);
            // Requests start only after the first file's progress equals its full length, so the
            // tests never race the engine's check of the data on disk.
            return added != null && added.mFileProgress[0] == first.length;
        });
    }

    @After
    public void stopApp() {
        // The activity is ended first, then the host, then the test databases.
        controller.pause().stop().destroy();
        host.stop();
        TestDatabases.closeAll();
    }

    /** Sends one GET and returns the head (status line and headers) and the body after a NUL. */
    private static byte[] get(Uri uri, String range) throws Exception {
        // Connects to loopback on the port the URI carries. The socket is closed when the method
        // returns.
        try (Socket socket = new Socket("127.0.0.1", uri.getPort())) {
            OutputStream out = socket.getOutputStream();
            // The encoded path and query are sent as they are. The query is present only in the
            // timeout test.
            String query = uri.getEncodedQuery() == null ? "" : "?" + uri.getEncodedQuery();
            // Connection: close lets the server end the stream, and transferTo reads until end of
            // stream.
            out.write(("GET " + uri.getEncodedPath() + query + " HTTP/1.1\r\nHost: 127.0.0.1\r\n"
                    + (range == null ? "" : "Range: bytes=" + range + "\r\n") + "Connection: close\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            in.transferTo(reply);
            return reply.toByteArray();
        }
    }

    private static String head(byte[] reply) {
        String text = new String(reply, StandardCharsets.ISO_8859_1);
        // The head ends at the first two consecutive newline characters. When there are none, the
        // whole reply counts as head.
        return text.substring(0, text.indexOf("\n\n") >= 0 ? text.indexOf("\n\n") : text.length());
    }

    private static byte[] body(byte[] reply) {
        // ISO-8859-1 maps each byte to one char, so the head's string length equals its byte
        // count. The extra 2 skips the two newlines.
        return Arrays.copyOfRange(reply, head(reply).length() + 2, reply.length);
    }

    @Test
    public void servesTheWholeFileAtTheUriMakeUriBuilds() throws Exception {
        Uri uri = HttpServer.makeUri(hash, "txt", 0);
        assertEquals("127.0.0.1", uri.getHost());
        assertEquals("/play/" + hash + "-0.txt", uri.getPath());
        byte[] reply = get(uri, null);
        assertTrue(head(reply), head(reply).startsWith("HTTP/1.0 200"));
        assertTrue(head(reply).contains("Content-Length: " + first.length));
        assertArrayEquals(first, body(reply));
    }

    @Test
    public void servesARange() throws Exception {
        byte[] reply = get(HttpServer.makeUri(hash, "txt", 0), "10-19");
        assertTrue(head(reply), head(reply).startsWith("HTTP/1.0 206"));
        // The range 10-19 is inclusive, so the body is ten bytes and matches indexes 10 to 19 of
        // the pattern.
        assertTrue(head(reply), head(reply).contains("Content-Range: bytes 10-19/" + first.length));
        assertArrayEquals(Arrays.copyOfRange(first, 10, 20), body(reply));
    }

    @Test
    public void refusesARangePastTheEnd() throws Exception {
        // Valid offsets run from 0 to first.length - 1, so a range starting at first.length cannot
        // be met.
        byte[] reply = get(HttpServer.makeUri(hash, "txt", 0), first.length + "-");
        assertTrue(head(reply), head(reply).startsWith("HTTP/1.0 416"));
        // The 416 reply reports the full length after the asterisk.
        assertTrue(head(reply), head(reply).contains("Content-Range: bytes */" + first.length));
    }

    @Test
    public void answersASuffixRangeWithAnErrorStatus() throws Exception {
        // A suffix range, meaning the last 500 bytes, gets status 400 instead of a partial reply.
        byte[] reply = get(HttpServer.makeUri(hash, "txt", 0), "-500");
        assertTrue(head(reply), head(reply).startsWith("HTTP/1.0 400"));
    }

    @Test
    public void givesUpOnAMissingPieceAfterTheTimeout() throws Exception {
        // File 1 has the bin extension and its data is missing. timeout=1 is appended to the query
        // for this request only.
        Uri uri = HttpServer.makeUri(hash, "bin", 1).buildUpon().appendQueryParameter("timeout", "1").build();
        long start = System.currentTimeMillis();
        byte[] reply = get(uri, null);
        assertTrue(head(reply), head(reply).startsWith("HTTP/1.0 200"));
        // When the wait gives up, the server still answers 200 but sends an empty body.
        assertEquals(0, body(reply).length);
        // The elapsed-time bound shows that the request ended through the timeout.
        assertTrue(System.currentTimeMillis() - start < 10000);
    }

    @Test
    public void forbidsAnUnknownPath() throws Exception {
        Uri uri = HttpServer.makeUri(hash, "txt", 0);
        // Only the path is replaced, so the same host and port are asked for a path outside /play.
        String head = head(get(uri.buildUpon().path("/files/a.txt").build(), null));
        assertTrue(head, head.startsWith("HTTP/1.0 403"));
    }
}
