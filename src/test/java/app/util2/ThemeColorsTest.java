/*
 * Checks how ThemeColors.isDarkTheme chooses between dark and light from three theme settings.
 * choose writes all three flags together so each case starts from one clear choice. With the
 * system flag off, the dark or light flag decides. With it on, the result follows Robolectric's
 * night qualifier.
 */
package app.util2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeColorsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private void choose(boolean system, boolean dark, boolean light) {
        Settings2.systemThemeEnabled.write(context, system);
        Settings2.darkThemeEnabled.write(context, dark);
        Settings2.lightThemeEnabled.write(context, light);
    }

    @Test
    public void themeFollowsTheChoice() {
        choose(false, true, false);
        assertTrue(ThemeColors.isDarkTheme(context));
        choose(false, false, true);
        assertFalse(ThemeColors.isDarkTheme(context));

        // The system choice follows the device's night mode.
        choose(true, false, false);
        // The application is fetched again after each qualifier change so the check reads the new
        // configuration.
        RuntimeEnvironment.setQualifiers("+notnight");
        assertFalse(ThemeColors.isDarkTheme(RuntimeEnvironment.getApplication()));
        RuntimeEnvironment.setQualifiers("+night");
        assertTrue(ThemeColors.isDarkTheme(RuntimeEnvironment.getApplication()));
    }
}
