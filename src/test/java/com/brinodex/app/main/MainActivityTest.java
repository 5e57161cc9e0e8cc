/*
 * Robolectric tests that launch MainActivity and check the main screen: tab switching, drawer
 * items, the search bar, adding torrents from links, files and the add dialog, selection mode, the
 * rate dialog and the exit prompt. Each test goes through start, which builds the activity with
 * setup, waits on the shared AppHost until CoreServiceHandle reports a connection, and drains the
 * activities launched during that first start. The screen controller set by start is used again by
 * close. close stops the host, tears the activity down and closes the test databases, so the next
 * test opens fresh ones.
 */
package com.brinodex.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.brinodex.app.BTApp;
import com.brinodex.app.WebActivity;
import com.brinodex.app.service.CoreServiceHandle;
import com.brinodex.app.settings.AboutActivity;
import com.brinodex.app.settings.SettingActivity;
import com.brinodex.app.settings.UpgradeToAdFreeActivity;
import com.google.android.material.tabs.TabLayout;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.ads.request.InfoHash;
import app.base.ResourceIds;
import app.base.ResourceIds2;
import app.dialogs.RateDialog;
import app.media2.TestDatabases;
import app.media2.TorrentDatabase;
import start.AppHost;
import ui.AppUtils;

/** The app started as the launcher starts it: BTApp, MainActivity, the core service, the tabs and the drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Forty hex digits, the length of a SHA-1 info hash; it is put into magnet URIs and also
     * passed to added to find the resulting row.
     */
    private static final String HASH = "0123456789ABCDEF0123456789ABCDEF01234567";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by every test: await is given a condition to wait on, run is called before dialogs
     * are checked, and stop is called first in close.
     */
    private final AppHost host = new AppHost(app);

    /**
     * Set by start and read by close and by the tests that deliver new intents; it stays null if a
     * test fails before start.
     */
    private ActivityController<MainActivity> screen;

    @After
    public void close() {
        host.stop();
        // The null check covers a test that never reached start.
        if (screen != null) screen.pause().stop().destroy();
        TestDatabases.closeAll();
    }

    /**
     * Returns only once the core service handle reports a connection, so every test can assume the
     * service is bound.
     */
    private MainActivity start(Intent intent) {
        // setup carries the activity through create, start, postCreate, resume and visible, so its
        // views exist on return.
        screen = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = screen.get();
        host.await(CoreServiceHandle.instance::isConnected);
        // Each getNextStartedActivity call removes one intent, so this loop empties the queue;
        // later checks then see only the intent their own click started, and the assertNull in the
        // search test cannot be fooled by a leftover.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the permission requests of the first start
        }
        return activity;
    }

    /** Starts the app, adds a magnet and long-presses its row, so the Torrents tab is in selection mode. */
    private MainActivity startSelectingOneTorrent() {
        MainActivity activity = start();
        // newIntent delivers the magnet through onNewIntent, the same route a link opened from
        // another app takes.
        screen.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("magnet:?xt=urn:btih:" + HASH + "&dn=song")));
        // The first entry of AppUtils.handlers is taken as the Torrents tab's fragment, and its
        // itemList as the torrent list.
        RecyclerView list = AppUtils.handlers.get(0).requireView().findViewById(ResourceIds2.itemList);
        // Rows appear asynchronously, so the test waits until the single row is laid out before
        // pressing it.
        host.await(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(ResourceIds.contentLayout).performLongClick();
        return activity;
    }

    private MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    @Test
    public void startsWithTheCoreServiceBoundAndFourTabsThatSwitch() {
        MainActivity activity = start();
        assertTrue(app instanceof BTApp);
        assertFalse(activity.isFinishing());
        assertTrue(CoreServiceHandle.instance.isRunning());
        TabLayout tabs = activity.findViewById(ResourceIds2.tab_layout);
        assertEquals(4, tabs.getTabCount());
        // Selecting tab 2 must move both the activity's selected index and the ViewPager2 page,
        // which shows the tabs and the pager stay in step.
        tabs.selectTab(tabs.getTabAt(2));
        assertEquals(2, activity.getSelectedTabIndex());
        assertEquals(2, ((ViewPager2) activity.findViewById(ResourceIds2.view_pager)).getCurrentItem());
    }

    @Test
    public void theDrawerOpensAboutSettingsUpgradeAndTheWebPage() {
        MainActivity activity = start();
        // items[i] is expected to open screens[i], so both arrays must keep the same length and
        // order.
        int[] items = {ResourceIds2.nav_first_item, ResourceIds2.nav_second_item, ResourceIds2.nav_ad_free_item,
                ResourceIds2.nav_fourth_item};
        Class<?>[] screens = {AboutActivity.class, SettingActivity.class, UpgradeToAdFreeActivity.class, WebActivity.class};
        for (int i = 0; i < items.length; i++) {
            activity.findViewById(items[i]).performClick();
            // Taking the next started intent consumes it, so each pass checks only the screen its
            // own click opened.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void theSearchBarOpensTheSearchUrlAndAnEmptySearchDoesNothing() {
        MainActivity activity = start();
        activity.findViewById(ResourceIds2.search_button).performClick();
        // the open search bar takes the top bar's right end from its buttons
        assertFalse(activity.findViewById(ResourceIds2.search_button).isShown());
        EditText input = activity.findViewById(ResourceIds2.search_input);
        // Input that is only whitespace counts as empty, so no intent may be started.
        input.setText("  ");
        activity.findViewById(ResourceIds2.submit_button).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        input.setText("free music");
        activity.findViewById(ResourceIds2.submit_button).performClick();
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        // The data string is passed as the assertion message, so a failure shows the URL that was
        // built.
        assertTrue(browse.getDataString(), browse.getDataString().contains("free%20+%20music"));
    }

    /** A link opened from another app reaches the running screen (single-task launch mode) through onNewIntent. */
    @Test
    public void aMagnetLinkAndATorrentFileOpenedWhileTheAppRunsAreAdded() throws Exception {
        start();
        // The manifest must declare single-task launch mode, which routes later links to this
        // instance through onNewIntent.
        ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, MainActivity.class), 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);
        // Bencoded info dictionary for one 3-byte file a.txt with a 16384-byte piece length and a
        // single 20-byte pieces value.
        String infoDict = "d6:lengthi3e4:name5:a.txt12:piece lengthi16384e6:pieces20:01234567890123456789e";
        File file = new File(app.getCacheDir(), "a.torrent");
        // ISO-8859-1 maps each char to one byte, so the bytes written inside info are the same
        // bytes hashed below.
        Files.write(file.toPath(), ("d4:info" + infoDict + "e").getBytes(StandardCharsets.ISO_8859_1));
        // The info hash is the SHA-1 of the bencoded info dictionary alone, not of the whole file.
        String fileHash = InfoHash.of(MessageDigest.getInstance("SHA-1")
                .digest(infoDict.getBytes(StandardCharsets.ISO_8859_1))).toString();
        screen.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("magnet:?xt=urn:btih:" + HASH + "&dn=song")));
        screen.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        // Both adds complete asynchronously, so the test waits until both rows exist in the
        // database.
        host.await(() -> added(HASH) && added(fileHash));
        RecyclerView list = AppUtils.handlers.get(0).requireView().findViewById(ResourceIds2.itemList);
        // Then it waits for the list adapter to show exactly those two torrents.
        host.await(() -> list.getAdapter().getItemCount() == 2);
    }

    /** A torrent link typed into the main screen's add dialog is downloaded and its torrent added. */
    @Test
    public void anHttpTorrentLinkFromTheAddDialogIsAdded() throws Exception {
        // Same one-file info dictionary as above with the name b.txt, so it has its own hash.
        String infoDict = "d6:lengthi3e4:name5:b.txt12:piece lengthi16384e6:pieces20:01234567890123456789e";
        byte[] body = ("d4:info" + infoDict + "e").getBytes(StandardCharsets.ISO_8859_1);
        String hash = InfoHash.of(MessageDigest.getInstance("SHA-1")
                .digest(infoDict.getBytes(StandardCharsets.ISO_8859_1))).toString();
        // Port 0 lets the system pick a free port, which the link below reads back from
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Sends the status with the exact body length, writes the body and closes the exchange
            // to finish the response.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            MainActivity activity = start();
            // The view with id refresh_button opens the add dialog on this screen and must be
            // visible before it is clicked.
            View add = activity.findViewById(ResourceIds2.refresh_button);
            assertTrue(add.isShown());
            add.performClick();
            // getLatestDialog returns the dialog that the click just showed.
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(ResourceIds2.inputField))
                    .setText("http://127.0.0.1:" + server.getAddress().getPort() + "/b.torrent");
            View submit = dialog.findViewById(ResourceIds2.submitButton);
            assertTrue(submit.isShown());
            submit.performClick();
            host.await(() -> added(hash));
        } finally {
            // Stopped in finally so a failed assertion does not leave the server bound.
            server.stop(0);
        }
    }

    @Test
    public void inSelectionModeTheBackArrowIsShownAndEndsIt() {
        MainActivity activity = startSelectingOneTorrent();
        // While selecting, the view with id search_icon serves as the back arrow.
        View arrow = activity.findViewById(ResourceIds2.search_icon);
        host.await(arrow::isShown);
        arrow.performClick();
        // Ending selection brings the menu button back; once it shows, neither the arrow nor the
        // selection header may be shown.
        host.await(() -> activity.findViewById(ResourceIds2.menu_button).isShown());
        assertFalse(arrow.isShown() || activity.findViewById(ResourceIds2.placeholder_layout).isShown());
    }

    @Test
    public void moreIsShownOnTheTorrentsTabAfterTheMusicTab() {
        MainActivity activity = start();
        TabLayout tabs = activity.findViewById(ResourceIds2.tab_layout);
        tabs.selectTab(tabs.getTabAt(2));
        // On tab 2 more_button is hidden; going back to tab 0 must show it again, and clicking it
        // shows placeholder_layout.
        host.await(() -> !activity.findViewById(ResourceIds2.more_button).isShown());
        tabs.selectTab(tabs.getTabAt(0));
        host.await(() -> activity.findViewById(ResourceIds2.more_button).isShown());
        activity.findViewById(ResourceIds2.more_button).performClick();
        assertTrue(activity.findViewById(ResourceIds2.placeholder_layout).isShown());
    }

    @Test
    public void theRemoteTabShowsItsOwnTopBarAfterATorrentsSelection() {
        MainActivity activity = startSelectingOneTorrent();
        View header = activity.findViewById(ResourceIds2.placeholder_layout);
        // Selection leaves placeholder_layout shown as the Torrents tab's header.
        host.await(header::isShown);
        TabLayout tabs = activity.findViewById(ResourceIds2.tab_layout);
        // Tab 3 must replace that header with its own top bar, whose search button opens the
        // search input.
        tabs.selectTab(tabs.getTabAt(3));
        View search = activity.findViewById(ResourceIds2.search_button);
        host.await(search::isShown);
        assertFalse(header.isShown());
        search.performClick();
        assertTrue(activity.findViewById(ResourceIds2.search_input).isShown());
    }

    /** Back on the main screen after it was paused and stopped under another screen, one rate dialog shows, not one more. */
    @Test
    public void aReturnToTheStoppedMainScreenShowsOneRateDialog() {
        start();
        // Pausing and stopping, then restarting and resuming, follows the lifecycle of returning
        // from another screen.
        screen.pause().stop();
        screen.restart().resume();
        // Lets queued work run, so any dialog posted on resume is shown before counting.
        host.run();
        // Counts distinct RateDialog instances that are still showing; a second dialog shown on
        // return would make the count 2.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof RateDialog && d.isShowing()).distinct().count());
    }

    @Test
    public void theExitPromptKeepsTheAppOnCancel() {
        MainActivity activity = start();
        // Back on the main screen shows the exit prompt instead of finishing; its messageClose
        // button reads Cancel and must dismiss the prompt while the activity keeps running.
        activity.onBackPressed();
        host.run();
        TextView stay = ShadowDialog.getLatestDialog().findViewById(ResourceIds2.messageClose);
        assertTrue(stay.isShown());
        assertEquals("Cancel", stay.getText().toString());
        stay.performClick();
        assertFalse(activity.isFinishing() || ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * A null database instance counts as not added, so this can be polled before the service opens
     * it; every getInstance is matched by decRefCount in finally.
     */
    private static boolean added(String hash) {
        TorrentDatabase db = TorrentDatabase.getInstance();
        try {
            return db != null && db.torrentTable.findTorrentByHash(InfoHash.fromHexString(hash)) != null;
        } finally {
            if (db != null) db.decRefCount();
        }
    }
}
