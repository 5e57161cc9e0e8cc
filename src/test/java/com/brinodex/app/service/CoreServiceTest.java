/*
 * Robolectric tests of CoreService driven through CoreServiceHandle. start has the handle request
 * the service, builds the service from the captured intent, registers its binder for bindService
 * and waits until the core reports started. A shared callback records each event as a string in
 * events; tests poll it with await, and a timeout prints it. Tests add magnets, links and
 * generated two-file torrents, then check rows, engine pause state, notifications 10 and 11, auto
 * shutdown, storage events and battery-saver pause. stop removes the callback, disconnects and
 * ends any live session before destroying the service.
 */
package com.brinodex.app.service;

import app.media2.TestDatabases;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brinodex.btlib.session.SessionHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static core.EngineTestBase.bencode;

import app.ads.request.InfoHash;
import app.ads.request.MediaType2;
import app.media2.TorrentDatabase;
import app.media2.TorrentEntity;
import app.util2.DownloadFolders;
import app.util2.Settings2;
import core.NativeBridge;

/** CoreService started as the app starts it, through CoreServiceHandle, on the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CoreServiceTest {
    private static final String MAGNET = "magnet:?xt=urn:btih:0123456789ABCDEF0123456789ABCDEF01234567&dn=song";

    private final Application app = RuntimeEnvironment.getApplication();
    private final CoreServiceHandle handle = CoreServiceHandle.instance;
    /**
     * Copy-on-write because callbacks may add events on other threads while await reads the list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Each callback adds a fixed tag, such as "updated <hash>" or "paused true"; tests match these
     * exact strings.
     */
    private final CoreServiceCallback callback = new CoreServiceCallback() {
        public void onStarted() { events.add("started"); }
        public void onStopped() { events.add("stopped"); }
        public void onReady() { }
        public void onStateChanged(@NonNull CoreService.LocalBinder binder) { events.add("bound"); }
        public void onProgress(long progress) { }
        public void onTorrentAdded(@NonNull MediaType2 mediaType) { events.add("complete " + mediaType); }
        public void onTorrentUpdated(@Nullable InfoHash infoHash) { events.add("updated " + infoHash); }
        public void onFinished() { events.add("storage"); }
        public void onError(@NonNull String message) { events.add("error " + message); }
        public void setPaused(boolean paused) { events.add("paused " + paused); }
    };
    private ServiceController<CoreService> controller;
    private CoreService service;

    @Before
    public void startService() {
        // A database an earlier test left open (same JVM) would hand this test its rows.
        TestDatabases.closeAll();
        handle.addCallback(callback);
    }

    /** What the system does for the app's startService and bindService calls. */
    private void start() {
        handle.startService();
        // Under Robolectric startService only records the intent, so the service is built from
        // that same intent next.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CoreService.class.getName(), started.getComponent().getClassName());
        // Runs onCreate, then onStartCommand with flags 0 and startId 1.
        controller = Robolectric.buildService(CoreService.class, started).create().startCommand(0, 1);
        service = controller.get();
        // Makes the handle's bindService receive this service's binder, since no real binding
        // happens.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CoreService.class), service.onBind(started));
        handle.connect(app);
        await(() -> service.isCoreStarted());
    }

    @After
    public void stop() {
        handle.removeCallback(callback);
        handle.disconnect();
        // The quit runs only while a session is live, and the wait for it to end keeps the next
        // test from inheriting the session.
        if (service != null && SessionHolder.getSession() != null) {
            service.quit();
            await(() -> SessionHolder.getSession() == null);
        }
        if (controller != null) controller.destroy();
    }

    /**
     * Up to 1200 rounds of idling the main looper then sleeping 25 ms, about 30 s, before failing
     * with the events seen so far.
     */
    private void await(BooleanSupplier condition) {
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out; events " + events);
    }

    @Nullable
    private TorrentEntity row(@NonNull InfoHash hash) {
        // Expects the database to be open already, which start ensures; decRefCount in finally
        // balances getInstance.
        TorrentDatabase db = TorrentDatabase.getInstance();
        try {
            return db.torrentTable.findTorrentByHash(hash);
        } finally {
            db.decRefCount();
        }
    }

    /**
     * Returns the notification posted under this id, or null if none is shown.
     */
    private Notification notification(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    @Test
    public void startsWithItsDatabaseEngineAndNotification() {
        start();
        assertTrue(events.contains("bound"));
        assertTrue(events.contains("started"));
        assertNotNull(TorrentDatabase.getInstance());
        assertNotNull(SessionHolder.getSession());
        // Id 10 is the notification expected once the service has started.
        assertNotNull(notification(10));
    }

    @Test
    public void aMagnetAddedThroughTheHandleBecomesARowAndReachesTheCallback() {
        start();
        handle.addTorrent(false, MAGNET, MAGNET);
        InfoHash hash = InfoHash.fromHexString("0123456789ABCDEF0123456789ABCDEF01234567");
        await(() -> events.contains("updated " + hash));
        TorrentEntity entity = row(hash);
        assertNotNull(entity);

        // Pause and resume are checked on the engine's own torrent state, polling until mPaused
        // flips each way.
        handle.pauseTorrent(entity.getId());
        await(() -> NativeBridge.getTorrent(hash, true).mPaused);
        handle.resumeTorrent(entity.getId());
        await(() -> !NativeBridge.getTorrent(hash, true).mPaused);
    }

    /** A link over https whose name lacks the .torrent ending is added like an http one. */
    @Test
    public void aTorrentFromAnHttpsLinkIsAdded() {
        start();
        handle.addTorrent(false, "https://127.0.0.1/get?id=7", MAGNET);
        await(() -> events.contains("updated " + InfoHash.fromHexString("0123456789ABCDEF0123456789ABCDEF01234567")));
    }

    @Test
    public void aFinishedTorrentPostsTheCompletionNotification() throws Exception {
        start();
        InfoHash hash = addTorrent("album");
        excludeSecondFile(hash);
        await(() -> notification(11) != null);
        // The title is the torrent name followed by " downloaded".
        assertEquals("album downloaded", notification(11).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void dismissingTheNotificationReachesTheService() throws Exception {
        start();
        excludeSecondFile(addTorrent("one"));
        await(() -> notification(11) != null);
        // A second finished torrent replaces the title under id 11 and adds text.
        excludeSecondFile(addTorrent("two"));
        await(() -> notification(11).extras.getString(Notification.EXTRA_TITLE).startsWith("two"));
        assertNotNull(notification(11).extras.getString(Notification.EXTRA_TEXT));

        // Cleared so that getNextStartedService returns the dismissal intent and not an older
        // start.
        shadowOf(app).clearStartedServices();
        notification(11).deleteIntent.send();
        Intent dismissed = shadowOf(app).getNextStartedService();
        // The delete intent only records a service start, so it is handed to onStartCommand by
        // hand with startId 2.
        controller.withIntent(dismissed).startCommand(0, 2);
        excludeSecondFile(addTorrent("three"));
        await(() -> notification(11).extras.getString(Notification.EXTRA_TITLE).startsWith("three"));
        // After the dismissal, the next completion shows a title without text.
        assertNull(notification(11).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void autoShutdownQuitsOnceEveryDownloadHasFinished() throws Exception {
        // Written before start so the service has it from creation.
        Settings2.AUTO_SHUTDOWN.write(app, true);
        start();
        InfoHash first = addTorrent("first");
        InfoHash second = addTorrent("second");
        excludeSecondFile(first);
        await(() -> notification(11) != null);
        // With one of two downloads finished, the service must not be quitting yet.
        assertFalse(CoreService.isQuitting());
        excludeSecondFile(second);
        await(CoreService::isQuitting);
        await(() -> SessionHolder.getSession() == null);
    }

    @Test
    public void aStorageUnmountReachesRefreshStorage() {
        start();
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///storage/sdcard1")));
        // onFinished is the callback that records "storage".
        await(() -> events.contains("storage"));
    }

    @Test
    public void lowBatterySwitchesToLowPowerMode() {
        // Sticky and sent before start, so the service sees 10 of 100, unplugged and discharging,
        // as soon as it registers.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(android.os.BatteryManager.EXTRA_LEVEL, 10)
                .putExtra(android.os.BatteryManager.EXTRA_SCALE, 100)
                .putExtra(android.os.BatteryManager.EXTRA_PLUGGED, 0)
                .putExtra(android.os.BatteryManager.EXTRA_STATUS, android.os.BatteryManager.BATTERY_STATUS_DISCHARGING));
        Settings2.BATTERY_SAVER.enabled.write(app, true);
        start();
        await(() -> events.contains("paused true"));
        assertTrue(handle.isPaused());
        assertFalse(handle.isNetworkAllowed());
    }

    /**
     * Adds, through the handle, a torrent "name" of two 16 KiB files whose first file is already in
     * the downloads folder, so it downloads until its second file is excluded.
     */
    private InfoHash addTorrent(String name) throws Exception {
        // Byte i is (i * 7 + name length) mod 256; the name also goes into info, so each name
        // yields its own info hash.
        byte[] data = new byte[2 * 16384];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7 + name.length());
        ByteArrayOutputStream pieces = new ByteArrayOutputStream();
        // One 20-byte SHA-1 per 16384-byte piece, 40 bytes for the two pieces.
        for (int off = 0; off < data.length; off += 16384) {
            pieces.writeBytes(MessageDigest.getInstance("SHA-1").digest(java.util.Arrays.copyOfRange(data, off, off + 16384)));
        }
        // TreeMap keeps the info keys in sorted order.
        Map<String, Object> info = new TreeMap<>();
        info.put("name", name);
        info.put("piece length", 16384);
        info.put("pieces", pieces.toByteArray());
        info.put("files", List.of(Map.of("length", 16384, "path", List.of("a.mp3")),
                Map.of("length", 16384, "path", List.of("b.mp3"))));
        File dir = new File(DownloadFolders.getDownloadsDir(app), name);
        // mkdirs must create the folder, so a folder already left by an earlier add of the same
        // name fails here.
        assertTrue(dir.mkdirs());
        // Only a.mp3, the data of piece 0, is placed in the downloads folder.
        Files.write(new File(dir, "a.mp3").toPath(), java.util.Arrays.copyOf(data, 16384));
        File torrentFile = new File(app.getCacheDir(), name + ".torrent");
        Files.write(torrentFile.toPath(), bencode(Map.of("announce", "http://127.0.0.1:1/announce", "info", info)));
        // The info hash is the SHA-1 of the bencoded info dictionary, the value the "updated"
        // event carries.
        InfoHash hash = InfoHash.of(MessageDigest.getInstance("SHA-1").digest(bencode(info)));
        handle.addTorrent(false, torrentFile.getPath(), torrentFile.getPath());
        await(() -> events.contains("updated " + hash));
        return hash;
    }

    /** What the file list does to leave out the missing second file, which finishes the torrent. */
    private void excludeSecondFile(InfoHash hash) {
        // Index 1 is b.mp3, the file never written; leaving it out leaves only the complete first
        // file.
        handle.applySelection(false, hash, List.of(1), false);
    }
}
