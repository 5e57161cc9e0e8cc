/*
 * Shows a web page with a title bar and a progress bar, taking the title and address from the
 * launching intent's "title" and "url" extras. initViews looks up the views, enables JavaScript,
 * ties load progress to the bar and loads the URL. applyTheme then colors the container, status
 * bar and content area from ThemeColors.
 */
package com.brinodex.app;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.brinodex.app.view.CommonTitleView;
import com.google.android.material.internal.EdgeToEdgeUtils;

import app.base.BaseActivity;
import app.base.LayoutIds;
import app.base.ResourceIds2;

import app.util2.ThemeColors;

public class WebActivity extends BaseActivity {

    private RelativeLayout webContainer;
    private CommonTitleView titleView;
    private ProgressBar progressBar;
    private View contentView;

    @Override
    protected int getLayoutRes() {
        return LayoutIds.WEB_ACTIVITY;
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void initViews(Bundle savedInstanceState) {
        webContainer = findViewById(ResourceIds2.webContainer);
        titleView = findViewById(ResourceIds2.titleView);
        progressBar = findViewById(ResourceIds2.progressBar);
        String title = getIntent().getStringExtra("title");
        titleView.setTitle(title);
        final String url = getIntent().getStringExtra("url");
        WebView webView = findViewById(ResourceIds2.webView);
        contentView = findViewById(ResourceIds2.contentView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The bar hides at 100 and shows for any other value, so it reappears when a new
                // page starts loading.
                progressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });
        webView.loadUrl(url);
        // Zero is fully transparent, letting the themed container and content backgrounds show
        // through.
        webView.setBackgroundColor(0);
        // Must run after the lookups above, since it uses titleView, webContainer and contentView.
        applyTheme();
    }

    @SuppressLint("RestrictedApi")
    private void applyTheme() {
        titleView.updateTheme();
        webContainer.setBackgroundColor(ThemeColors.getPrimaryTextColor(this));
        getWindow().setStatusBarColor(ThemeColors.getPrimaryTextColor(this));
        // Dark status bar icons are requested only when the theme is not dark.
        EdgeToEdgeUtils.setLightStatusBar(getWindow(), !ThemeColors.isDarkTheme(this));
        contentView.setBackgroundColor(ThemeColors.getLinkColor(this));
    }
}
