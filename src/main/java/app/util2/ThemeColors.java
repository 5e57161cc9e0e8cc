/*
 * Resolves light or dark variants of colors, backgrounds and images from the app's settings and
 * the system night mode, and applies them to views. Each themed getter and setter calls
 * isDarkTheme afresh, so a theme change shows on the next call, and most varargs setters skip null
 * entries. It also measures the usable window size, converts dp to pixels, and reads or blanks the
 * primary clipboard clip. cachedWidth is the only shared state: the first non-zero width is kept
 * for all later calls.
 */
package app.util2;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.base.ColorIds;
import app.base.ResourceIds;

import com.brinodex.app.view.CustomSwitch;

/**
 * Theme and color definitions for light/dark mode and CustomSwitch
 */
public class ThemeColors {

    // Window width, cached after the first lookup
    public static int cachedWidth = 0;

    // Theme detection utilities

    public static boolean isDarkTheme(Context context) {
       // Both settings must hold non-null Booleans, because unboxing throws otherwise.
       boolean forceDark = Settings2.darkThemeEnabled.get(context);
       boolean systemDark = Settings2.systemThemeEnabled.get(context);

      // Only the night bits of uiMode are compared, so other mode flags such as the UI type don't
      // affect the result.
      int uiModeFlags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
       boolean forceSystem = systemDark && (uiModeFlags == Configuration.UI_MODE_NIGHT_YES);

        // A forced dark setting wins regardless of the system; following the system gives dark
        // only while system night mode is on, and with both settings off the result is light.
        return forceDark || forceSystem;
    }

    /**
     * Resolves a color resource id to an ARGB int through ContextCompat, honouring the context's
     * theme.
     */
    public static int getColorById(Context context, int colorId) {
        return ContextCompat.getColor(context, colorId);
    }

    // Color getters

    public static int getPrimaryTextColor(Context context) {
        // The theme's screen background: every caller paints a screen root or the status bar with
        // it. Each getter re-reads the settings and the configuration, so colors follow a theme
        // change on the next call.
        return getColorById(context, isDarkTheme(context) ? ColorIds.backgroundDark : ColorIds.backgroundLight  );
    }

    /**
     * The secondary, hint, disabled, highlight and toolbar getters share one pattern: pick the
     * dark or light color id by isDarkTheme, then resolve it.
     */
    public static int getSecondaryTextColor(Context context) {
        return ContextCompat.getColor(context, isDarkTheme(context) ? ColorIds.secondaryTextDark : ColorIds.secondaryTextLight);
    }

    public static int getHintTextColor(Context context) {
        return ContextCompat.getColor(context, isDarkTheme(context) ? ColorIds.hintTextDark : ColorIds.hintTextLight);
    }

    public static int getDisabledTextColor(Context context) {
        return ContextCompat.getColor(context, isDarkTheme(context) ? ColorIds.disabledTextDark : ColorIds.disabledTextLight);
    }

    public static int getHighlightColor(Context context) {
        return ContextCompat.getColor(context, isDarkTheme(context) ? ColorIds.highlightDark : ColorIds.highlightLight);
    }

    /** A tint apart from the surfaces: its callers paint title bars, dividers, the about page and the delete dialog's switch with it. */
    public static int getLinkColor(Context context) {
        return getColorById(context, isDarkTheme(context) ? ColorIds.linkDark : ColorIds.linkLight  );
    }

    public static int getErrorColor(Context context) {
        return getColorById(context, isDarkTheme(context) ? ColorIds.errorDark : ColorIds.errorLight  );
    }


    public static int getToolbarColor(Context context) {
        return ContextCompat.getColor(context, isDarkTheme(context) ?   ColorIds.toolbarDark   : ColorIds.toolbarLight );
    }

    /**
     * Returns the divider resource id itself, not a resolved color.
     */
    public static int getDividerResource(Context context) {
        return isDarkTheme(context) ? ResourceIds.dividerDark : ResourceIds.dividerLight;
    }

