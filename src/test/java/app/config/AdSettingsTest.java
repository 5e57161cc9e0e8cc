/*
 * Robolectric test of the ad settings read from remote config. It fetches through a fake backend
 * and checks the result callback and the default values. It then publishes one changed key,
 * fetches again and checks that only that value moves.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.firebase.remoteconfig.RemoteConfigBackend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config2.RemoteConfigManager;

@RunWith(RobolectricTestRunner.class)
public class AdSettingsTest {
    /**
     * A one-element array lets the anonymous subclass store the callback result. Null means no
     * callback has arrived yet.
     */
    private final Boolean[] fetched = new Boolean[1];
    private final AdSettings settings = new AdSettings() {
        @Override
        public void onFetched(boolean result) {
            fetched[0] = result;
        }
    };

    @After
    public void tearDown() {
        // Clearing the fake backend and resetting the settings keep published values from reaching
        // the next test.
        RemoteConfigBackend.clear();
        settings.reset();
    }

    private void fetch() {
        Context context = RuntimeEnvironment.getApplication();
        // Each fetch starts from reset settings and a null result, so the second fetch cannot pass
        // on values left by the first.
        settings.reset();
        fetched[0] = null;
        settings.start(context, new RemoteConfigManager());
        // Idling the main looper runs the queued fetch work and its callback before the asserts
        // read them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void remoteValuesFallBackToDefaultsAndAChangedValueArrives() {
        fetch();
        assertEquals(Boolean.TRUE, fetched[0]);
        assertEquals(30, AdSettings.getInterstitialNavigationDelay());
        assertEquals(300, AdSettings.getInterstitialAdInterval(true));
        assertEquals("torrent", AdSettings.getSearchQuery());

        // Only the navigation delay is published, so the interval has to stay at its default of
        // 300.
        RemoteConfigBackend.publish("interstitial_ad_navigation_delay", "45");
        fetch();
        assertEquals(45, AdSettings.getInterstitialNavigationDelay());
        assertEquals(300, AdSettings.getInterstitialAdInterval(true));
    }
}
