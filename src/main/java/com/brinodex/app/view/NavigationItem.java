package com.brinodex.app.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

/**
 * One row of the navigation drawer: its label (android:text) and an indicator dot that
 * {@link #showIndicator()} shows.
 */
public class NavigationItem extends LinearLayout {
    private final TextView label;
    private final View indicator;

    public NavigationItem(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.text});
        CharSequence text = a.getText(0);
        a.recycle();
        label = new TextView(context);
        label.setText(text);
        label.setTextSize(16);
        addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        indicator = new View(context);
        indicator.setBackgroundColor(0xFF2E7D32);
        indicator.setVisibility(GONE);
        int size = Math.round(8 * getResources().getDisplayMetrics().density);
        addView(indicator, new LayoutParams(size, size));
    }

    public void showIndicator() {
        indicator.setVisibility(VISIBLE);
    }

    public void setLabel(@StringRes int textRes) {
        label.setText(textRes);
    }
}
