/*
 * Robolectric test that shows a wait dialog with one condition. It advances the main looper's
 * clock and checks that the dialog stays open while the condition holds, then closes and calls its
 * callback once after the condition turns false.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WaitDialogTest {

    @Test
    public void closesOnceItsConditionIsMet() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AtomicBoolean stillWaiting = new AtomicBoolean(true);
        AtomicInteger dismissed = new AtomicInteger();
        // The callback counts how often the dialog reports being dismissed. The test expects
        // exactly one call.
        WaitDialog dialog = new WaitDialog(activity, dismissed::incrementAndGet);
        dialog.addCondition(stillWaiting::get);
        dialog.show();

        // After 300 ms of looper time the condition is still true, so the dialog must still be
        // showing with no dismissal.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(dialog.isShowing());
        assertEquals(0, dismissed.get());

        stillWaiting.set(false);
        // 100 ms more of looper time is enough for the dialog to see the false condition, close
        // and call the callback once.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertFalse(dialog.isShowing());
        assertEquals(1, dismissed.get());
    }
}
