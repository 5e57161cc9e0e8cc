/*
 * Shows an About screen built on a three-page flipper. Page 0 holds app info, a feedback row and a
 * licenses row, page 1 lists the files in the "licenses" asset folder, and page 2 shows one
 * license's text. initViews binds the views, fills in the version line, wires the clicks and then
 * calls applyTheme. Opening the licenses row builds the list once, and each list row opens page 2.
 * Back steps from page 2 to 1 to 0 and finishes on page 0, resetting titleText to match each page.
 */
package com.brinodex.app.settings;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.base.AboutLayoutIds;
import app.base.AppResourceIds;
import app.base.BaseActivity;
import app.base.LayoutIds;
import app.base.ProStatus;
import app.base.ResourceIds2;
import app.util2.AppInfoHolder;
import app.util2.FeedbackEmailHelper;
import app.util2.ThemeColors;
import com.brinodex.app.view.CommonTitleView;
import com.brinodex.app.view.SafeViewFlipper;
import com.google.android.material.internal.EdgeToEdgeUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class AboutActivity extends BaseActivity {

    private CommonTitleView titleView;
    private TextView appNameText;
    private TextView versionText;
    private TextView copyrightText;
    private TextView appVersionText;
    private TextView licenseText;
    private SafeViewFlipper viewFlipper;
    private TextView titleText;
    /**
     * Set before the assets are read, so the rows are inflated only on the first visit and later
     * visits reuse them. It also stays true after an IOException, so a failed load is not retried.
     */
    private boolean licensesLoaded;
    private View backgroundView;
    private View dividerView;
    private ImageView appIcon;
    private ImageView logoImage;
    private TextView authorText;
    private TextView websiteText;
    private TextView contactText;
    private LinearLayout rootLayout;

    @Override
    protected int getLayoutRes() {
        return LayoutIds.aboutLayout;
    }

    @Override
    @SuppressLint("RestrictedApi")
    protected void initViews(Bundle savedInstanceState) {
        rootLayout = (LinearLayout) findViewById(ResourceIds2.rootLayout);
        viewFlipper = (SafeViewFlipper) findViewById(ResourceIds2.viewFlipper);
        titleText = (TextView) findViewById(ResourceIds2.titleText);
        appNameText = (TextView) findViewById(ResourceIds2.appNameText);
        appIcon = (ImageView) findViewById(ResourceIds2.appIcon);
        versionText = (TextView) findViewById(ResourceIds2.versionText);
        copyrightText = (TextView) findViewById(ResourceIds2.copyrightText);
        logoImage = (ImageView) findViewById(ResourceIds2.logoImage);
        titleView = (CommonTitleView) findViewById(ResourceIds2.titleView);
        // The title bar's back button goes through onBackPressed, so it steps back one page like
        // the system key instead of closing at once.
        titleView.backButton.setOnClickListener(this::goBack);
        backgroundView = findViewById(ResourceIds2.backgroundView);
        dividerView = findViewById(ResourceIds2.dividerView);
        authorText = (TextView) findViewById(ResourceIds2.authorText);
        websiteText = (TextView) findViewById(ResourceIds2.websiteText);
        contactText = (TextView) findViewById(ResourceIds2.contactText);

        titleView.setTitle(getString(AppResourceIds.aboutTitle));
        viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, AboutLayoutIds.animSlideIn));
        viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, AboutLayoutIds.animSlideOut));

        // The version, feedback and license views are looked up inside the flipper's first child,
        // not across the whole window.
        View firstPage = viewFlipper.getChildAt(0);
        appVersionText = (TextView) firstPage.findViewById(ResourceIds2.appVersionText);
        String appName = getString(AppResourceIds.appName);
        // The versionInfo format takes three arguments in order: app name, device id and build
        // number.
        appVersionText.setText(
                getString(
                        AppResourceIds.versionInfo,
                        appName,
                        AppInfoHolder.getDeviceId(),
                        AppInfoHolder.getBuildNumber()));

        RelativeLayout feedbackLayout = (RelativeLayout) firstPage.findViewById(ResourceIds2.feedbackLayout);
        feedbackLayout.setOnClickListener(this::openFeedback);

        licenseText = (TextView) firstPage.findViewById(ResourceIds2.licenseText);
        licenseText.setText(getString(AppResourceIds.licenseInfo, appName));

        RelativeLayout licenseLayout = (RelativeLayout) firstPage.findViewById(ResourceIds2.licenseLayout);
        licenseLayout.setOnClickListener(this::onLicensesClicked);

        applyTheme();
    }

    @Override
    public void onBackPressed() {
        // Example: on page 2, back sets the licenses title and shows page 1; on page 1, it sets
        // the about title and shows page 0. Page 0, or any other index, finishes the activity.
        switch (viewFlipper.getDisplayedChild()) {
            default:
                finish();
                break;
            case 1:
                titleText.setText(getString(AppResourceIds.aboutTitle));
                showPage(0);
                break;
            case 2:
                titleText.setText(getString(AppResourceIds.licensesTitle));
                showPage(1);
                break;
        }
    }

    private void goBack(View view) {
        onBackPressed();
    }

    private void openFeedback(View view) {
        FeedbackEmailHelper.sendFeedbackEmail(this, ProStatus.isPro(), true);
    }

    private void onLicensesClicked(View view) {
        loadLicenses();
    }

    private void loadLicenses() {
        if (!licensesLoaded) {
            licensesLoaded = true;
            AssetManager assetManager = getAssets();
            try {
                // Names come back relative to the "licenses" folder, one row per entry; a null
                // result adds no rows.
                String[] files = assetManager.list("licenses");
                if (files != null) {
                    ViewGroup container = viewFlipper.findViewById(ResourceIds2.licenseContainer);
                    for (String file : files) {
                        addLicenseView(assetManager, file, container);
                    }
                }
            } catch (IOException e) {
                // If one file fails, the rows added before it stay, and page 1 is still shown
                // because the title and page switch run after the try.
                logError(e);
            }
        }

        titleText.setText(getString(AppResourceIds.licensesTitle));
        showPage(1);
    }

    private void addLicenseView(@NonNull AssetManager assetManager, String file, ViewGroup container) throws IOException {
        String path = new File("licenses", file).getPath();
        byte[] buffer;
        try (InputStream inputStream = assetManager.open(path)) {
            // The buffer is sized from available() and filled by one read, so the whole license is
            // kept in memory.
            buffer = new byte[inputStream.available()];
            //noinspection ResultOfMethodCallIgnored
            inputStream.read(buffer);
        }

        LayoutInflater layoutInflater = getLayoutInflater();
        View licenseItemView = layoutInflater.inflate(
                LayoutIds.licenseItemLayout, container, false);

        TextView licenseName = (TextView) licenseItemView.findViewById(ResourceIds2.licenseName);
        ImageView icImageView = (ImageView) licenseItemView.findViewById(ResourceIds2.licenseIcon);
        ThemeColors.setDisabledTextColors(this, licenseName);
        ThemeColors.setImageBackgrounds(this, icImageView);
        RelativeLayout licenseItem = (RelativeLayout) licenseItemView.findViewById(ResourceIds2.licenseItem);

        container.addView(licenseItemView);
        licenseName.setText(file);

        // The listener captures the file name and bytes, so a click redisplays them without
        // reopening the asset.
        licenseItem.setOnClickListener(view -> showLicense(file, buffer, view));
    }

    private void showLicense(String file, byte[] buffer, View view) {
        // Page 2's title and body views are shared by every license and overwritten on each click.
        TextView licenseName = (TextView) viewFlipper.findViewById(ResourceIds2.licenseTitle);
        TextView licenseText = (TextView) viewFlipper.findViewById(ResourceIds2.licenseBody);
        ThemeColors.setDisabledTextColors(this, licenseName, licenseText);
        licenseName.setText(file);
        // Decoded as US-ASCII, so any byte outside that range shows as the replacement character.
        licenseText.setText(new String(buffer, StandardCharsets.US_ASCII));

        titleText.setText(file);
        showPage(2);
    }

    @SuppressLint("RestrictedApi")
    private void applyTheme() {
        titleView.updateTheme();

        // The root and status bar use the theme's primary text color as background, and the light
        // status bar appearance is requested only when the theme is not dark.
        rootLayout.setBackgroundColor(ThemeColors.getPrimaryTextColor(this));
        getWindow().setStatusBarColor(ThemeColors.getPrimaryTextColor(this));
        EdgeToEdgeUtils.setLightStatusBar(getWindow(), !ThemeColors.isDarkTheme(this));


        backgroundView.setBackgroundColor(ThemeColors.getLinkColor(this));
        dividerView.setBackgroundColor(ThemeColors.getLinkColor(this));
        ThemeColors.setDisabledTextColors(this, appNameText, versionText);
        ThemeColors.setImageBackgrounds(this, appIcon, logoImage);
        ThemeColors.setSecondaryTextColors(this, appVersionText, licenseText);
        ThemeColors.setHighlightTextColors(this, copyrightText, authorText, websiteText, contactText);
    }

    /**
     * Indexes 0, 1 and 2 are the info, list and license pages; switching plays the slide
     * animations set in initViews.
     */
    private void showPage(int page) {
        viewFlipper.setDisplayedChild(page);
    }
}
