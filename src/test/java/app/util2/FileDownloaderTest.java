/*
 * Tests FileDownloader against a local HTTP server that is started before and stopped after each
 * test. The server returns fixed bytes only for the decoded path "/files/my file.torrent" and
 * sends 404 for every other path under /files/. Recorder captures the remote name and the local
 * path from the downloader's callbacks. It counts down a latch when the path arrives, so tests can
 * wait up to 10 seconds for a background result.
 */
package app.util2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final byte[] TORRENT = "d4:infod4:name1:aee".getBytes();

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system choose a free port, which url() reads back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/", exchange -> {
            // getPath returns the decoded path without the query, so a request for
            // my%20file.torrent?x=1 matches.
            boolean found = exchange.getRequestURI().getPath().equals("/files/my file.torrent");
            // A length of -1 sends headers with no body, which the 404 case needs.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? TORRENT.length : -1);
            if (found) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(TORRENT);
                }
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static final class Recorder extends FileDownloader {
        final CountDownLatch done = new CountDownLatch(1);
        String name;
        /**
         * Starts as "unset" so that a null after the latch fires proves the callback ran and
         * reported no path.
         */
        String path = "unset";

        Recorder(File dir) {
            super(dir);
        }

        @Override
        protected void onRemoteName(String name) {
            this.name = name;
        }

        @Override
        protected void onLocalPath(String path) {
            this.path = path;
            done.countDown();
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void downloadsAnHttpTorrentIntoTheFolder() throws Exception {
        Recorder recorder = new Recorder(dir.getRoot());
        // The expected name has the %20 decoded and the ?x=1 query dropped.
        recorder.handleUrl(url("/files/my%20file.torrent?x=1"));
        assertTrue(recorder.done.await(10, TimeUnit.SECONDS));
        assertEquals("my file.torrent", recorder.name);
        assertArrayEquals(TORRENT, Files.readAllBytes(new File(recorder.path).toPath()));
    }

    @Test
    public void aFailedDownloadReportsNoPathAndALocalLinkPassesThrough() throws Exception {
        Recorder missing = new Recorder(dir.getRoot());
        missing.handleUrl(url("/files/none.torrent"));
        assertTrue(missing.done.await(10, TimeUnit.SECONDS));
        // Null here means the 404 was reported through onLocalPath rather than as a saved file.
        assertNull(missing.path);

        Recorder local = new Recorder(dir.getRoot());
        local.handleUrl("/sdcard/a.torrent");
        // No latch wait, so a local path must reach onLocalPath before handleUrl returns.
        assertEquals("/sdcard/a.torrent", local.path);
    }
}
