/*
 * Applies a text color or background resource according to whether ThemeColors reports a dark
 * theme, falling back to the light variant otherwise.
 */
package app.base;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.util2.ThemeColors;

/** @noinspection SameParameterValue*/
public class ThemeHelper {
    public static void applyTextColor(Context context, TextView textView) {
        if (ThemeColors.isDarkTheme(context)) {
            textView.setTextColor(ContextCompat.getColor(context, ColorIds.darkThemeText));
        } else {
            textView.setTextColor(ContextCompat.getColor(context, ColorIds.lightThemeText));
        }
    }

    /**
     * Sets the background with setBackgroundResource, replacing any background the view had
     * before.
     */
    public static void applyBackground(Context context, ImageView imageView) {
        if (ThemeColors.isDarkTheme(context)) {
            imageView.setBackgroundResource(ResourceIds.darkThemeBackground);
        } else {
            imageView.setBackgroundResource(ResourceIds.lightThemeBackground);
        }
    }
}
