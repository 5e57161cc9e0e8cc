/*
 * Drives the about screen under Robolectric. One test opens the licence list, shows the first
 * licence and backs out until the activity finishes. The other checks that the feedback row starts
 * a chooser that wraps an email intent.
 */
package com.brinodex.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import app.base.ResourceIds2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Test
    public void listsTheLicencesAndShowsOne() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        activity.findViewById(ResourceIds2.licenseLayout).performClick();
        ViewGroup list = activity.findViewById(ResourceIds2.licenseContainer);
        // Seven licence rows are expected, so adding or removing a licence changes this count.
        assertEquals(7, list.getChildCount());
        list.getChildAt(0).findViewById(ResourceIds2.licenseItem).performClick();
        TextView body = activity.findViewById(ResourceIds2.licenseBody);
        assertTrue(body.getText().toString().contains("Apache License, Version 2.0"));
        // After the list and one licence have been opened, the test expects the activity to be
        // finishing only after three back presses.
        activity.onBackPressed();
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void feedbackOpensAnEmailChooser() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        activity.findViewById(ResourceIds2.feedbackLayout).performClick();
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent travels inside the chooser as EXTRA_INTENT; message/rfc822 is the MIME
        // type that mail apps handle.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
    }
}
