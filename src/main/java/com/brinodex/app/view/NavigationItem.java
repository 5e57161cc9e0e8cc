/*
 * Builds a clickable horizontal drawer row in code: a square icon, a label that takes the
 * remaining width, and a small green square at the end that stays hidden until showIndicator is
 * called. The label starts from the android:text attribute of the inflating XML, and setLabel can
 * replace it later. setIcons picks one of two drawables by the theme in force at the time of the
 * call. The icon is 24dp converted to pixels, and the indicator is a third of that size.
 */
package com.brinodex.app.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import app.util2.ThemeColors;

/**
 * One row of the navigation drawer: an icon for the theme, its label (android:text) and an
 * indicator dot that {@link #showIndicator()} shows.
 */
public class NavigationItem extends LinearLayout {
    private final ImageView icon;
    private final TextView label;
    private final View indicator;

    public NavigationItem(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        // A one-element attribute array puts android:text at index 0, and the array is recycled as
        // soon as that value is read. When the attribute is absent, text is null and the label
        // starts empty.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.text});
        CharSequence text = a.getText(0);
        a.recycle();
        // On a 2.0-density screen the icon is round(48) = 48 px and the indicator is 48 / 3 = 16
        // px. At 1.5 density they are 36 px and 12 px.
        int size = Math.round(24 * getResources().getDisplayMetrics().density);
        icon = new ImageView(context);
        addView(icon, new LayoutParams(size, size));
        label = new TextView(context);
        label.setText(text);
        label.setTextSize(16);
        // Black reads on the drawer's grey of either theme (its background is the secondary text colour).
        label.setTextColor(0xFF000000);
        // A zero width with weight 1 gives the label all the space between the icon and the
        // indicator, so the indicator sits at the row's right edge.
        addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        indicator = new View(context);
        indicator.setBackgroundColor(0xFF2E7D32);
        // GONE takes no space in the row, and nothing in this class hides the indicator again once
        // it is shown.
        indicator.setVisibility(GONE);
        addView(indicator, new LayoutParams(size / 3, size / 3));
    }

    public void showIndicator() {
        indicator.setVisibility(VISIBLE);
    }

    public void setIcons(@DrawableRes int darkIcon, @DrawableRes int lightIcon) {
        // The theme is read only here, so a later theme change keeps the old icon until setIcons
        // runs again.
        icon.setImageResource(ThemeColors.isDarkTheme(getContext()) ? darkIcon : lightIcon);
    }

    public void setLabel(@StringRes int textRes) {
        label.setText(textRes);
    }
}
