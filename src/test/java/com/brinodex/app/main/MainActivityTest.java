package com.brinodex.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.viewpager2.widget.ViewPager2;

import com.brinodex.app.BTApp;
import com.brinodex.app.WebActivity;
import com.brinodex.app.service.CoreServiceHandle;
import com.brinodex.app.settings.AboutActivity;
import com.brinodex.app.settings.SettingActivity;
import com.brinodex.app.settings.UpgradeToAdFreeActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ads.request.InfoHash;
import app.base.ResourceIds2;
import app.media2.TestDatabases;
import app.media2.TorrentDatabase;
import start.AppHost;

/** The app started as the launcher starts it: BTApp, MainActivity, the core service, the tabs and the drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String HASH = "0123456789ABCDEF0123456789ABCDEF01234567";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost(app);

    @After
    public void close() {
        TestDatabases.closeAll();
    }

    private MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        host.await(CoreServiceHandle.instance::isConnected);
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the permission requests of the first start
        }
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
        tabs.selectTab(tabs.getTabAt(2));
        assertEquals(2, activity.getSelectedTabIndex());
        assertEquals(2, ((ViewPager2) activity.findViewById(ResourceIds2.view_pager)).getCurrentItem());
    }

    @Test
    public void theDrawerOpensAboutSettingsUpgradeAndTheWebPage() {
        MainActivity activity = start();
        int[] items = {ResourceIds2.nav_first_item, ResourceIds2.nav_second_item, ResourceIds2.nav_ad_free_item,
                ResourceIds2.nav_fourth_item};
        Class<?>[] screens = {AboutActivity.class, SettingActivity.class, UpgradeToAdFreeActivity.class, WebActivity.class};
        for (int i = 0; i < items.length; i++) {
            activity.findViewById(items[i]).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void theSearchBarOpensTheSearchUrlAndAnEmptySearchDoesNothing() {
        MainActivity activity = start();
        EditText input = activity.findViewById(ResourceIds2.search_input);
        input.setText("  ");
        activity.findViewById(ResourceIds2.submit_button).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        input.setText("free music");
        activity.findViewById(ResourceIds2.submit_button).performClick();
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertTrue(browse.getDataString(), browse.getDataString().contains("free%20+%20music"));
    }

    @Test
    public void aMagnetLinkSentToTheAppIsAddedAsATorrent() {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("magnet:?xt=urn:btih:" + HASH + "&dn=song")));
        host.await(() -> {
            TorrentDatabase db = TorrentDatabase.getInstance();
            try {
                return db != null && db.torrentTable.findTorrentByHash(InfoHash.fromHexString(HASH)) != null;
            } finally {
                if (db != null) db.decRefCount();
            }
        });
    }
}
