/*
 * Reusable title bar: it inflates a layout with a title text and a back image, styles both for the
 * current light or dark theme, and closes the hosting Activity when back is tapped. updateTheme is
 * public so the colours and icon can be reapplied after a theme switch.
 */
package com.brinodex.app.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.base.LayoutIds;
import app.base.ResourceIds;
import app.base.ResourceIds2;

import app.util2.ThemeColors;

public class CommonTitleView extends FrameLayout {
    private View rootView;
    private TextView titleView;
    /**
     * Public so hosts can replace the click handler or hide the button; the default handler is set
     * in initViews.
     */
    public ImageView backButton;

    public CommonTitleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonTitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        rootView = LayoutInflater.from(getContext()).inflate(LayoutIds.commonTitle, this);
        titleView = rootView.findViewById(ResourceIds2.titleText);
        backButton = rootView.findViewById(ResourceIds2.titleBack);
        backButton.setOnClickListener(CommonTitleView::onBackClicked);
        // Runs last, after both views are looked up, because it styles them.
        updateTheme();
    }

    /**
     * Casts the view's context to Activity; a title placed under a non-Activity context would
     * throw ClassCastException here.
     */
    private static void onBackClicked(View v) {
        ((Activity) v.getContext()).finish();
    }

    public void updateTheme() {
        boolean isDark = ThemeColors.isDarkTheme(getContext());
        ThemeColors.setDisabledTextColors(getContext(), titleView);
        // Picks the dark or light back icon to match the theme check.
        backButton.setImageResource(isDark ? ResourceIds.backIconDark : ResourceIds.backIconLight);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
