package com.brinodex.app.playerservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.ads.request.InfoHash;
import app.ads.request.MediaType2;
import app.media2.DbTransaction2;
import app.media2.MediaEntity;
import app.media2.TorrentDatabase;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaybackQueueTest {

    @Before
    public void releaseEarlierDatabase() {
        // A database an earlier test left open (same JVM) would hand this test its rows.
        for (TorrentDatabase db; (db = TorrentDatabase.getInstance()) != null; ) {
            db.decRefCount();
            TorrentDatabase.shutdown();
        }
    }

    @After
    public void close() {
        TorrentDatabase.shutdown();
    }

    private static MediaEntity track(TorrentDatabase db, long section, String title, int file) {
        MediaEntity media = new MediaEntity(false, section, 0, null, InfoHash.EMPTY, file, "/music/" + title + ".mp3",
                null, "mp3", "audio/mpeg", title, 0, 180, 0L, "Album", 0, 2020, "Artist", file, 0, null);
        DbTransaction2 trn = db.newTransaction();
        assertTrue(trn.insert(media) > 0);
        assertTrue(trn.commit());
        return media;
    }

    /** Queued tracks are stored in order and read back from the database; clearing empties it. */
    @Test
    public void queuedTracksComeBackInOrder() {
        TorrentDatabase db = TorrentDatabase.open(RuntimeEnvironment.getApplication(), false, false);
        assertNotNull(db);
        db.syncTorrents();
        long section = db.mediaLibTable.sectionFor(MediaType2.AUDIO).getId();
        MediaEntity a = track(db, section, "a", 1);
        MediaEntity b = track(db, section, "b", 2);

        PlaybackQueue queue = new PlaybackQueue();
        ArrayList<MediaEntity> tracks = new ArrayList<>();
        tracks.add(b);
        tracks.add(a);
        queue.addTracks(tracks);
        queue.refreshTracks();
        MediaEntity[] queued = queue.getTracks();
        assertNotNull(queued);
        assertArrayEquals(new long[]{b.getId(), a.getId()}, new long[]{queued[0].getId(), queued[1].getId()});

        queue.clearQueue();
        queue.refreshTracks();
        assertNull(queue.getTracks());
    }
}
