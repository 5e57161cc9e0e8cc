/*
 * Robolectric test that runs PlayerService on two generated MP3 tracks stored in the media table
 * and drives it through BaseApplication.playerState. bind registers the MP3 decoder, opens the
 * database, inserts both tracks, creates the service and hands its binder to playerState. unbind
 * disconnects playerState, destroys the service and closes the databases. The test queues both
 * tracks, waits for playback and the media notification, then sends NEXT and PAUSE and polls the
 * state after each.
 */
package com.brinodex.app.playerservice;

import app.media2.TestDatabases;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import app.ads.request.InfoHash;
import app.ads.request.MediaType2;
import app.base.BaseApplication;
import app.media2.DbTransaction2;
import app.media2.MediaEntity;
import app.media2.TorrentDatabase;
import start.Decoders;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** PlayerService bound the way the player connection binds it, playing MP3 files of the media table. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<PlayerService> controller;
    /**
     * Media row ids of the first and second track, set in bind and used to build the queue.
     */
    private long a, b;

    /**
     * Writes 200 copies of one 417-byte frame, 83,400 bytes in all; only the frame's first four
     * bytes are set and the rest stay zero.
     */
    private static File mp3(File dir, String name) throws Exception {
        File file = new File(dir, name);
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x90; frame[3] = (byte) 0x64;
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < 200; i++) out.write(frame);
        }
        return file;
    }

    /**
     * Writes the track's MP3 into the cache dir and inserts a media row for that path in the given
     * section; number is passed in two places of the row.
     */
    private long track(TorrentDatabase db, long section, String title, int number) throws Exception {
        File file = mp3(app.getCacheDir(), title + ".mp3");
        MediaEntity media = new MediaEntity(false, section, 0, null, InfoHash.EMPTY, number, file.getPath(),
                null, "mp3", "audio/mpeg", title, 0, 5, 0L, "Album", 0, 2020, "Artist", number, 0, null);
        DbTransaction2 trn = db.newTransaction();
        assertTrue(trn.insert(media) > 0);
        assertTrue(trn.commit());
        // The id is read after insert, so insert is relied on to fill it in.
        return media.getId();
    }

    /**
     * Polls up to 500 times, each time advancing the paused main looper by 50 ms of clock time and
     * sleeping 20 ms of real time for the service's thread; assertTrue fails the test if the
     * condition never held.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Before
    public void bind() throws Exception {
        // Registered before the service exists, so the player can decode the generated files.
        Decoders.registerMp3Decoder();
        TorrentDatabase db = TorrentDatabase.open(app, false, false);
        assertNotNull(db);
        db.syncTorrents();
        // Both tracks go into the audio section.
        long section = db.mediaLibTable.sectionFor(MediaType2.AUDIO).getId();
        a = track(db, section, "first", 1);
        b = track(db, section, "second", 2);
        controller = Robolectric.buildService(PlayerService.class).create();
        // onBind is called directly and its binder handed to playerState, since no system binding
        // happens here.
        BaseApplication.playerState.onServiceConnected(new ComponentName(app, PlayerService.class),
                controller.get().onBind(new Intent(app, PlayerService.class)));
        // the service starts its command thread from a task it posts on creation
        shadowOf(Looper.getMainLooper()).idle();
        // The sleep gives that thread time to start before the test sends commands.
        Thread.sleep(500);
    }

    @After
    public void unbind() {
        // playerState drops the binder before the service is destroyed.
        BaseApplication.playerState.onServiceDisconnected(new ComponentName(app, PlayerService.class));
        controller.destroy();
        TestDatabases.closeAll();
    }

    @Test
    /** Plays a queue: the first track plays with its title in the media notification, next, pause. */
    public void playsTrackThenNext() throws Exception {
        BaseApplication.playerState.setQueue(new long[]{a, b});
        // The test takes canShuffle as its playing signal: true once the first track plays, false
        // after PAUSE.
        await(() -> BaseApplication.playerState.getState().videoId == a
                && BaseApplication.playerState.getState().canShuffle());
        // Notification id 20 is the one this test reads as the media notification.
        await(() -> shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(20) != null);
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(20);
        assertEquals("first", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        BaseApplication.playerState.sendAction(PlayerServiceAction.NEXT);
        await(() -> BaseApplication.playerState.getState().videoId == b);
        BaseApplication.playerState.sendAction(PlayerServiceAction.PAUSE);
        await(() -> !BaseApplication.playerState.getState().canShuffle());
        // Pausing must keep b as the current track.
        assertEquals(b, BaseApplication.playerState.getState().videoId);
    }
}
