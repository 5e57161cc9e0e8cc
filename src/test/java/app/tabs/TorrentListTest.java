/*
 * Runs the main screen against a live core service and checks the torrent tab's rows, page toggle,
 * selection, delete and share actions. start() creates the service, routes the activity's bind to
 * its binder and delivers the service starts the activity asked for, then waits for the core and
 * TorrentSelector. Torrents enter through CoreServiceHandle.addTorrent and are read back from
 * TorrentDatabase with row() and from the engine with NativeBridge.getTorrent. Engine, database
 * and list update out of step with the test, so checks poll with await() or within(), which idle
 * the main looper between tries. Row views are found by laying out a page's RecyclerView and
 * matching each holder's bound torrent id.
 */
package app.tabs;

import static core.EngineTestBase.bencode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.brinodex.app.main.MainActivity;
import com.brinodex.app.service.CoreService;
import com.brinodex.app.service.CoreServiceHandle;
import com.brinodex.btlib.session.SessionHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import app.ads.request.InfoHash;
import app.base.AppResourceIds;
import app.base.ResourceIds;
import app.base.ResourceIds2;
import app.base.TorrentSelector;
import app.fragments.BaseListFragment;
import app.main.MainTabs;
import app.torrent.list.BaseItemViewHolder;
import app.media2.TorrentDatabase;
import app.media2.TestDatabases;
import app.media2.TorrentEntity;
import app.util2.DownloadFolders;
import app.util2.Settings2;
import core.NativeBridge;
import ui.AppUtils;
import ui.SelectionStore;

