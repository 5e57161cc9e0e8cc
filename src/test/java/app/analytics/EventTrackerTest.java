/*
 * Robolectric test that installs a listener subclass which records each logged event, reports one
 * event through the tracker, and checks that its name, action and label reach the listener.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventTrackerTest {
    @Test
    public void anEventReachesTheAnalyticsListener() {
        final List<String> logged = new ArrayList<>();
        EventTracker.setListener(new FirebaseStatsListener() {
            @Override
            protected void log(Context context, String name, Bundle params) {
                // The super call keeps the real logging path running, so an exception thrown there
                // fails the test.
                super.log(context, name, params);
                logged.add(name + ":" + params.getString("action") + ":" + params.getString("label"));
            }
        });
        Context context = RuntimeEnvironment.getApplication();
        EventTracker.reportEventDetail(context, "upgrade", "cta", "pro_promo");
        // The listener is cleared before the assert, so a failing assert does not leave it
        // installed.
        EventTracker.clearListener();
        assertEquals("upgrade:cta:pro_promo", logged.get(0));
    }
}
