/*
 * Checks that WebActivity shows its "title" extra in the title view and loads its "url" extra into
 * the web view. The activity is launched with both extras and fully set up. The WebView's
 * Robolectric shadow then reports the last URL passed to it.
 */
package com.brinodex.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import app.base.ResourceIds2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    @Test
    public void showsTheTitleAndLoadsTheUrl() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("title", "Survey").putExtra("url", "http://127.0.0.1/survey");
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        TextView title = activity.findViewById(ResourceIds2.titleText);
        assertEquals("Survey", title.getText().toString());
        WebView webView = activity.findViewById(ResourceIds2.webView);
        // The shadow records the requested URL without any network access, so the loopback address
        // is never contacted.
        assertEquals("http://127.0.0.1/survey", Shadows.shadowOf(webView).getLastLoadedUrl());
    }
}
