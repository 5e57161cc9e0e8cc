/*
 * Drives the main activity's fourth tab, which shows the remote connection state and its action
 * button. Each test launches MainActivity and waits through AppHost until CoreServiceHandle
 * reports a connection. It then selects tab index 3 and idles the main looper so that tab's
 * fragment and views exist. One test saves credentials first and clicks the action button to
 * disconnect. The other clicks the toolbar icon and expects tab 0. Teardown stops the native core
 * and waits until no session remains before closing the databases.
 */
package app.ui3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brinodex.app.main.MainActivity;
import com.brinodex.app.service.CoreServiceHandle;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.base.AppResourceIds;
import app.base.ResourceIds2;
import app.http2.Credentials;
import app.main.MainTabs;
import app.media2.TestDatabases;
import com.brinodex.btlib.session.SessionHolder;
import core.NativeBridge;
import app.picker.RemotePreferences;
import start.AppHost;

/** The remote tab: its button disconnects a saved login, the logged-out state shows its message, and its back arrow leads back. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionStatusFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * host.await is used for every wait on background state in these tests.
     */
    private final AppHost host = new AppHost(app);

    @After
    public void close() {
        // Waiting for the session holder to empty lets the core finish stopping before the
        // databases are closed.
        NativeBridge.stopCore();
        host.await(() -> SessionHolder.getSession() == null);
        TestDatabases.closeAll();
    }

    @Test
    public void disconnectingASavedLoginShowsTheLoggedOutState() {
        // With a saved login the tab's action button starts as the disconnect label, which the
        // assertion below checks.
        RemotePreferences.saveCredentials(app, new Credentials("desk", "secret"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        host.await(CoreServiceHandle.instance::isConnected);
        TabLayout tabs = activity.findViewById(ResourceIds2.tab_layout);
        tabs.selectTab(tabs.getTabAt(3));
        // Runs the tab selection and the fragment's view creation before MainTabs is asked for
        // that view.
        shadowOf(Looper.getMainLooper()).idle();

        View tab = MainTabs.fragments.get(3).getView();
        TextView action = tab.findViewById(ResourceIds2.actionButton);
        assertEquals(app.getString(AppResourceIds.disconnectLabel), action.getText().toString());
        action.performClick();
        // The label change is awaited rather than asserted at once, because the click's effect is
        // not applied before performClick returns.
        host.await(() -> action.getText().toString().equals(app.getString(AppResourceIds.connectLabel)));
        assertFalse(RemotePreferences.hasSavedLogin(app));
        TextView message = tab.findViewById(ResourceIds2.messageText);
        assertEquals(View.VISIBLE, message.getVisibility());
        // Only the prefix is checked, since the message may carry more text after the logged-out
        // string.
        assertTrue(message.getText().toString().startsWith(app.getString(AppResourceIds.remote_logged_out)));
    }

    @Test
    public void theBackArrowLeadsBackToTheTorrentsTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        host.await(CoreServiceHandle.instance::isConnected);
        TabLayout tabs = activity.findViewById(ResourceIds2.tab_layout);
        tabs.selectTab(tabs.getTabAt(3));
        shadowOf(Looper.getMainLooper()).idle();

        // On this tab the view with the search icon id acts as the back arrow, so it must be shown
        // before it is clicked.
        View back = activity.findViewById(ResourceIds2.search_icon);
        assertTrue(back.isShown());
        back.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getSelectedTabIndex());
    }
}
