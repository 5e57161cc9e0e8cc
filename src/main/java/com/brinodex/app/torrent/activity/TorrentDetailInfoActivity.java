/*
 * Hosts a TorrentDetails view for the torrent details screen. onCreate inflates the layout, sets
 * the title and attaches the activity to the view; onDestroy detaches it, and onResume reapplies
 * theme colors to the status bar, the background and the status bar view.
 */
package com.brinodex.app.torrent.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.base.AppResourceIds;
import app.base.ColorIds;
import app.base.LayoutIds;
import app.base.ResourceIds2;
import com.brinodex.app.torrent.view.TorrentDetails;
import app.util2.ThemeColors;
import com.brinodex.app.view.CommonTitleView;
import com.google.android.material.internal.EdgeToEdgeUtils;

public class TorrentDetailInfoActivity extends AppCompatActivity {

    // View
    private View statusBarView;
    private LinearLayout backgroundLayout;
    private TorrentDetails torrentDetails;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityTorrentDetailInfo);
        torrentDetails = findViewById(ResourceIds2.torrentDetails);
        backgroundLayout = findViewById(ResourceIds2.backgroundLayout);
        final CommonTitleView titleView = findViewById(ResourceIds2.titleView);
        titleView.setTitle(getString(AppResourceIds.torrent_details_title));
        statusBarView = findViewById(ResourceIds2.statusBarView);
        torrentDetails.attachActivity(this);
    }

    /* Override */

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching and then dropping the reference keeps the view from holding this activity
        // after destruction.
        torrentDetails.detachActivity();
        torrentDetails = null;
    }

    @SuppressLint("RestrictedApi")
    @Override
    protected void onResume() {
        super.onResume();
        // Status bar color and icon contrast are set together on every resume so they follow the
        // current theme; light icons are used only on a dark theme.
        getWindow().setStatusBarColor(ContextCompat.getColor(this, ThemeColors.isDarkTheme(this) ? ColorIds.statusBarDark : ColorIds.statusBarLight));
        EdgeToEdgeUtils.setLightStatusBar(getWindow(), !ThemeColors.isDarkTheme(this));
        backgroundLayout.setBackgroundColor(ThemeColors.getPrimaryTextColor(this));
        statusBarView.setBackgroundColor(ThemeColors.getLinkColor(this));
    }

}
