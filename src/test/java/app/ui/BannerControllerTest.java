package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class BannerControllerTest {
    @Test
    public void anUnpaidUserSeesTheBanner() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).create().get();
        BannerController banner = new BannerController(activity, new BannerConfig() {}, null);
        banner.setup(activity, true);

        assertEquals(View.VISIBLE, banner.getContainer().getVisibility());
        assertEquals(1, banner.getContainer().getChildCount());
        assertTrue(banner.getContainer().getChildAt(0) instanceof BannerAdView);
    }
}