    public static int getWindowWidth(Activity activity) {
        // Any non-zero width comes from the cache, so a later rotation or another activity gets
        // the first measurement; a zero result, as from a decor view not yet measured, is looked
        // up again on the next call.
        if (cachedWidth != 0) return cachedWidth;
        // From API 30 the window bounds are used, minus left and right system-bar insets counted
        // even while the bars are hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics wm = activity.getWindowManager().getCurrentWindowMetrics();
            Insets i = wm.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            // E.g. bounds 1080 wide with no side insets gives 1080; a 126-pixel bar on the right
            // gives 954.
            cachedWidth = wm.getBounds().width() - i.right - i.left;
            return cachedWidth;
        }
        cachedWidth = activity.getWindow().getDecorView().getMeasuredWidth();
        return cachedWidth;
    }

    /**
     * Unlike the width, the height is recomputed on every call, with top and bottom system-bar
     * insets subtracted the same way.
     */
    public static int getWindowHeight(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics wm = activity.getWindowManager().getCurrentWindowMetrics();
            Insets i = wm.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            return wm.getBounds().height() - i.bottom - i.top;
        }
        return activity.getWindow().getDecorView().getMeasuredHeight();
    }

    public static int getBackgroundColor(Context context) {
        // Resolves the same background color ids as getPrimaryTextColor.
        return getColorById(context, isDarkTheme(context) ? ColorIds.backgroundDark : ColorIds.backgroundLight  );
    }


    // Background setters

    public static void setLayoutBackground(Context context, LinearLayout layout) {
        // The layout must be non-null; the dark or light background resource replaces whatever
        // background it had.
        layout.setBackgroundResource(isDarkTheme(context) ? ResourceIds.layoutBackgroundDark : ResourceIds.layoutBackgroundLight );
    }

    public static void setThemedImage(Context context, ImageView imageView,
                                      int darkImageRes, int  lightImageRes) {
       // The caller supplies both variants; only the one matching the current theme is loaded.
       int resId = isDarkTheme(context) ? darkImageRes : lightImageRes;
      imageView.setImageDrawable(ContextCompat.getDrawable(context, resId));
    }

    // Text color setters
    public static void setPrimaryTextColors(Context context, TextView... views) {
        // Resolves the primaryText color ids directly; getPrimaryTextColor returns the background
        // ids instead.
        int color = ContextCompat.getColor(context, isDarkTheme(context) ? ColorIds.primaryTextDark : ColorIds.primaryTextLight);
        for (TextView v : views) if (v != null) v.setTextColor(color);
    }

    public static void setSecondaryTextColors(Context context, TextView... views) {
        int color = getSecondaryTextColor(context);
        for (TextView v : views) if (v != null) v.setTextColor(color);
    }

    public static void setItemTextColors(Context context, TextView... views) {
        // Item text gets exactly the primary text color by delegation.
        setPrimaryTextColors(context, views);
    }

    public static void setLinkTextColors(Context context, TextView... views) {
        // Applies getHighlightColor's value, the same as setHighlightTextColors, not
        // getLinkColor's.
        int color = getHighlightColor(context);
        for (TextView v : views) if (v != null) v.setTextColor(color);
    }

    /** Tints icons with the primary text colour, so they show on either background. */
    public static void setIconColors(Context context, ImageView... views) {
        int color = ContextCompat.getColor(context, isDarkTheme(context) ? ColorIds.primaryTextDark : ColorIds.primaryTextLight);
        for (ImageView v : views) if (v != null) v.setColorFilter(color);
    }

    public static void setHintTextColors(Context context, TextView... views) {
        int color = getHintTextColor(context);
        for (TextView v : views) if (v != null) v.setTextColor(color);
    }

    public static void setDisabledTextColors(Context context, TextView... views) {
        int color = getDisabledTextColor(context);
        for (TextView v : views) if (v != null) v.setTextColor(color);
    }

    public static void setHighlightTextColors(Context context, TextView... views) {
        int color = getHighlightColor(context);
        for (TextView v : views) if (v != null) v.setTextColor(color);
    }

    public static void setLabelTextColors(Context context, TextView... views) {
        int color = ContextCompat.getColor(context, isDarkTheme(context) ? ColorIds.labelTextDark : ColorIds.labelTextLight);
        for (TextView v : views) if (v != null) v.setTextColor(color);
    }

    public static void setCaptionTextColors(Context context, TextView... views) {
        int color = ContextCompat.getColor(context, isDarkTheme(context) ? ColorIds.captionTextDark : ColorIds.captionTextLight);
        for (TextView v : views) if (v != null) v.setTextColor(color);
    }


    // Drawable helpers

    public static void setEditStartDrawable(Context context, EditText editText, int iconRes) {
        editText.setCompoundDrawablesRelativeWithIntrinsicBounds(
                ContextCompat.getDrawable(context, iconRes),
                null, null, null
        );
    }

    /**
     * Iterates as View since only setBackgroundResource is needed; null entries are skipped.
     */
    public static void setImageBackgrounds(Context context, ImageView... views) {
        int res = isDarkTheme(context) ? ResourceIds.imageBackgroundDark : ResourceIds.imageBackgroundLight;
        for (View v : views) {
            if (v != null) v.setBackgroundResource(res);
        }
    }

    public static void setStartDrawable(Context context, TextView textView, int iconRes) {
        textView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                ContextCompat.getDrawable(context, iconRes), null, null, null);
    }

    public static void setSwitchOpenColors(Context context, CustomSwitch... switches) {
        int color = getHighlightColor(context);
        // Every element must be non-null: this loop has no null check. The open color is the
        // highlight color.
        for (CustomSwitch s : switches) s.setOpenColor(color);
    }

    public static void setThemedBackgrounds(Context context, TextView... views) {
        int res = isDarkTheme(context) ?  ResourceIds.textBackgroundDark : ResourceIds.textBackgroundLight;
        // Elements must be non-null here as well; each gets the themed text background resource.
        for (TextView v : views) v.setBackgroundResource(res);
    }

// Accent text color

    public static void setAccentTextColors(Context context, TextView... views) {
        int color = ContextCompat.getColor(context, isDarkTheme(context)
        ? ColorIds.accentDark
        : ColorIds.accentLight);
        for (TextView v : views) {
            if (v != null) v.setTextColor(color);
        }
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel for positive dp, e.g. 10 dp
        // at density 2.75 gives 27.5 + 0.5, so 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    @Nullable
    public static String getClipboardText(AppCompatActivity activity) {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // A missing clipboard service or no primary clip both give null; only the clip's first
        // item is read.
        ClipData clip = (cm != null && cm.hasPrimaryClip()) ? cm.getPrimaryClip() : null;
        ClipData.Item item = clip == null ? null : clip.getItemAt(0);

        if (item == null) return null;
        try {
            // coerceToText also turns URI or intent items into text; any failure during that
            // conversion returns null instead of throwing.
            CharSequence text = item.coerceToText(activity);
            return text == null ? null : text.toString();
        } catch (Exception ignore) {
            return null;
        }
    }

    public static void clearClipboard(AppCompatActivity activity) {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) return;

        // Blanks the clipboard by replacing the primary clip with a plain-text clip whose label
        // and text are null; any failure is ignored.
        try { cm.setPrimaryClip( ClipData.newPlainText(null, null)); } catch (Exception ignore) {}
    }


}