/** The torrent tab as the app starts it, with torrents added to the engine stand-in through the core service. */
@RunWith(RobolectricTestRunner.class)
public class TorrentListTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A shared singleton; stop() disconnects it after every test.
     */
    private final CoreServiceHandle handle = CoreServiceHandle.instance;
    private ServiceController<CoreService> service;
    private MainActivity activity;
    /**
     * aClosedWindowsTorrentTabNoLongerFollowsTheTorrents swaps in a second activity, so stop()
     * destroys whichever controller is current.
     */
    private ActivityController<MainActivity> screen;

    /** The app's start; the core service it starts and binds is created as the system would. */
    @Before
    public void start() {
        // The service is created before the activity, so the bind the activity makes is answered
        // with this service's binder.
        service = Robolectric.buildService(CoreService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, CoreService.class),
                new ComponentName(app, CoreService.class), service.get().onBind(new Intent()));
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        // Robolectric only records startService calls; each recorded start aimed at CoreService is
        // delivered here by hand, with flags 0 and start id 1, and other starts are dropped.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (CoreService.class.getName().equals(started.getComponent().getClassName())) {
                service.withIntent(started).startCommand(0, 1);
            }
        }
        // Tests read both the core and TorrentSelector, so setup ends only when both exist.
        await(() -> service.get().isCoreStarted() && TorrentSelector.getInstance() != null);
    }

    @After
    public void stop() {
        // Disconnects the handle, then quits any live session and waits until SessionHolder clears
        // it. Only after that are the service and activity destroyed and the databases closed.
        handle.disconnect();
        if (SessionHolder.getSession() != null) {
            service.get().quit();
            await(() -> SessionHolder.getSession() == null);
        }
        service.destroy();
        screen.destroy();
        TestDatabases.closeAll();
    }

    /**
     * Polls for up to millis, idling the main looper before each check and parking 25 ms between
     * checks. It returns false on timeout instead of failing, so a false result can show that
     * something did not happen, as with the notice that must stay hidden for 2 s.
     */
    private static boolean within(long millis, BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            java.util.concurrent.locks.LockSupport.parkNanos(25_000_000L);
        }
        return false;
    }

    private static void await(BooleanSupplier condition) {
        // Up to 400 tries with 25 ms sleeps, roughly 10 s plus idle time, then the test fails; an
        // interrupt fails it too.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** A torrent "name" of two 16 KiB files; the first is already downloaded, the second too when complete. */
    private TorrentEntity addTorrent(String name, boolean complete) throws Exception {
        // Byte i is i*7 plus the name's length, so names of different length get different data.
        // "Kept" and "Gone" share data and differ only in the info name, which still gives them
        // different hashes.
        byte[] data = new byte[2 * 16384];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7 + name.length());
        ByteArrayOutputStream pieces = new ByteArrayOutputStream();
        // One SHA-1 digest per 16384-byte piece, concatenated: two pieces make a 40-byte pieces
        // value.
        for (int off = 0; off < data.length; off += 16384) {
            pieces.writeBytes(MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(data, off, off + 16384)));
        }
        // A TreeMap keeps the keys in sorted order, the order bencoded dictionaries use.
        Map<String, Object> info = new TreeMap<>();
        info.put("name", name);
        info.put("piece length", 16384);
        info.put("pieces", pieces.toByteArray());
        info.put("files", List.of(Map.of("length", 16384, "path", List.of("a.bin")),
                Map.of("length", 16384, "path", List.of("b.bin"))));
        File dir = new File(DownloadFolders.getDownloadsDir(app), name);
        // mkdirs must create the folder, so a folder left over from an earlier run fails here.
        assertTrue(dir.mkdirs());
        Files.write(new File(dir, "a.bin").toPath(), Arrays.copyOf(data, 16384));
        // Without b.bin only one of two pieces is on disk, which the first row test sees as 50%.
        if (complete) Files.write(new File(dir, "b.bin").toPath(), Arrays.copyOfRange(data, 16384, data.length));
        File torrentFile = new File(app.getCacheDir(), name + ".torrent");
        Files.write(torrentFile.toPath(), bencode(Map.of("announce", "http://127.0.0.1:1/announce", "info", info)));
        // The info hash is the SHA-1 of the bencoded info dictionary; it is the key row() uses to
        // find the stored torrent.
        InfoHash hash = InfoHash.of(MessageDigest.getInstance("SHA-1").digest(bencode(info)));
        handle.addTorrent(false, torrentFile.getPath(), torrentFile.getPath());
        // once the engine has checked the files, the first is downloaded
        await(() -> row(hash) != null && row(hash).hasMetadata() && row(hash).getPosition() > 0
                && (!complete || row(hash).isComplete()));
        return row(hash);
    }

    /**
     * Every getInstance is paired with decRefCount in finally, so polling does not leave
     * references open; the result is null while no row has that hash.
     */
    private static TorrentEntity row(InfoHash hash) {
        TorrentDatabase db = TorrentDatabase.getInstance();
        try {
            return db.torrentTable.findTorrentByHash(hash);
        } finally {
            db.decRefCount();
        }
    }

    private static BaseListFragment page(int index) {
        // Index 0 to 2 are the torrent tab's pages; an entry is null until its page is created,
        // which showPage waits for.
        return AppUtils.handlers.get(index);
    }

    /** The row of a torrent in a page's list, once the list shows it. */
    private static View rowView(int page, long torrentId) {
        // Page 1 keeps its rows in a list with a different id from the other pages.
        RecyclerView list = page(page).requireView().findViewById(page == 1 ? ResourceIds2.recyclerView : ResourceIds2.itemList);
        View[] found = new View[1];
        await(() -> {
            // RecyclerView creates child views during layout, so each try forces a 1080x1920
            // layout before scanning the children.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                // Matches on the id the holder was bound to; if two children match, the later one
                // wins.
                if (((BaseItemViewHolder) list.getChildViewHolder(child)).getBoundItemId() == torrentId) found[0] = child;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void aRowShowsNameSizeAndProgressAndPausesAndResumes() throws Exception {
        TorrentEntity torrent = addTorrent("Holiday", false);
        // Percent text is read again on every try, since the row may be rebound as progress
        // arrives.
        await(() -> "50%".equals(((TextView) rowView(0, torrent.getId()).findViewById(ResourceIds.percent)).getText().toString()));
        View row = rowView(0, torrent.getId());
        assertEquals("Holiday", ((TextView) row.findViewById(ResourceIds.artist)).getText().toString());
        // The size text must contain 32, from two 16 KiB files.
        assertTrue(((TextView) row.findViewById(ResourceIds.size)).getText().toString().contains("32"));

        row.findViewById(ResourceIds.status).performClick();
        // Waits until both the engine and the database report the pause, not just one of them.
        await(() -> NativeBridge.getTorrent(torrent.getHash(), true).mPaused && row(torrent.getHash()).isPaused());
        // the row shows "Paused" once the list has the new state; its button then resumes
        await(() -> rowView(0, torrent.getId()).findViewById(ResourceIds.addedText).getVisibility() == View.VISIBLE);
        // The row is fetched again because the list may have rebound it to a new view.
        rowView(0, torrent.getId()).findViewById(ResourceIds.status).performClick();
        await(() -> !NativeBridge.getTorrent(torrent.getHash(), true).mPaused && !row(torrent.getHash()).isPaused());
    }

    @Test
    public void aDownloadingRowShowsItsProgressAndAPausedRowItsLabel() throws Exception {
        TorrentEntity running = addTorrent("Running", false), halted = addTorrent("Halted", false);
        // Pausing through the handle rather than the row checks that the list also shows state
        // changed elsewhere.
        handle.pauseTorrent(halted.getId());
        await(() -> row(halted.getHash()).isPaused()
                && rowView(0, halted.getId()).findViewById(ResourceIds.addedText).getVisibility() == View.VISIBLE);
        View row = rowView(0, running.getId());
        // isShown also requires every ancestor to be visible, so this checks what the user would
        // see.
        assertTrue(row.findViewById(ResourceIds.progress).isShown() && row.findViewById(ResourceIds.percent).isShown());
        assertTrue(rowView(0, halted.getId()).findViewById(ResourceIds.addedText).isShown());
    }

    /** Adds a magnet, which stays without metadata on the torrent tab's second page, and shows that page. */
    private static long addWaiting(String hex) {
        InfoHash hash = InfoHash.fromHexString(hex);
        CoreServiceHandle.instance.addTorrent(false, "magnet:?xt=urn:btih:" + hex, "magnet:?xt=urn:btih:" + hex);
        await(() -> row(hash) != null);
        // The page is shown before the id is read, so rowView can find the row in page 1's list.
        showPage(1);
        return row(hash).getId();
    }

    @Test
    public void aWaitingRowKeepsItsProgressOnceItsSlowNoticeIsDismissed() throws Exception {
        long id = addWaiting("1123456789abcdef0123456789abcdef01234567");
        View badge = rowView(1, id).findViewById(AppResourceIds.badgeIcon);
        assertTrue(badge.isShown());
        // Tapping the notice's mark writes the dismissal to saveDownloadSpeedSlow, whose value
        // then ends in ":false".
        badge.performClick();
        await(() -> Settings2.saveDownloadSpeedSlow.read(app).endsWith(":false"));
        View row = rowView(1, id);
        assertTrue(row.findViewById(AppResourceIds.progressBar).isShown() && row.findViewById(AppResourceIds.percentText).isShown());
    }

    @Test
    public void aWaitingRowShowsTheSlowNoticeWithItsMarkAndATapOnTheMarkHidesIt() throws Exception {
        long id = addWaiting("3123456789abcdef0123456789abcdef01234567");
        View notice = rowView(1, id).findViewById(AppResourceIds.infoLayout);
        View mark = notice.findViewById(AppResourceIds.badgeIcon);
        assertTrue(notice.isShown() && mark != null && mark.isShown());
        mark.performClick();
        await(() -> !rowView(1, id).findViewById(AppResourceIds.infoLayout).isShown());
        // it stays hidden when the list is drawn again
        ((RecyclerView) page(1).requireView().findViewById(ResourceIds2.recyclerView)).getAdapter().notifyDataSetChanged();
        assertFalse(within(2000, () -> rowView(1, id).findViewById(AppResourceIds.infoLayout).isShown()));
    }

    /** The play button of a stopped waiting row starts it. */
    @Test
    public void thePlayButtonOfAStoppedWaitingRowResumesIt() throws Exception {
        String hex = "4123456789abcdef0123456789abcdef01234567";
        long id = addWaiting(hex);
        // Pauses by database id and waits for the engine before the play button is checked.
        handle.pauseTorrent(id);
        await(() -> NativeBridge.getTorrent(InfoHash.fromHexString(hex), true).mPaused);
        View play = rowView(1, id).findViewById(AppResourceIds.actionIcon);
        assertTrue(play.isShown());
        play.performClick();
        await(() -> !NativeBridge.getTorrent(InfoHash.fromHexString(hex), true).mPaused);
    }

    @Test
    public void aWaitingRowOnAMissingCardShowsItsButton() throws Exception {
        // Set before the magnet is added, so its row is built with this volume id as the download
        // folder's volume.
        Settings2.downloadFolderRemovableVolume.write(app, "0000-SDCARD");
        View row = rowView(1, addWaiting("2123456789abcdef0123456789abcdef01234567"));
        assertTrue(row.findViewById(AppResourceIds.errorText).isShown() && row.findViewById(AppResourceIds.actionButton).isShown());
    }

    /**
     * 360 dp at xxhdpi (3x) is 1080 px wide, the same width rowView lays the list out at.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aRowOnAPhoneScreenEndsInsideTheScreen() throws Exception {
        TorrentEntity song = addTorrent("Whole", true);
        View row = rowView(0, song.getId());
        View star = row.findViewById(ResourceIds.switchBox);
        int[] at = new int[2];
        star.getLocationOnScreen(at);
        // The star's right edge must not pass widthPixels.
        assertTrue(at[0] + star.getWidth() <= activity.getResources().getDisplayMetrics().widthPixels);
        // the delete button waits off the screen until the row slides
        row.findViewById(ResourceIds.albumLeftText).getLocationOnScreen(at);
        // The delete text's left edge must be at or past the screen width.
        assertTrue(at[0] >= activity.getResources().getDisplayMetrics().widthPixels);
    }

    /** Shows a page of the torrent tab, as its tab would. */
    private static View showPage(int index) {
        // The pager sits in the first main tab fragment; setting the item without smooth scroll
        // switches at once, then this waits for the page's view.
        ViewPager2 pager = MainTabs.fragments.get(0).requireView().findViewById(ResourceIds2.viewPager);
        pager.setCurrentItem(index, false);
        await(() -> page(index) != null && page(index).getView() != null);
        return page(index).requireView();
    }

    /**
     * Sends a down and an up straight to onTouchEvent at (0,0), going through the view's touch
     * handling rather than performClick.
     */
    private static void tap(View view) {
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static boolean paused(TorrentEntity torrent) {
        return NativeBridge.getTorrent(torrent.getHash(), true).mPaused;
    }

    /** A long press on a row turns on selection mode and selects it. */
    private static void select(TorrentEntity torrent) {
        // The long press is on the row's content layout, and idling lets selection mode apply
        // before the caller continues.
        rowView(0, torrent.getId()).findViewById(ResourceIds.contentLayout).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View tabButton(int id) {
        return MainTabs.fragments.get(0).requireView().findViewById(id);
    }

    @Test
    public void theToggleStopsAllThenStartsAll() throws Exception {
        TorrentEntity one = addTorrent("One", false), two = addTorrent("Two", false);
        View toggle = showPage(1).findViewById(ResourceIds2.selectButton);
        // The toggle alternates stop all and start all; which comes first depends on its state.
        toggle.performClick();
        // If the first click did not pause both within 3 s, it was start all, so a second click
        // gives stop all.
        if (!within(3000, () -> paused(one) && paused(two))) toggle.performClick();
        await(() -> paused(one) && paused(two));
        toggle.performClick();
        await(() -> !paused(one) && !paused(two));
    }

    @Test
    public void theStarSwitchPutsATorrentInTheSelectedList() throws Exception {
        TorrentEntity song = addTorrent("Song", true);
        // the switch shows once the row is bound to the finished torrent; before, it follows the running torrent
        await(() -> rowView(0, song.getId()).findViewById(ResourceIds.switchBox).getVisibility() == View.VISIBLE);
        tap(rowView(0, song.getId()).findViewById(ResourceIds.switchBox));
        // SelectionStore keeps ids as strings.
        assertTrue(SelectionStore.getInstance().getIds().contains(String.valueOf(song.getId())));
        // Page 2 is the list of selected torrents.
        showPage(2);
        assertNotNull(rowView(2, song.getId()));
    }

    @Test
    public void deleteWithFilesRemovesTheDataAndWithoutKeepsIt() throws Exception {
        TorrentEntity kept = addTorrent("Kept", false), gone = addTorrent("Gone", false);
        File keptData = new File(DownloadFolders.getDownloadsDir(app), "Kept/a.bin");
        File goneData = new File(DownloadFolders.getDownloadsDir(app), "Gone/a.bin");

        select(kept);
        // the selection header sits in the top bar, not over the rows
        Rect header = new Rect(), list = new Rect();
        await(() -> activity.findViewById(ResourceIds2.placeholder_layout).getGlobalVisibleRect(header)
                && activity.findViewById(ResourceIds2.view_pager).getGlobalVisibleRect(list));
        // The selection header and the pager must not overlap on screen.
        assertFalse(Rect.intersects(header, list));
        // With a torrent selected, this tab button opens the delete dialog.
        tabButton(ResourceIds2.downloadButton).performClick();
        // Confirming without touching the files switch removes the row and keeps Kept/a.bin.
        ShadowDialog.getLatestDialog().findViewById(ResourceIds2.deleteConfirmButton).performClick();
        await(() -> row(kept.getHash()) == null);
        assertTrue(keptData.exists());
        assertNotNull(row(gone.getHash()));

        select(gone);
        tabButton(ResourceIds2.downloadButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Turning the switch on makes the confirm remove Gone/a.bin as well.
        tap(dialog.findViewById(ResourceIds2.deleteFilesSwitch));
        dialog.findViewById(ResourceIds2.deleteConfirmButton).performClick();
        await(() -> row(gone.getHash()) == null && !goneData.exists());
    }

    @Test
    public void shareOpensAChooserWithTheMagnetLinks() throws Exception {
        String magnet = "magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567&dn=Shared";
        handle.addTorrent(false, magnet, magnet);
        InfoHash hash = InfoHash.fromHexString("0123456789abcdef0123456789abcdef01234567");
        await(() -> row(hash) != null);
        select(row(hash));
        // Drains earlier started activities, so the next one found comes from the share.
        while (shadowOf(activity).getNextStartedActivity() != null) { }
        tabButton(ResourceIds2.playButton).performClick();
        Intent[] chooser = new Intent[1];
        await(() -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        // The first 40 characters are the 20-character "magnet:?xt=urn:btih:" prefix plus the
        // first 20 hex digits, leaving out the &dn part.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(magnet.substring(0, 40)));
    }

    @Test
    public void withNothingSelectedTheBulkActionsDoNothing() throws Exception {
        TorrentEntity torrent = addTorrent("Alone", false);
        rowView(0, torrent.getId());
        // The latest dialog is recorded first; if neither button opens one, it stays the same
        // dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        while (shadowOf(activity).getNextStartedActivity() != null) { }
        tabButton(ResourceIds2.downloadButton).performClick();
        tabButton(ResourceIds2.playButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(row(torrent.getHash()));
    }

    /** A second window stays open: the closed window's torrent tab no longer follows the torrent list. */
    @Test
    public void aClosedWindowsTorrentTabNoLongerFollowsTheTorrents() throws Exception {
        // The promo bar is taken from the first window, which is destroyed next.
        View promo = MainTabs.fragments.get(0).requireView().findViewById(ResourceIds2.promoBar);
        ActivityController<MainActivity> other = Robolectric.buildActivity(MainActivity.class).setup();
        screen.destroy();
        screen = other;
        // Read after the first window is destroyed, so later changes would come from the torrent
        // list alone.
        int before = promo.getVisibility();
        addTorrent("Closed", false);
        await(() -> !TorrentSelector.getInstance().getTorrents().isEmpty());
        // Forces a change notification, so a tab still listening would update before the check.
        TorrentSelector.getInstance().notifyIdsChanged();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, promo.getVisibility());
    }
}
