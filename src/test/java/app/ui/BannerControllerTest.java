/*
 * Covers the ad banner and its shared image loader. One test builds a controller over a plain
 * activity with an empty anonymous config and checks that setup puts exactly one visible
 * BannerAdView in its container. The other checks that two live activities get the same Picasso
 * instance from PicassoHolder. It also checks that a different instance comes back once both
 * activities are destroyed.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.inmobi.media.PicassoHolder;
import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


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

    @Test
    public void theAdImageLoaderIsReleasedOnceEveryActivityUsingItIsDestroyed() {
        ActivityController<AppCompatActivity> first = Robolectric.buildActivity(AppCompatActivity.class).create();
        ActivityController<AppCompatActivity> second = Robolectric.buildActivity(AppCompatActivity.class).create();
        Picasso picasso = PicassoHolder.INSTANCE.acquire(first.get());
        assertSame(picasso, PicassoHolder.INSTANCE.acquire(second.get()));
        first.destroy();
        second.destroy();
        // Acquiring after both destroys must give a new instance, so the old one is released only
        // after its last activity is gone.
        assertNotSame(picasso, PicassoHolder.INSTANCE.acquire(Robolectric.buildActivity(AppCompatActivity.class).create().get()));
    }
}
