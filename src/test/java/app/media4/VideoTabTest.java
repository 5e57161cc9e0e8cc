package app.media4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static core.EngineTestBase.bencode;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brinodex.app.R;
import com.brinodex.app.main.MainActivity;
import com.brinodex.app.playerservice.TorrentDataSource;
import com.brinodex.app.service.CoreServiceHandle;
import com.brinodex.app.video.activity.VideoPlayerActivity;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.PicassoProvider;

import app.ads.request.InfoHash;
import app.base.ResourceIds2;
import app.main.MainTabs;
import app.media.MediaLibrary;
import app.media2.TestDatabases;
import app.util2.DownloadFolders;
import app.util2.Settings2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import start.AppHost;

/**
 * The videos tab of the running app with one video in MediaStore (holiday.mkv) and one in a finished torrent of the
 * engine stand-in (clipN.mkv), and the internal player it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoTabTest {
    /** The engine stand-in outlives a test, so each test's torrent has its own name. */
    private static int count;
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    private ActivityController<MainActivity> main;
    private ActivityController<VideoPlayerActivity> player;
    private MediaListFragment tab;
    private File stored;
    private String clip;
    private File clipFile;
    private InfoHash clipHash;

    /** MediaStore as the app reads it: the one stored video (its audio collection is empty). */
    public static class MediaStoreProvider extends ContentProvider {
        static File video;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (!uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) return cursor;
            Map<String, Object> row = Map.of(MediaStore.MediaColumns._ID, 7L, MediaStore.MediaColumns.TITLE, "holiday",
                    MediaStore.MediaColumns.MIME_TYPE, "video/x-matroska", MediaStore.MediaColumns.DATA, video.getPath(),
                    MediaStore.Video.VideoColumns.DURATION, 60_000L, MediaStore.Video.VideoColumns.SIZE, video.length());
            MatrixCursor.RowBuilder builder = cursor.newRow();
            for (String column : projection) builder.add(row.get(column));
            return cursor;
        }
    }

    private static byte[] element(int id, byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int shift = 24; shift >= 0; shift -= 8) if (id >>> shift != 0) out.write(id >>> shift);
        long size = 0;
        for (byte[] part : parts) size += part.length;
        out.write(1);
        out.write(ByteBuffer.allocate(8).putLong(size).array(), 1, 7);
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    private static byte[] number(long value) {
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    /**
     * A Matroska file of one 16x16 VP8 track and half a second of silent PCM audio, 60 s long, in one cluster, its cue at
     * the cluster. The audio keeps a renderer enabled in Robolectric, which has no VP8 decoder: with no renderer
     * enabled the player may end at once.
     */
    private static byte[] matroska() {
        byte[] info = element(0x1549A966, element(0x2AD7B1, number(1_000_000)),
                element(0x4489, ByteBuffer.allocate(8).putDouble(60_000).array()));
        byte[] tracks = element(0x1654AE6B, element(0xAE, element(0xD7, number(1)), element(0x83, number(1)),
                element(0x86, "V_VP8".getBytes(StandardCharsets.US_ASCII)),
                element(0xE0, element(0xB0, number(16)), element(0xBA, number(16)))),
                element(0xAE, element(0xD7, number(2)), element(0x83, number(2)),
                        element(0x86, "A_PCM/INT/LIT".getBytes(StandardCharsets.US_ASCII)),
                        element(0xE1, element(0xB5, ByteBuffer.allocate(8).putDouble(8000).array()),
                                element(0x9F, number(1)), element(0x6264, number(16)))));
        byte[] cluster = element(0x1F43B675, element(0xE7, number(0)),
                element(0xA3, new byte[]{(byte) 0x81, 0, 0, (byte) 0x80, 1, 2, 3, 4}),
                element(0xA3, new byte[]{(byte) 0x81, 0x03, (byte) 0xE8, (byte) 0x80, 5, 6, 7, 8}),
                element(0xA3, Arrays.copyOf(new byte[]{(byte) 0x82, 0, 0, (byte) 0x80}, 4 + 8000)));
        byte[] cues = null;
        for (int pass = 0; pass < 2; pass++) {
            long position = info.length + tracks.length + (cues == null ? 0 : cues.length);
            cues = element(0x1C53BB6B, element(0xBB, element(0xB3, number(0)),
                    element(0xB7, element(0xF7, number(1)), element(0xF1, number(position)))));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(element(0x1A45DFA3, element(0x4282, "matroska".getBytes(StandardCharsets.US_ASCII))));
        out.writeBytes(element(0x18538067, info, tracks, cues, cluster));
        return out.toByteArray();
    }

    private static void texts(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private List<String> shown() {
        List<String> out = new ArrayList<>();
        if (tab != null && tab.getView() != null) texts(tab.getView(), out);
        return out;
    }

    @Before
    public void start() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        stored = new File(app.getExternalFilesDir(null), "holiday.mkv");
        Files.write(stored.toPath(), matroska());
        MediaStoreProvider.video = stored;
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // a device has a screen brightness setting
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        // the user has let the app import the device's media
        Settings2.importMediaDialogSync.set(app, true);
        host = new AppHost(app);
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        host.await(CoreServiceHandle.instance::isRunning);

        // a finished single-file torrent: its data is in the downloads folder when it is added
        clip = "clip" + ++count + ".mkv";
        byte[] data = matroska();
        clipFile = new File(DownloadFolders.getDownloadsDir(app), clip);
        clipFile.getParentFile().mkdirs();
        Files.write(clipFile.toPath(), data);
        Map<String, Object> info = new TreeMap<>();
        info.put("name", clip);
        info.put("length", data.length);
        info.put("piece length", 16384);
        info.put("pieces", MessageDigest.getInstance("SHA-1").digest(data));
        clipHash = InfoHash.of(MessageDigest.getInstance("SHA-1").digest(bencode(info)));
        File torrent = new File(app.getCacheDir(), clip + ".torrent");
        Files.write(torrent.toPath(), bencode(Map.of("announce", "http://127.0.0.1:1/announce", "info", info)));
        CoreServiceHandle.instance.addTorrent(false, torrent.getPath(), torrent.getPath());

        ((TabLayout) main.get().findViewById(ResourceIds2.tab_layout)).getTabAt(1).select();
        host.await(() -> (tab = (MediaListFragment) MainTabs.fragments.get(1)) != null
                && shown().contains("holiday") && shown().contains(clip));
    }

    @After
    public void stop() {
        if (player != null) player.pause().stop().destroy();
        main.pause().stop().destroy();
        host.run();
        host.stop();
        TestDatabases.closeAll();
    }

    /** Taps the torrent's row: the player screen it asks for is started and its player gets ready. */
    private Player openClip() {
        View[] row = new View[1];
        host.await(() -> (row[0] = findRow(tab.requireView(), clip)) != null);
        row[0].performClick();
        return openPlayer();
    }

    /** Starts the player screen the app asked for and waits until its player is ready. */
    private Player openPlayer() {
        host.run();
        Intent started = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        player = Robolectric.buildActivity(VideoPlayerActivity.class, started).setup();
        PlayerView view = player.get().findViewById(R.id.videoPlayerView);
        await(() -> view.getPlayer() != null && view.getPlayer().getPlaybackState() == Player.STATE_READY);
        return view.getPlayer();
    }

    private static View findRow(View view, String title) {
        if (view.getId() == ResourceIds2.titleText && title.equals(((TextView) view).getText().toString())) {
            View row = view;
            while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
            return row;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findRow(((ViewGroup) view).getChildAt(i), title);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the app, moving its clock on (the player's thread times its work by it), until the condition holds. */
    private void await(BooleanSupplier condition) {
        host.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    @Test
    public void listsTheStoredVideoAndTheTorrentsVideo() {
        assertTrue(shown().contains("holiday"));
        assertTrue(shown().contains(clip));
    }

    @Test
    public void tapOpensThePlayerWhichReadsTheFile() {
        Player exo = openClip();
        // a finished file is read from its path (the engine streams a torrent's file only when it has none)
        assertEquals(clipFile.getPath(), exo.getCurrentMediaItem().localConfiguration.uri.getPath());
        // the duration is the file's own (60 s)
        assertEquals(60_000, exo.getDuration());
    }

    /** A torrent's file opened with no file URI (one still downloading) is streamed from the engine. */
    @Test
    public void aFileWithoutUriIsReadThroughTheEngine() {
        assertTrue(MediaLibrary.getInstance().getPlayerControls()
                .openVideoPlayer(main.get(), clip, clipHash, 0, clipFile.length(), null, false));
        Player exo = openPlayer();
        assertEquals(TorrentDataSource.buildUri(clipHash, 0), exo.getCurrentMediaItem().localConfiguration.uri);
        assertEquals(60_000, exo.getDuration());
    }

    /** The player view's pause key pauses; a seek moves the position, the fast-forward key by the app's 15 s. */
    @Test
    public void pauseAndSeek() {
        Player exo = openClip();
        assertTrue(exo.isPlaying());
        PlayerView view = player.get().findViewById(R.id.videoPlayerView);
        view.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        await(() -> !exo.getPlayWhenReady());
        assertFalse(exo.isPlaying());
        exo.seekTo(30_000);
        await(() -> exo.getPlaybackState() == Player.STATE_READY);
        assertEquals(30_000, exo.getCurrentPosition());
        view.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
        await(() -> exo.getPlaybackState() == Player.STATE_READY);
        assertEquals(45_000, exo.getCurrentPosition());
        assertFalse(exo.isPlaying());
    }
}
