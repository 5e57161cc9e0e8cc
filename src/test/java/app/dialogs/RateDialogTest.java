/*
 * Robolectric test that shows the rate dialog over a plain activity, taps its image, and checks
 * that an ACTION_VIEW intent for the app's store listing was started.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import app.base.ResourceIds2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {

    @Test
    public void tappingTheImageOpensTheStoreListing() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RateDialog dialog = new RateDialog(activity, 0);
        dialog.show();

        dialog.findViewById(ResourceIds2.rate_image).performClick();

        // Robolectric records started activities on the application shadow instead of launching
        // them, so the intent is read from there.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The market URI is built from the app's own package name.
        assertEquals("market://details?id=" + activity.getPackageName(), intent.getDataString());
    }
}
