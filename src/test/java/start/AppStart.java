/*
 * Runs the app under Robolectric in the order a device would. It resolves the package's launcher
 * activity through the package manager and creates the services through AppHost before that
 * activity is set up. It then lets the app run by alternating service start commands, main-looper
 * clock steps and real sleeps. Afterwards it walks the view tree and draws the window's decor view
 * into a bitmap.
 */
package start;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

import remote.stub.DesktopClientStub;

/**
 * Starts the app as a device would (not a test: surefire only runs it when named with -Dtest): the manifest's
 * Application, then its launcher activity (its services hosted by {@link AppHost}), with the desktop-client stand-in on 127.0.0.1. It lets the app run a
 * few seconds, prints the texts the screen shows and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        try (DesktopClientStub desktop = new DesktopClientStub("Desktop")) {
            // These properties are set before the Application is fetched or any component is
            // built, so code that reads them at startup sees the stub's addresses.
            System.setProperty("ssdp.search", DesktopClientStub.ssdpAddress());
            System.setProperty("remote.relay", desktop.relayAddress());
            System.setProperty("update.url", "http://127.0.0.1:" + desktop.port() + "/update");
            android.app.Application app = RuntimeEnvironment.getApplication();
            System.out.println("Application: " + app.getClass().getName());
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> launcher =
                    (Class<? extends Activity>) Class.forName(info.activityInfo.name);
            // This must come before the activity's setup so that binds made in its lifecycle
            // callbacks reach the hosted services.
            AppHost host = new AppHost(app);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            // There are 30 rounds of 100 ms of looper time plus 50 ms of real sleep: the app's
            // clock moves on 3 s while its background threads get about 1.5 s.
            for (int i = 0; i < 30; i++) {
                host.run();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            View root = activity.getWindow().getDecorView();
            System.out.println("Launcher: " + launcher.getName() + "; the screen shows:");
            printTexts(root);
            // The decor view must already be laid out, because createBitmap rejects a width or
            // height of zero.
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        }
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is hidden, so this return skips whole
        // hidden subtrees.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) System.out.println("  " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
