/*
 * Robolectric tests that start the full main screen, insert two fake mp3 tracks into the audio
 * section of the media database, open the player tab, and drive it by tapping shown text. Helpers
 * collect shown texts, click the row around a text, and build the album and track-detail screens
 * from the intents that taps record, because Robolectric does not launch them itself. Setup waits
 * in order for the database, the audio section, the inserted tracks, the bound player service, and
 * finally a page that shows a track. Teardown stops playback, resets the static playback fields
 * and closes the activity, host and databases.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.viewpager2.widget.ViewPager2;

import com.brinodex.app.audioplayer.activity.AlbumTracksActivity;
import com.brinodex.app.audioplayer.activity.TrackDetailActivity;
import com.brinodex.app.main.MainActivity;
import com.google.android.material.tabs.TabLayout;

import app.ads.request.InfoHash;
import app.ads.request.MediaType2;
import app.base.BaseApplication;
import app.base.ResourceIds;
import app.base.ResourceIds2;
import app.main.MainTabs;
import app.media2.DbTransaction2;
import app.media2.MediaEntity;
import app.media2.TestDatabases;
import app.media2.TorrentDatabase;
import app.util2.Settings2;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.AppHost;
import start.Decoders;

/** The audio tab of the running app over two tracks of the media table. */
@RunWith(RobolectricTestRunner.class)
public class AudioLibraryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    private org.robolectric.android.controller.ActivityController<MainActivity> controller;
    private MainActivity activity;
    private PlayerTabsFragment tabs;
    /**
     * These hold the database ids of the two inserted tracks.
     */
    private long first, second;

    /**
     * Writes a file of 200 identical 417-byte frames to the cache folder, inserts a media row
     * pointing at it, commits, and returns the row's id.
     */
    private long track(TorrentDatabase db, long section, String title, String artist, String album, int number)
            throws Exception {
        File file = new File(app.getCacheDir(), title + ".mp3");
        byte[] frame = new byte[417];
        // Only the first four bytes of each frame are set, and the rest stay zero.
        frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x90; frame[3] = (byte) 0x64;
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < 200; i++) out.write(frame);
        }
        MediaEntity media = new MediaEntity(false, section, 0, null, InfoHash.EMPTY, number, file.getPath(),
                null, "mp3", "audio/mpeg", title, 0, 5, 0L, album, 0, 2020, artist, number, 0, null);
        DbTransaction2 trn = db.newTransaction();
        // The insert must return a positive value and the commit must succeed, otherwise setup
        // fails here.
        assertTrue(trn.insert(media) > 0);
        assertTrue(trn.commit());
        return media.getId();
    }

    /**
     * Collects the trimmed text of every shown TextView under a view, depth first. A view that is
     * not shown skips its whole subtree.
     */
    private static void texts(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString().trim());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private List<String> page() {
        List<String> out = new ArrayList<>();
        // Reads only inside the tab fragment's view pager, so the mini player's text is not
        // counted.
        texts(tabs.requireView().findViewById(ResourceIds2.viewPager), out);
        return out;
    }

    /** Clicks the row (the first clickable view) around the shown text. */
    private static void click(View view, String text) {
        // Walks up from the matching text to the nearest ancestor that has a click listener. The
        // walk expects such an ancestor to exist.
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text) && view.isShown()) {
            while (!view.hasOnClickListeners()) view = (View) view.getParent();
            view.performClick();
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) click(((ViewGroup) view).getChildAt(i), text);
        }
    }

    private boolean playing(long id) {
        // A track counts as playing when the player state holds its id and canShuffle is true.
        return BaseApplication.playerState.getState().videoId == id && BaseApplication.playerState.getState().canShuffle();
    }

    /** Opens the track detail screen from the mini player. */
    private TrackDetailActivity openDetail() {
        tabs.requireView().findViewById(ResourceIds2.miniPlayerContainer).performClick();
        // The mini player only records an intent, so the test checks its target and builds the
        // detail activity from it.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrackDetailActivity.class.getName(), started.getComponent().getClassName());
        TrackDetailActivity detail = Robolectric.buildActivity(TrackDetailActivity.class, started).setup().get();
        host.run();
        return detail;
    }

    /** Taps the album "Evening" on the albums tab; returns the intent that it starts. */
    private Intent tapAlbum() {
        // Page index 2 of the pager is the albums page, where the album names show.
        showPage(2);
        host.await(() -> page().contains("Evening"));
        click(tabs.requireView().findViewById(ResourceIds2.viewPager), "Evening");
        // The tap only records the album intent, which the caller builds into an activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Taps the album "Evening" and opens its screen over the paused and stopped main screen, as a device does. */
    private org.robolectric.android.controller.ActivityController<AlbumTracksActivity> openAlbumOverStoppedMain() {
        Intent started = tapAlbum();
        // Main is stopped before the album screen is set up, so everything the album screen starts
        // happens while main is stopped.
        controller.pause().stop();
        org.robolectric.android.controller.ActivityController<AlbumTracksActivity> album =
                Robolectric.buildActivity(AlbumTracksActivity.class, started).setup();
        host.run();
        return album;
    }

    /** Closes the album screen back to the main screen, in the order a device goes. */
    private void backToMain(org.robolectric.android.controller.ActivityController<AlbumTracksActivity> album) {
        album.pause();
        // Main is resumed before the album is stopped, so it picks up the playback state the album
        // screen left behind.
        controller.restart().resume();
        album.stop().destroy();
        host.run();
    }

    private void showPage(int index) {
        ((ViewPager2) tabs.requireView().findViewById(ResourceIds2.viewPager)).setCurrentItem(index, false);
        host.run();
    }

    @Before
    public void start() throws Exception {
        // The mp3 decoder is registered before the app starts, so the player can open the fake
        // tracks.
        Decoders.registerMp3Decoder();
        host = new AppHost(app);
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        activity = controller.get();
        // Every non-null getInstance in the poll is followed by decRefCount, which leaves the
        // reference count as it was before the poll.
        host.await(() -> {
            TorrentDatabase opened = TorrentDatabase.getInstance();
            if (opened != null) opened.decRefCount();
            return opened != null;
        });
        TorrentDatabase db = TorrentDatabase.getInstance();
        db.decRefCount();
        // The tracks are inserted under the audio section's id, so the test waits until that
        // section row exists.
        host.await(() -> db.mediaLibTable.sectionFor(MediaType2.AUDIO) != null);
        long section = db.mediaLibTable.sectionFor(MediaType2.AUDIO).getId();
        first = track(db, section, "first", "Ann", "Morning", 1);
        // The first track is by Ann on album Morning, and the second is by Bob on album Evening.
        // The search, the artist page and the album taps below rely on these values.
        second = track(db, section, "second", "Bob", "Evening", 2);
        // a tap reaches the player only once the app is bound to its player service
        host.await(BaseApplication.playerState::isConnected);
        ((TabLayout) activity.findViewById(ResourceIds2.tab_layout)).getTabAt(2).select();
        // The fragment is taken from the shared tab list at index 2. Setup waits until its view
        // exists and its page shows the second track.
        host.await(() -> (tabs = (PlayerTabsFragment) MainTabs.fragments.get(2)).getView() != null
                && page().contains("second"));
    }

    @After
    public void stop() {
        // Pausing and then stopping keeps playback from carrying into the next test.
        BaseApplication.playerState.sendAction(com.brinodex.app.playerservice.PlayerServiceAction.PAUSE);
        BaseApplication.playerState.stop(app);
        // PlaybackState's fields are static, so they keep their values across tests that run in
        // the same process.
        PlaybackState.currentIndex = 0;
        // a song started on another screen leaves these set; the next test starts from the defaults
        PlaybackState.autoAdvance = true;
        PlaybackState.paused = false;
        PlaybackState.albumId = 0;
        PlaybackState.currentTrack = null;
        PlaybackState.lastPosition = 0;
        // The main activity is ended before the host stops and the databases close.
        controller.pause().stop().destroy();
        host.stop();
        TestDatabases.closeAll();
    }

    /** Songs, artists and albums list the library; a search narrows the list and clearing it restores it. */
    @Test
    public void tabsListTheLibraryAndSearchNarrowsIt() {
        assertTrue(page().contains("first"));
        // "sec" matches only the title "second", so "first" must leave the page.
        tabs.onTagChanged("sec");
        host.await(() -> page().contains("second") && !page().contains("first"));
        // After onConfirmed the page lists "first" again.
        tabs.onConfirmed();
        host.await(() -> page().contains("first"));

        showPage(1);
        host.await(() -> page().contains("Ann") && page().contains("Bob"));
        showPage(2);
        host.await(() -> page().contains("Morning") && page().contains("Evening"));
    }

    /** In the dark theme (applied when the screen comes back) a song's title stands out from what its row shows on. */
    @Test
    public void songTitleReadsInTheDarkTheme() {
        Settings2.darkThemeEnabled.write(app, true);
        // Pausing and then resuming the screen makes it apply the dark theme that was just
        // written.
        controller.pause().resume();
        host.run();
        TextView title = tabs.requireView().findViewById(ResourceIds2.titleText);
        View under = title;
        while (under.getBackground() == null) under = (View) under.getParent();
        int color = ((BitmapDrawable) under.getBackground()).getBitmap().getPixel(0, 0);
        assertTrue(title.getText() + " on " + Integer.toHexString(color),
                ColorUtils.calculateContrast(title.getCurrentTextColor(), color) >= 4.5);
    }

    /** In the dark theme the album screen's title and artist stand out from its background. */
    @Test
    public void albumTitleReadsInTheDarkTheme() {
        Settings2.darkThemeEnabled.write(app, true);
        // The album screen is built after the theme is written, so it starts in the dark theme.
        AlbumTracksActivity album = openAlbumOverStoppedMain().get();
        for (int id : new int[]{ResourceIds2.albumTitle, ResourceIds2.artistName}) {
            TextView text = album.findViewById(id);
            assertTrue(text.isShown());
            View under = text;
            while (under.getBackground() == null) under = (View) under.getParent();
            int color = ((BitmapDrawable) under.getBackground()).getBitmap().getPixel(0, 0);
            assertTrue(text.getText() + " on " + Integer.toHexString(color),
                    ColorUtils.calculateContrast(text.getCurrentTextColor(), color) >= 4.5);
        }
    }

    /** A tapped song plays, the mini player shows its title, and the track detail screen shows it. */
    @Test
    public void tappedSongPlaysInMiniPlayerAndDetail() {
        click(tabs.requireView().findViewById(ResourceIds2.viewPager), "second");
        host.await(() -> playing(second));
        TextView mini = tabs.requireView().findViewById(ResourceIds2.miniPlayerTitle);
        host.await(() -> mini.isShown() && mini.getText().toString().startsWith("second"));
        ImageView playPause = tabs.requireView().findViewById(ResourceIds2.miniPlayerPlayPause);
        // While the song plays, the play/pause button's drawable comes from the light playing
        // icon.
        assertEquals(ResourceIds.playingIconLight, shadowOf(playPause.getDrawable()).getCreatedFromResId());

        TrackDetailActivity detail = openDetail();
        assertEquals("second", ((TextView) detail.findViewById(ResourceIds2.trackTitle)).getText().toString());
    }

    /** An album of the albums tab opens its track list. */
    @Test
    public void albumOpensItsTracks() {
        Intent started = tapAlbum();
        assertEquals(AlbumTracksActivity.class.getName(), started.getComponent().getClassName());
        // The album screen is built from the recorded intent, and it must list only "second", the
        // one Evening track.
        AlbumTracksActivity album = Robolectric.buildActivity(AlbumTracksActivity.class, started).setup().get();
        host.run();
        List<String> shown = new ArrayList<>();
        texts(album.findViewById(ResourceIds2.trackList), shown);
        assertTrue(shown.toString(), shown.contains("second") && !shown.contains("first"));
    }

    /** A song started on the album screen, opened over the paused and stopped main screen, shows in its mini player on return. */
    @Test
    public void songStartedOnTheAlbumScreenShowsInTheMiniPlayerOnReturn() {
        org.robolectric.android.controller.ActivityController<AlbumTracksActivity> album = openAlbumOverStoppedMain();
        // Tapping "second" on the album screen must start it and show it in that screen's own mini
        // player.
        click(album.get().findViewById(ResourceIds2.trackList), "second");
        TextView albumMini = album.get().findViewById(ResourceIds2.miniPlayerTitle);
        host.await(() -> playing(second) && albumMini.isShown() && albumMini.getText().toString().startsWith("second"));
        // After returning to main, main's mini player must show the song that the album screen
        // started, with the playing icon.
        backToMain(album);
        TextView mini = tabs.requireView().findViewById(ResourceIds2.miniPlayerTitle);
        assertTrue(mini.isShown() && mini.getText().toString().startsWith("second"));
        ImageView playPause = tabs.requireView().findViewById(ResourceIds2.miniPlayerPlayPause);
        assertEquals(ResourceIds.playingIconLight, shadowOf(playPause.getDrawable()).getCreatedFromResId());
    }

    /** "Play all" on the album screen, opened over the stopped main screen, shows the playing song in its mini player. */
    @Test
    public void playAllShowsTheSongInTheAlbumMiniPlayer() {
        org.robolectric.android.controller.ActivityController<AlbumTracksActivity> album = openAlbumOverStoppedMain();
        View playAll = album.get().findViewById(ResourceIds2.playAllButton);
        assertTrue(playAll.isShown());
        playAll.performClick();
        TextView mini = album.get().findViewById(ResourceIds2.miniPlayerTitle);
        host.await(() -> playing(second) && mini.isShown() && mini.getText().toString().startsWith("second"));
        // The album screen is ended here, because teardown ends only the main screen.
        album.pause().stop().destroy();
    }

    /** After a visit to an album, the mini player's play-mode icon follows a mode changed in its queue dialog. */
    @Test
    public void playModeIconFollowsTheModeAfterAnAlbumVisit() {
        click(tabs.requireView().findViewById(ResourceIds2.viewPager), "second");
        host.await(() -> playing(second));
        // Visits an album and comes back while "second" is playing, before the mode is changed.
        backToMain(openAlbumOverStoppedMain());
        ImageView mode = tabs.requireView().findViewById(ResourceIds2.miniPlayerAction);
        assertTrue(mode.isShown());
        mode.performClick();
        android.app.Dialog queue = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        View modeText = queue.findViewById(ResourceIds2.titleText);
        assertTrue(modeText.isShown());
        // Tapping the mode text in the queue dialog must switch the mini player's icon to shuffle.
        modeText.performClick();
        assertEquals(ResourceIds.playModeShuffleIconLight, shadowOf(mode.getDrawable()).getCreatedFromResId());
    }

    /** Next on the track detail screen: repeat-one stays, in order it moves on, shuffle picks from the queue. */
    @Test
    public void repeatAndShuffleSetTheNextTrack() {
        // Setting the queue starts "first" playing.
        BaseApplication.playerState.setQueue(new long[]{first, second});
        host.await(() -> playing(first));
        TrackDetailActivity detail = openDetail();
        View repeat = detail.findViewById(ResourceIds2.repeatButton), next = detail.findViewById(ResourceIds2.nextButton);
        repeat.performClick();
        // Two presses from the starting mode reach repeat-one, so Next must keep "first" playing.
        repeat.performClick();
        next.performClick();
        int[] runs = {0};
        // No condition is met here, so the await runs 41 polls. This gives a wrong track time to
        // start before the check.
        host.await(() -> ++runs[0] > 40);
        assertTrue(playing(first));
        // A third press reaches in-order playback, so Next moves on to "second".
        repeat.performClick();
        next.performClick();
        host.await(() -> playing(second));
        // A fourth press reaches shuffle. Because the pick is random, Next is pressed up to 30
        // times until "first" plays.
        repeat.performClick();
        for (int i = 0; i < 30 && !playing(first); i++) {
            next.performClick();
            runs[0] = 0;
            // Each press waits up to 21 polls, or less once "first" is playing.
            host.await(() -> ++runs[0] > 20 || playing(first));
        }
        assertTrue(playing(first));
    }
}
