/*
 * Checks that an upgrade through billing under Robolectric returns false. It must also record a
 * failure to start the store connection and leave the pro status off. RecordingManager overrides
 * the failure report without calling the base class, collecting each reason for the assertions.
 * The manager is initialized before the handler receives it. The main looper is idled after setup
 * and again after the upgrade call, so posted billing callbacks have run before the checks.
 */
package app.upgrade;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.base.ProStatus;
import app.billing.BillingController;
import app.billing.BillingManager;

@RunWith(RobolectricTestRunner.class)
public class BillingUpgradeTest {
    static class RecordingManager extends BillingManager {
        final List<FailureReason> failures = new ArrayList<>();

        RecordingManager(Activity activity) {
            super(activity);
        }

        /**
         * The result code is dropped; only the reason is kept for the assertions.
         */
        @Override
        protected void reportFailure(FailureReason reason, int rc) {
            failures.add(reason);
        }
    }

    @Test
    public void buyingAsksTheStoreAndUnlocksNothingUnpaid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecordingManager manager = new RecordingManager(activity);
        BillingUpgradeHandler handler = new BillingUpgradeHandler();
        manager.initialize(activity);
        handler.init(activity, manager);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(handler.upgrade(activity, "upsell_settings"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.failures.contains(BillingController.FailureReason.FAILED_TO_START_CONNECTION));
        assertFalse(ProStatus.isPro());
    }
}
