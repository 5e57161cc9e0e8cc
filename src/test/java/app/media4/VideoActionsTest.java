/*
 * Robolectric tests that start the whole app through AppHost and MainActivity, give the videos tab
 * one MediaEntity backed by a real file, and act on its row. Setup waits for the database
 * singleton and its video section, inserts the row, switches to tab 1 and waits until the list
 * shows exactly that row. Teardown destroys the activity, stops the host and closes every database
 * reference still held.
 */
package app.media4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brinodex.app.main.MainActivity;
import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.PicassoProvider;

import app.ads.request.InfoHash;
import app.ads.request.MediaType2;
import app.base.ResourceIds2;
import app.main.MainTabs;
import app.media2.DbTransaction2;
import app.media2.MediaEntity;
import app.media2.TestDatabases;
import app.media2.TorrentDatabase;
import app.util2.Settings2;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import start.AppHost;

/** What the videos tab does with a listed video: open it in another app, delete it, mark it seen. */
@RunWith(RobolectricTestRunner.class)
public class VideoActionsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MediaListFragment tab;
    private File video;
    private long id;

    /**
     * Looked up again on each call, since the tab may rebuild its view between steps.
     */
    private RecyclerView list() {
        return tab.requireView().findViewById(ResourceIds2.recyclerView);
    }

    @Before
    public void start() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        host = new AppHost(app);
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        activity = controller.get();
        // Each non-null getInstance result is released at once with decRefCount, so polling leaves
        // no reference held by the test.
        host.await(() -> {
            TorrentDatabase opened = TorrentDatabase.getInstance();
            if (opened != null) opened.decRefCount();
            return opened != null;
        });
        TorrentDatabase db = TorrentDatabase.getInstance();
        db.decRefCount();
        // The video section is created in the background; the entity below needs its id, so the
        // insert waits for it.
        host.await(() -> db.mediaLibTable.sectionFor(MediaType2.VIDEO) != null);
        video = new File(app.getExternalFilesDir(null), "clip.mp4");
        Files.write(video.toPath(), "clip bytes".getBytes());
        MediaEntity media = new MediaEntity(false, db.mediaLibTable.sectionFor(MediaType2.VIDEO).getId(), 0, null,
                InfoHash.EMPTY, 0, video.getPath(), null, "mp4", "video/mp4", "clip.mp4", 0, 0,
                video.lastModified(), null, 0, 0, null, 0, 0, null);
        DbTransaction2 trn = db.newTransaction();
        assertTrue(trn.insert(media) > 0);
        assertTrue(trn.commit());
        // The id is read after the insert; onPlayMedia and the seen-list check both use it.
        id = media.getId();
        ((TabLayout) activity.findViewById(ResourceIds2.tab_layout)).getTabAt(1).select();
        tab = (MediaListFragment) MainTabs.fragments.get(1);
        // The wait ends only when the list shows exactly the one row inserted above.
        host.await(() -> tab.getView() != null && list() != null && list().getChildCount() == 1);
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
        host.stop();
        TestDatabases.closeAll();
    }

    /** The external player gets a VIEW intent whose URI the app's provider serves with the file's bytes. */
    @Test
    public void externalPlayerGetsAUriThatServesTheFile() throws Exception {
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.Player");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataType("video/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);

        while (shadowOf(activity).getNextStartedActivity() != null) ;
        // The empty loop before this call emptied the queue of started activities, so the next one
        // read is the one this call starts.
        tab.onPlayMedia("clip.mp4", video.getPath(), false, InfoHash.EMPTY, 0, id, "video/mp4", true);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("content", started.getData().getScheme());
        // Reading the URI through the content resolver shows that the provider behind it returns
        // the file's bytes.
        try (InputStream in = app.getContentResolver().openInputStream(started.getData())) {
            assertArrayEquals("clip bytes".getBytes(), in.readAllBytes());
        }
    }

    /** Delete asks first: cancel keeps the file, confirm removes it and its row. */
    @Test
    public void deleteRemovesTheFileOnlyAfterConfirming() {
        tab.onRefresh();
        // The row must be clicked before the delete button is enabled.
        list().getChildAt(0).performClick();
        host.run();
        View delete = tab.requireView().findViewById(ResourceIds2.deleteButton);
        assertTrue(delete.isEnabled());

        delete.performClick();
        // Cancel must leave the file on disk.
        ShadowDialog.getLatestDialog().findViewById(ResourceIds2.delete_dialog_cancel).performClick();
        host.run();
        assertTrue(video.exists());

        delete.performClick();
        // Confirm removes the file, and the list drops the row.
        ShadowDialog.getLatestDialog().findViewById(ResourceIds2.delete_dialog_confirm).performClick();
        host.run();
        assertFalse(video.exists());
        assertEquals(0, list().getChildCount());
    }

    /** Playing a video adds it to the seen list, and the row shown on return drops its unseen marker. */
    @Test
    public void playedVideoShowsAsSeen() {
        View marker = list().getChildAt(0).findViewById(ResourceIds2.unseenMarker);
        assertEquals(View.VISIBLE, marker.getVisibility());

        list().getChildAt(0).performClick();
        host.run();
        // The seen list holds only this video, so its stored form is exactly the id as text.
        assertEquals(String.valueOf(id), Settings2.videoSeeList.read(app));

        // Pausing and resuming makes the tab show its rows again, so the marker is read from a
        // freshly shown row.
        controller.pause().resume();
        host.run();
        marker = list().getChildAt(0).findViewById(ResourceIds2.unseenMarker);
        assertEquals(View.GONE, marker.getVisibility());
    }

    /** The same video saved a second time under another extension, listed next to the first, shows once. */
    @Test
    public void aVideoSavedTwiceIsListedOnce() throws Exception {
        // The same bytes saved under a .webm name, placed in the same video section as the first
        // file.
        File copy = new File(app.getExternalFilesDir(null), "clip.webm");
        Files.write(copy.toPath(), "clip bytes".getBytes());
        TorrentDatabase db = TorrentDatabase.getInstance();
        db.decRefCount();
        MediaEntity media = new MediaEntity(false, db.mediaLibTable.sectionFor(MediaType2.VIDEO).getId(), 0, null,
                InfoHash.EMPTY, 0, copy.getPath(), null, "webm", "video/webm", "clip.webm", 0, 0,
                copy.lastModified(), null, 0, 0, null, 0, 0, null);
        DbTransaction2 trn = db.newTransaction();
        assertTrue(trn.insert(media) > 0);
        assertTrue(trn.commit());
        // The wait ends when the tab's items include the new row, so it is loaded, yet the list
        // still shows one child.
        host.await(() -> tab.getItems().stream().anyMatch(item -> item.getId() == media.getId()));
        host.run();
        assertEquals(1, list().getChildCount());
    }
}
