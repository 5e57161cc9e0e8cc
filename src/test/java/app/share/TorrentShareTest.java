/*
 * Builds share intents from torrents stored in a real TorrentDatabase. Three rows are inserted: a
 * media torrent with a file list, a plain magnet, and a torrent whose URL is a local .torrent
 * file. TorrentShare.shareTorrents is then called and the test polls the activity until it starts
 * a chooser. The wrapped SEND_MULTIPLE intent is checked for its text, its HTML and its stream
 * URI.
 */
package app.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import app.ads.request.InfoHash;
import app.media2.DbTransaction2;
import app.media2.TorrentDatabase;
import app.media2.TorrentEntity;
import app.media2.TorrentFileList;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TorrentShareTest {
    /**
     * MEDIA and PLAIN use different info hashes, so each row and each link in the shared text can
     * be told apart.
     */
    private static final InfoHash MEDIA = InfoHash.fromHexString("0123456789abcdef0123456789abcdef01234567");
    private static final String PLAIN = "magnet:?xt=urn:btih:89abcdef0123456789abcdef0123456789abcdef&dn=Docs";

    @After
    public void close() throws Exception {
        // Shuts the database down, then retries up to 50 times, 20 ms apart, releasing one
        // reference each time, until no instance is left for the next test.
        TorrentDatabase.shutdown();
        for (int i = 0; i < 50 && TorrentDatabase.getInstance() != null; i++) {
            TorrentDatabase.getInstance().decRefCount();
            Thread.sleep(20);
            TorrentDatabase.shutdown();
        }
    }

    /**
     * Inserts the entity and, if a file-list JSON is given, each parsed file in one transaction.
     * Every step must report success or the test fails there.
     */
    private static TorrentEntity insert(TorrentDatabase db, String url, InfoHash hash, String name, String files) {
        TorrentEntity torrent = new TorrentEntity(false, null, url, "/tmp", true, null);
        torrent.setHash(hash);
        torrent.setName(name);
        DbTransaction2 trn = db.newTransaction();
        // insert must return a positive value; a failed insert stops the test before commit.
        assertTrue(trn.insert(torrent) > 0);
        if (files != null)
            for (TorrentFileList file : TorrentFileList.parse(files))
                assertTrue(file.save(db, trn, torrent, new ArrayList<>(), true));
        assertTrue(trn.commit());
        return torrent;
    }

    /** Media torrents go out as Base64 player links, others as magnet links, local .torrent files as FileProvider streams. */
    @Test
    public void chooserTextHoldsTheMagnetLinks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TorrentDatabase db = TorrentDatabase.open(app, false, false);
        assertNotNull(db);
        // Only this row gets a file list, one .mp3 entry; the player link expected below is built
        // from its magnet.
        TorrentEntity media = insert(db, "magnet:?xt=urn:btih:" + MEDIA, MEDIA, "Album",
                "{\"files\": [\"" + MEDIA + "\", [[\"Album/a.mp3\", 4, 4, 1, 0, 0, false, 0, 0, 1, 0, 0]]]}");
        TorrentEntity plain = insert(db, PLAIN, InfoHash.fromHexString("89abcdef0123456789abcdef0123456789abcdef"),
                "Docs", null);
        java.io.File local = new java.io.File(app.getCacheDir(), "Local.torrent");
        // The .torrent file only has to exist so it can be offered as a stream; its two bytes are
        // never parsed here.
        java.nio.file.Files.write(local.toPath(), new byte[]{'d', 'e'});
        TorrentEntity file = insert(db, local.getPath(), InfoHash.fromHexString("fedcba9876543210fedcba9876543210fedcba98"),
                "Local", null);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Passed as plain, media, file, yet the text is expected to list the media torrent before
        // the plain one.
        TorrentShare.shareTorrents(activity, Arrays.asList(plain, media, file));
        Intent chooser = null;
        // The chooser appears asynchronously, so this sleeps and drains the main looper up to 250
        // times, about 5 s, before giving up.
        for (int i = 0; i < 250 && chooser == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The player link carries the media magnet as URL-safe Base64 with no line breaks.
        String player = "https://player.example/player?m="
                + Base64.encodeToString(("magnet:?xt=urn:btih:" + MEDIA).getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
        // mediaAt must be above 0, so something precedes the media entry in the text.
        int mediaAt = text.indexOf("Album\n" + player + "&utm_campaign=share&utm_source=");
        int plainAt = text.indexOf("Docs\n" + PLAIN + "\n");
        assertTrue(text, mediaAt > 0 && plainAt > mediaAt);
        String html = send.getStringExtra(Intent.EXTRA_HTML_TEXT);
        // The HTML part links each magnet as an anchor with single-quoted href, here for Docs.
        assertTrue(html, html.contains("<A href='" + PLAIN + "'>Docs</A>"));
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // A local .torrent file goes out through the app's FileProvider.
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The URI is built from the canonical path of the cache file, not from the path given to
        // insert.
        assertEquals("content://com.brinodex.app.provider/root" + local.getCanonicalPath(), streams.get(0).toString());
        // The local torrent appears by name followed by " (", not as a magnet line.
        assertTrue(text, text.contains("Local ("));
    }
}
