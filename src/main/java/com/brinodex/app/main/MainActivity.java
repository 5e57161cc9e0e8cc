package com.brinodex.app.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.Group;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.WindowCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.brinodex.app.WebActivity;
import com.brinodex.app.settings.AboutActivity;
import com.brinodex.app.settings.SettingActivity;
import com.brinodex.app.settings.UpgradeToAdFreeActivity;
import com.brinodex.app.view.NavigationItem;
import com.google.android.material.internal.EdgeToEdgeUtils;
import com.google.android.material.tabs.TabLayout;
import com.safedk.android.utils.Logger;

import app.analytics.EventTracker;

import app.base.BaseActivity;
import app.base.BaseApplication;
import app.base.ColorIds;
import app.base.LayoutIds;
import app.base.ProStatus;
import app.base.ProUpgradeHandler;
import app.base.PurchaseManagerBase;
import app.base.ResourceIds;
import app.base.ResourceIds2;
import app.base.StringIds;
import app.base.ThemeHelper;

import callbacks.LongEventListener;
import callbacks.TextChangeListener;
import callbacks.TextWatcherHelper;

import app.config.AdSettings;

import app.picker.ConnectionState;

import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import app.main.ActivityCallRunnable;
import app.main.ActivityFlagRunnable;
import app.main.ActivityPageCallback;
import app.main.BasePage;
import app.main.MainController;
import app.main.MainScreen;
import app.main.RestoreClickForwarder;
import app.main.SettingsClickForwarder;
import app.main.ShareClickForwarder;
import app.main.ShowMessageRunnable;
import app.main.MainTabs;
import app.main.WebClickForwarder;
import app.main.ToolbarClickListener;

import app.media.PlayerTabsFragment;

import app.ui3.ConnectionStatusFragment;

import app.tabs.TorrentTabsFragment;

import ui.AppUtils;

import app.upgrade.UpgradeHolder;

import app.util2.FeedbackEmailHelper;
import app.util2.Settings2;
import app.util2.ThemeColors;

/**
 * Main screen with the tabs, the search bar and the navigation drawer.
 */
public class MainActivity extends BaseActivity implements View.OnFocusChangeListener, View.OnClickListener, TextChangeListener, MainScreen, TextView.OnEditorActionListener,
        PurchaseManagerBase.Host {

    // The main controller for handling logic
    private MainController presenter;

    // Flag to track if the navigation drawer is currently open
    private boolean drawerOpen = false;

    // UI Components
    private RelativeLayout contentLayout;
    private DrawerLayout drawerLayout;
    private Group inputGroup;
    private Group resultGroup;
    private ImageView logoView;
    private ImageView searchIcon;
    private ImageView menuButton;
    private ImageView closeSearchButton;
    private ImageView submitButton;
    private ImageView refreshButton;
    private ImageView searchButton;
    private ImageView moreButton;
    // Set by setMoreVisible, so closing search brings the more button back only on tabs that show it.
    private boolean moreShown = true;
    private EditText searchInput;
    private RelativeLayout searchContainer;
    private TextView setting_title;
    private TextView setting_summary;
    private TextView actionButton;
    private RelativeLayout placeholderLayout;
    private CoordinatorLayout coordinatorLayout;
    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    private View tabDivider;
    private View navigationView;
    private FrameLayout adContainer;
    private NavigationItem navFirstItem;
    private NavigationItem navSecondItem;
    private NavigationItem navAdFreeItem;
    private NavigationItem navThirdItem;
    private NavigationItem navFourthItem;
    private NavigationItem navFifthItem;
    public AlertDialog alertDialog;

    // Indices for tracking tab selection
    private int selectedTab = -1;
    /**
     * This is the fallback used by onResume while selectedTab is -1.
     */
    private int savedSelectedTab = 0;

    // Looks up the main layout views.
    private void bindViews() {
        coordinatorLayout = findViewById(ResourceIds2.coordinator);
        tabLayout = findViewById(ResourceIds2.tab_layout);
        viewPager = findViewById(ResourceIds2.view_pager);
        tabDivider = findViewById(ResourceIds2.tab_divider);
        logoView = findViewById(ResourceIds2.logo);
        adContainer = findViewById(ResourceIds2.ad_container);
        contentLayout = findViewById(ResourceIds2.content_layout);
    }



    /**
     * Listener for keyboard visibility.
     */
    ViewTreeObserver.OnGlobalLayoutListener keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // This runs on every global layout pass of the window, not only on keyboard changes,
            // so each pass posts another delayed check.
            Rect visibleFrame = new Rect();
            searchInput.getWindowVisibleDisplayFrame(visibleFrame);

            // Treat a gap of more than 200 px below the visible frame as an open keyboard
            int screenHeight = searchInput.getRootView().getHeight();
            int keypadHeight = screenHeight - visibleFrame.bottom;
            // Example: a 2400 px root with the visible frame ending at 1500 px gives 900, which
            // reads as the keyboard shown. A 120 px gap from a navigation bar stays under the
            // threshold. The 200 is raw pixels, not dp.
            boolean keyboardVisible = keypadHeight > 200;

            postKeyboardCheck(keyboardVisible);
        }
    };

    /**
     * Called when Android permissions are granted or denied.
     *
     * @param requestCode  The ID of the request.
     * @param permissions  List of requested permissions.
     * @param grantResults Results for each permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (presenter != null) {
            // Results are dropped when there is no controller.
            presenter.handlePermissionResult(requestCode, grantResults);
        }
    }

    /**
     * Closes the application.
     */
    private static void killApp() {
        // This ends the process at once. onPause, onStop and onDestroy do not run, so the usage
        // time and controller cleanup in those callbacks are skipped.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Opens the about screen.
     *
     * @param view The view that was clicked.
     */
    private void openAbout(View view) {
        drawerLayout.closeDrawer(navigationView);
        safedkStartActivity(this, new Intent(this, AboutActivity.class));
    }

    /**
     * Opens the settings screen.
     *
     * @param view The view that was clicked.
     */
    private void openSettings(View view) {
        drawerLayout.closeDrawer(navigationView);
        safedkStartActivity(this, new Intent(this, SettingActivity.class));
    }

    /**
     * Opens the upgrade to ad-free screen.
     *
     * @param view The view that was clicked.
     */
    private void openAdFreeUpgrade(View view) {
        drawerLayout.closeDrawer(navigationView);
        safedkStartActivity(this, new Intent(this, UpgradeToAdFreeActivity.class));
    }

    /**
     * Closes the drawer and starts the feedback e-mail.
     *
     * @param view The view that was clicked.
     */
    private void openExternalPage(View view) {
        drawerLayout.closeDrawer(navigationView);
        FeedbackEmailHelper.sendFeedbackEmail(this, ProStatus.isPro(), false);
    }

    /**
     * Opens the survey link in a web view.
     *
     * @param view The view that was clicked.
     */
    private void openWebPage(View view) {
        drawerLayout.closeDrawer(navigationView);
        String url = AdSettings.getSurveyUrl();
        String title = getString(StringIds.survey);
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        safedkStartActivity(this, intent);
    }

    /**
     * Closes the drawer and hands over to the controller.
     *
     * @param view The view that was clicked.
     */
    private void runPrimaryAction(View view) {
        drawerLayout.closeDrawer(navigationView);
        presenter.showUpsellDialog();
    }

    /**
     * Shows or hides the tab layout.
     *
     * @param hidden Whether the tabs should be hidden.
     */
    private void setTabsHidden(boolean hidden) {
        tabLayout.setVisibility(hidden ? View.GONE : View.VISIBLE);
        tabDivider.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    /**
     * Ensures the app has permission to read media files.
     */
    private void requestMediaPermissions() {
        // This only runs on Android 13 (API 33) and later, where audio and video read access are
        // separate permissions; older versions request nothing here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Both permissions are requested together if either is missing. Request code 2 comes
            // back through onRequestPermissionsResult, which forwards it to the controller.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {
                // Ask for permission if not already granted
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.READ_MEDIA_AUDIO,
                        Manifest.permission.READ_MEDIA_VIDEO
                }, 2);
            }
        }
    }

    /**
     * Updates the tab icons and label colors for the current theme.
     */
    private void updateTabIcons() {
        Context ctx = this;
        final int tabCount = tabLayout.getTabCount();
        final boolean isDarkTheme = ThemeColors.isDarkTheme(ctx);
        for (int index = 0; index < tabCount; index++) {
            TabLayout.Tab tab = tabLayout.getTabAt(index);
            // The tab cannot be null here, since index stays below getTabCount.
            Objects.requireNonNull(tab);
            View customView = tab.getCustomView();

            // Tabs without a custom view keep their default look.
            if (customView != null) {
                ImageView icon = customView.findViewById(ResourceIds2.tab_icon);

                if (index == 0) {
                    int drawableId = isDarkTheme ? ResourceIds.tab_icon_first_dark : ResourceIds.tab_icon_first_light;
                    icon.setBackgroundResource(drawableId);
                } else if (index == 1) {
                    int drawableId = isDarkTheme ? ResourceIds.tab_icon_second_dark : ResourceIds.tab_icon_second_light;
                    icon.setBackgroundResource(drawableId);
                } else if (index == 2) {
                    int drawableId = isDarkTheme ? ResourceIds.tab_icon_third_dark : ResourceIds.tab_icon_third_light;
                    icon.setBackgroundResource(drawableId);
                } else {
                    int drawableId = isDarkTheme ? ResourceIds.tab_icon_fourth_dark : ResourceIds.tab_icon_fourth_light;
                    icon.setBackgroundResource(drawableId);
                }

                TextView textLabel = customView.findViewById(ResourceIds2.tab_label);
                int colorId = isDarkTheme ? ColorIds.tab_label_dark : ColorIds.tab_label_light;
                textLabel.setTextColor(ThemeColors.getColorById(ctx, colorId));
            }
        }
    }

    /**
     * Updates all UI elements to match the current app theme (Light or Dark).
     */
    @SuppressLint("RestrictedApi")
    private void applyTheme() {
        Context ctx = this;
        final boolean isDarkTheme = ThemeColors.isDarkTheme(ctx);

        // Update navigation drawer items
        navFirstItem.setIcons(ResourceIds.nav_first_icon_dark, ResourceIds.nav_first_icon_light);
        navSecondItem.setIcons(ResourceIds.nav_second_icon_dark, ResourceIds.nav_second_icon_light);
        navFifthItem.setIcons(ResourceIds.nav_fifth_icon_dark, ResourceIds.nav_fifth_icon_light);
        navAdFreeItem.setIcons(ResourceIds.nav_ad_free_icon_dark, ResourceIds.nav_ad_free_icon_light);
        navThirdItem.setIcons(ResourceIds.nav_third_icon_dark, ResourceIds.nav_third_icon_light);
        navFourthItem.setIcons(ResourceIds.nav_fourth_icon_dark, ResourceIds.nav_fourth_icon_light);
        navigationView.setBackgroundColor(ThemeColors.getSecondaryTextColor(ctx));

        // Update logo view
        ThemeHelper.applyBackground(ctx, logoView);
        contentLayout.setBackgroundColor(ThemeColors.getErrorColor(ctx));
        viewPager.setBackgroundResource(ThemeColors.getDividerResource(ctx));

        // Update search icon with a ternary operator
        searchIcon.setImageResource(isDarkTheme ? ResourceIds.back_arrow_dark : ResourceIds.back_arrow_light);

        // Update text colors
        ThemeColors.setDisabledTextColors(ctx, setting_title, setting_summary);
        actionButton.setTextColor(ThemeColors.getToolbarColor(ctx));

        // Update menu button with a ternary operator
        menuButton.setImageResource(isDarkTheme ? ResourceIds.menu_icon_dark : ResourceIds.menu_icon_light);

        // Update close search button with a ternary operator
        closeSearchButton.setImageResource(isDarkTheme ? ResourceIds.back_arrow_dark : ResourceIds.back_arrow_light);

        // Update search container background with a ternary operator
        int searchContainerBg = isDarkTheme ? ResourceIds.search_container_bg_dark : ResourceIds.search_container_bg_light;
        searchContainer.setBackgroundResource(searchContainerBg);

        // Update search input text color with a ternary operator
        int searchInputTextColorId = isDarkTheme ? ColorIds.search_text_dark : ColorIds.search_text_light;
        searchInput.setTextColor(ThemeColors.getColorById(ctx, searchInputTextColorId));

        // Update search input drawable with a ternary operator
        int searchInputDrawableId = isDarkTheme ? ResourceIds.search_input_icon_dark : ResourceIds.search_input_icon_light;
        ThemeColors.setEditStartDrawable(ctx, searchInput, searchInputDrawableId);

        // Update search input hint color with a ternary operator
        int searchInputHintColorId = isDarkTheme ? ColorIds.search_hint_dark : ColorIds.search_hint_light;
        searchInput.setHintTextColor(ThemeColors.getColorById(ctx, searchInputHintColorId));

        // Update search button with a ternary operator
        searchButton.setImageResource(isDarkTheme ? ResourceIds.search_button_icon_dark : ResourceIds.search_button_icon_light);

        // Update refresh button with a ternary operator
        refreshButton.setImageResource(isDarkTheme ? ResourceIds.refresh_icon_dark : ResourceIds.refresh_icon_light);

        // Update "more" button with a ternary operator
        moreButton.setImageResource(isDarkTheme ? ResourceIds.more_icon_dark : ResourceIds.more_icon_light);

        // Update search submit button with a ternary operator
        submitButton.setImageResource(isDarkTheme ? ResourceIds.submit_icon_dark : ResourceIds.submit_icon_light);

        // Update tab colors
        tabLayout.setBackgroundColor(ThemeColors.getPrimaryTextColor(ctx));
        tabDivider.setBackgroundColor(ThemeColors.getLinkColor(ctx));

        // Update status bar and tab icons
        EdgeToEdgeUtils.setLightStatusBar(getWindow(), !isDarkTheme);
        updateTabIcons();
    }

    /**
     * Opens the about screen.
     *
     * @param activity The MainActivity instance.
     * @param view     The clicked view.
     */
    public static void handleAboutClick(MainActivity activity, View view) {
        // Static entry points like this one let code outside the class reach the private methods.
        activity.openAbout(view);
    }

    private void submitSearch() {
        // Tab 0 sends the text to the controller's torrent search; any other tab passes it to that
        // page's onTagChanged.
        if (tabLayout.getSelectedTabPosition() == 0) {
            presenter.searchTorrents(searchInput.getText().toString());
        } else {
            // A selectedTab of -1 finds no page, so nothing happens.
            BasePage fragment = MainTabs.fragments.get(selectedTab);

            if (fragment != null) {
                fragment.onTagChanged(searchInput.getText().toString());
            }
        }
    }

    /**
     * Looks up the search bar views and wires their listeners.
     */
    private void bindSearchViews() {
        placeholderLayout = findViewById(ResourceIds2.placeholder_layout);
        searchIcon = findViewById(ResourceIds2.search_icon);
        searchIcon.setOnClickListener(this);
        setting_title = findViewById(ResourceIds2.title_text);
        actionButton = findViewById(ResourceIds2.action_button);
        actionButton.setOnClickListener(this);
        menuButton = findViewById(ResourceIds2.menu_button);
        menuButton.setOnClickListener(this);
        setting_summary = findViewById(ResourceIds2.summary_text);
        closeSearchButton = findViewById(ResourceIds2.close_search_button);
        closeSearchButton.setOnClickListener(this);
        searchInput = findViewById(ResourceIds2.search_input);
        searchInput.addTextChangedListener(this);
        searchInput.setOnFocusChangeListener(this);
        searchInput.setOnClickListener(this);
        searchInput.setOnEditorActionListener(this);
        searchInput.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
        View clearBtn = findViewById(ResourceIds2.clear_button);
        clearBtn.setOnClickListener(this);
        refreshButton = findViewById(ResourceIds2.refresh_button);
        refreshButton.setOnClickListener(this);
        searchButton = findViewById(ResourceIds2.search_button);
        searchButton.setOnClickListener(this);
        submitButton = findViewById(ResourceIds2.submit_button);
        submitButton.setOnClickListener(this);
        moreButton = findViewById(ResourceIds2.more_button);
        moreButton.setOnClickListener(this);
        resultGroup = findViewById(ResourceIds2.result_group);
        inputGroup = findViewById(ResourceIds2.input_group);
        searchContainer = findViewById(ResourceIds2.search_container);
    }

    /**
     * Closes the drawer and runs the primary action.
     *
     * @param activity The MainActivity instance.
     * @param view     The clicked view.
     */
    public static void handleRestoreClick(MainActivity activity, View view) {
        activity.runPrimaryAction(view);
    }

    /**
     * Forwards the state and message to the connection status page.
     *
     * @param state   The state.
     * @param message The text to show.
     */
    public static void showToastStatic(ConnectionState state, String message) {
        dispatchToThirdFragment(state, message);
    }

    /**
     * Passes information to the connection status screen.
     *
     * @param state   The state.
     * @param message The text.
     */
    private static void dispatchToThirdFragment(ConnectionState state, String message) {
        // Index 3 must hold a ConnectionStatusFragment, or the cast throws ClassCastException. The
        // method reads the shared map, so it needs no activity instance; before the pages are
        // registered, the message is dropped.
        ConnectionStatusFragment fragment = (ConnectionStatusFragment) MainTabs.fragments.get(3);

        if (fragment != null) {
            fragment.updateStatus(state, message);
        }
    }

    /**
     * Sets up the ViewPager2 with all the tab fragments.
     */
    private void setupViewPager() {
        // Swiping is off, so pages change only through selectTab2.
        viewPager.setUserInputEnabled(false);
        MainTabs.registerFragments();
        // With four pages, a limit of 4 keeps all of them in range, so every page is created and
        // kept, not only the visible one.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(new FragmentStateAdapter(getSupportFragmentManager(), getLifecycle()) {
            @Override
            public int getItemCount() {
                // The pager is fixed at four pages, matching the indices 0 to 3 used by the
                // lookups in this class.
                return 4;
            }

            @Override
            public @NonNull
            Fragment createFragment(int position) {
                // This re-registers the pages if the shared map has been emptied, so the lookup
                // below never reads an empty map when the pager recreates pages.
                if (MainTabs.fragments.size() == 0) {
                    MainTabs.registerFragments();
                }

                // Every position from 0 to 3 must be registered; a missing page throws
                // NullPointerException here.
                BasePage page = MainTabs.fragments.get(Integer.valueOf(position));
                Objects.requireNonNull(page);
                return (Fragment) page;
            }
        });
    }

    /**
     * Opens the survey web page.
     *
     * @param activity The MainActivity instance.
     * @param view     The clicked view.
     */
    public static void handleWebClick(MainActivity activity, View view) {
        activity.openWebPage(view);
    }

    /**
     * Configures the items inside the navigation drawer.
     */
    private void setupNavigationItems() {
        ((ImageView) navigationView.findViewById(ResourceIds2.nav_header_image)).setImageResource(ResourceIds.nav_header_logo);
        // Each item is looked up and wired only while its field is null, so a repeat call adds no
        // second listener. The header image is set on every call.
        if (navFirstItem == null) {
            navFirstItem = navigationView.findViewById(ResourceIds2.nav_first_item);
            // Only the first, second and ad-free items show the indicator.
            navFirstItem.showIndicator();
            navFirstItem.setOnClickListener(new ToolbarClickListener(this));
        }

        if (navSecondItem == null) {
            navSecondItem = navigationView.findViewById(ResourceIds2.nav_second_item);
            navSecondItem.showIndicator();
            navSecondItem.setOnClickListener(new SettingsClickForwarder(this));
        }

        if (navAdFreeItem == null) {
            navAdFreeItem = navigationView.findViewById(ResourceIds2.nav_ad_free_item);
            navAdFreeItem.showIndicator();
            navAdFreeItem.setOnClickListener(view -> openAdFreeUpgrade(view));
        }

        if (navThirdItem == null) {
            navThirdItem = navigationView.findViewById(ResourceIds2.nav_third_item);
            navThirdItem.setOnClickListener(new ShareClickForwarder(this));
        }

        if (navFourthItem == null) {
            navFourthItem = navigationView.findViewById(ResourceIds2.nav_fourth_item);
            navFourthItem.setOnClickListener(new WebClickForwarder(this));
        }

        if (navFifthItem == null) {
            navFifthItem = navigationView.findViewById(ResourceIds2.nav_fifth_item);
            navFifthItem.setOnClickListener(new RestoreClickForwarder(this));
        }
    }

    /**
     * Moves the view pager to a specific tab.
     *
     * @param activity The MainActivity instance.
     * @param index    The index of the tab.
     */
    public static void selectTabStatic(MainActivity activity, int index) {
        activity.selectTab2(index);
    }

    /**
     * Starts the feedback e-mail.
     *
     * @param activity The MainActivity instance.
     * @param view     The clicked view.
     */
    public static void handleShareClick(MainActivity activity, View view) {
        activity.openExternalPage(view);
    }

    /**
     * Triggers a keyboard visibility check after a delay.
     *
     * @param visible True if keyboard is detected as visible.
     */
    private void postKeyboardCheck(boolean visible) {
        // The flag is delivered 200 ms later, not at once. It carries the frame measured in the
        // pass that posted it, even if a later pass has changed the layout.
        this.runDelayed(new ActivityFlagRunnable(this, visible), 200L);
    }

    /**
     * Opens the settings screen.
     *
     * @param activity The MainActivity instance.
     * @param view     The clicked view.
     */
    public static void handleSettingsClick(MainActivity activity, View view) {
        activity.openSettings(view);
    }

    /**
     * Terminates the app.
     */
    public static void killAppStatic() {
        killApp();
    }

    /**
     * Shows or hides the top tabs.
     *
     * @param activity The MainActivity instance.
     * @param hidden   Whether to hide them.
     */
    public static void setTabsHiddenStatic(MainActivity activity, boolean hidden) {
        activity.setTabsHidden(hidden);
    }

    public static void safedkStartActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        // The log line is written even when the intent is null; a null intent then starts nothing.
        if (intent == null) {
            return;
        }

        context.startActivity(intent);
    }

    /**
     * Sets up the tab layout and selection listeners.
     */
    private void setupTabs() {
        MainTabs.setupTabs(this, tabLayout);
        TabSelectionListener listener = new TabSelectionListener(new ActivityPageCallback(this));
        tabLayout.addOnTabSelectedListener(listener);
    }

    /**
     * Remembers the tab and shows its page.
     *
     * @param index The tab index.
     */
    private void selectTab2(int index) {
        selectedTab = index;
        // This jumps straight to the page, without the smooth scroll animation.
        viewPager.setCurrentItem(index, false);
    }

    /**
     * Lets the window draw behind the system bars and tints the status bar icons.
     */
    @SuppressLint("RestrictedApi")
    private void setupWindowInsets() {
        // Content is laid out behind the system bars, so layouts must handle the insets
        // themselves.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        boolean isLightMode = !ThemeColors.isDarkTheme(this);
        // The flag is true for the light theme, the same as the call at the end of applyTheme.
        EdgeToEdgeUtils.setLightStatusBar(getWindow(), isLightMode);
    }

    /**
     * Selects the tab stored in the settings.
     */
    private void restoreSelectedTab() {
        // The stored index must lie within 0 to 3, since it drives both the pager and the tab
        // layout.
        int savedIndex = Settings2.bottomNavigationIndex.get(this).intValue();
        selectTab2(savedIndex);
        tabLayout.selectTab(tabLayout.getTabAt(savedIndex));
    }

    /**
     * Sets up the navigation drawer and its toggle button.
     */
    private void setupDrawer() {
        navigationView = findViewById(ResourceIds2.navigation_view);
        drawerLayout = findViewById(ResourceIds2.drawer_layout);
        drawerLayout.addDrawerListener(new ActionBarDrawerToggle(this, drawerLayout, StringIds.drawer_open, StringIds.drawer_close) {
            @Override
            public void onDrawerStateChanged(int newState) {
                // The drawer counts as open while dragging or settling (any state other than idle,
                // 0) and while any part of it is still visible. That way consumeBackPress closes
                // it even mid-animation.
                drawerOpen = newState != 0 || drawerLayout.isDrawerVisible(navigationView);
            }
        });
        setupNavigationItems();
    }

    /**
     * Returns the fragment for the currently active tab.
     */
    public BasePage getCurrentFragment() {
        // -1 or an unregistered index returns null.
        return MainTabs.fragments.get(Integer.valueOf(selectedTab));
    }

    /**
     * Returns the index of the currently selected tab.
     */
    public int getSelectedTabIndex() {
        return selectedTab;
    }

    @Override
    public void selectTab(int position) {
        // position is passed as a string resource ID for a snackbar; no tab is changed here.
        showSnackbarRes(coordinatorLayout, position);
    }

    public LongEventListener getHomeFragment() {
        BasePage fragment = MainTabs.fragments.get(0);
        if (fragment == null) {
            return null;
        } else {
            // Index 0 must hold a TorrentTabsFragment, or the cast throws ClassCastException.
            return (TorrentTabsFragment) fragment;
        }
    }

    /**
     * Back is handled in this order: an open drawer, then a missing tab selection, then the
     * current page. Returning false leaves the decision to onBackPressed.
     */
    public boolean consumeBackPress() {
        // Nothing to consume without a controller
        MainController presenter = this.presenter;
        if (presenter == null) {
            return false;
        } else if (drawerOpen) {
            drawerLayout.closeDrawers();
            return true;
        } else if (selectedTab == -1) {
            // If no tab is selected, select the first one
            tabLayout.selectTab(tabLayout.getTabAt(0));
            return true;
        } else {
            // Check if the current fragment wants to handle the back press
            BasePage fragment = MainTabs.fragments.get(selectedTab);
            // A missing page counts as not handled.
            return fragment != null ? fragment.isBackEnabled() : false;
        }
    }

    public void registerCallback(@NonNull PurchaseManagerBase callback) {
        // Without a controller the registration is dropped; the same holds for unregisterCallback.
        if (presenter != null) {
            presenter.onPurchaseManagerReady(callback);
        }
    }

    public void unregisterCallback(@NonNull PurchaseManagerBase callback) {
        if (presenter != null) {
            presenter.onPurchaseManagerReleased(callback);
        }
    }

    public void showDialog(@NonNull ProStatus.ProState state, @Nullable String message, boolean flag) {
        if (this.presenter != null) {
            this.presenter.onProStateChanged(state, message, flag);
        }
    }

    /**
     * Creates the controller unless the application already holds a main activity, then lets the controller decide.
     */
    @Override
    protected boolean isDialogEnabled() {
        // When the application already holds a main activity, this returns true without creating a
        // controller, so presenter stays null for this instance. The presenter null checks in the
        // lifecycle and forwarding methods cover that case.
        if (BaseApplication.getInstance().mainActivity != null) {
            return true;
        } else {
            createPresenter();
            return presenter.verifyIntegrity();
        }
    }

    private void createPresenter() {
        presenter = new MainController(this);
    }

    // --- BaseActivity Setup Methods ---

    @Override
    protected int getLayoutRes() {
        return LayoutIds.activity_main;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setupWindowInsets();
        // Order matters here. The controller is set up before any view is bound. Tabs are attached
        // to tabLayout before the pager gets its adapter, and restoreSelectedTab needs both.
        // Search views are bound last, so searchInput, refreshButton and the other search fields
        // stay null until this method ends.
        presenter.onActivityReady(savedInstanceState);
        bindViews();
        requestMediaPermissions();
        setupDrawer();
        setupTabs();
        setupViewPager();
        restoreSelectedTab();
        bindSearchViews();
    }

    /**
     * Passes the runnable on to the controller.
     *
     * @param runnable The code to run.
     * @param isShowing Flag handed to the controller.
     */
    @MainThread
    public void runWhenReady(@NonNull Runnable runnable, boolean isShowing) {
        if (presenter != null) {
            // Without a controller, the runnable is never run.
            presenter.runAfterAd(runnable, isShowing);
        }
    }

    /**
     * Hands the state and message to a {@link ShowMessageRunnable}.
     */
    public void enqueueAction(@NonNull ConnectionState state, @Nullable String message) {
        this.runOnUi(new ShowMessageRunnable(state, message));
    }

    /** Shows a short toast with the text {@code resId}; callable from any thread. */
    public void showToastRes(@StringRes int resId) {
        runOnUiThread(() -> Toast.makeText(this, resId, Toast.LENGTH_SHORT).show());
    }

    /** Shows {@code message} as a long toast when {@code millis} is over two seconds; any thread. */
    public void showToastLength(String message, int millis) {
        runOnUiThread(() -> Toast.makeText(this, message, millis > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show());
    }

    /**
     * Asks the controller to resume its session.
     */
    public void reloadData() {
        if (this.presenter != null) {
            this.presenter.resumeSession();
        }
    }

    @Override
    public void showTimedNotice() {
        showSnackbarRes(coordinatorLayout, StringIds.timed_notice);
        // ActivityCallRunnable runs after 10 s, which is 10,000 ms.
        runDelayed(new ActivityCallRunnable(), TimeUnit.SECONDS.toMillis(10L));
    }

    /**
     * Sets the hint of the search input.
     *
     * @param hintRes The resource ID of the hint text.
     */
    public void setSearchHint(int hintRes) {
        TextView searchInput = this.searchInput;
        // Returns quietly before bindSearchViews has set the field.
        if (searchInput != null) {
            searchInput.setHint(hintRes);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        BasePage fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.onQueryChanged(searchInput.getText().toString());
        }
    }

    @Override
    public void showNamedMessage(String message) {
        showSnackbarText(coordinatorLayout, getString(StringIds.named_message, new Object[]{message}));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        TextWatcherHelper.beforeTextChanged(this, s, start, count, after);
    }

    /**
     * Hides the refresh, more and search buttons when true, shows them otherwise (more only where
     * setMoreVisible left it on).
     *
     * @param visible Whether the buttons are hidden.
     */
    public void setNavButtonsVisible(boolean visible) {
        ImageView refreshButton = this.refreshButton;
        // Returns quietly while the search views are unbound, since they are bound last in
        // initViews.
        if (refreshButton == null) {
            return;
        }

        if (visible) {
            refreshButton.setVisibility(View.GONE);
            moreButton.setVisibility(View.GONE);
            searchButton.setVisibility(View.GONE);
        } else {
            refreshButton.setVisibility(View.VISIBLE);
            moreButton.setVisibility(moreShown ? View.VISIBLE : View.GONE);
            searchButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the input controls or makes them invisible.
     *
     * @param visible Whether the input controls are visible.
     */
    public void setInputGroupVisible(boolean visible) {
        // INVISIBLE keeps the group's layout space, unlike GONE.
        inputGroup.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Opens the search bar with the given query, or closes it.
     */
    public void setSearchMode(String query, boolean visible) {
        if (visible) {
            enterSearchMode();
            // setText fires afterTextChanged, so the current page gets onQueryChanged with the
            // query before focus and keyboard are set.
            searchInput.setText(query);
            searchInput.requestFocus();
            AppUtils.showKeyboard(searchInput);
            if (!TextUtils.isEmpty(query)) {
                // Puts the cursor after the last character. It is skipped for a null or empty
                // query, where there is nothing to move past.
                searchInput.setSelection(query.length());
            }
        } else {
            hideResults();
            inputGroup.setVisibility(View.VISIBLE);
            placeholderLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the empty state texts and hides both view groups and the top bar's buttons, which
     * would leave the texts no room.
     *
     * @param enabled Whether the button is enabled.
     * @param title   The title text.
     * @param actionRes The resource ID of the action text.
     */
    public void setEmptyState(boolean enabled, String title, int actionRes) {
        actionButton.setEnabled(enabled);
        actionButton.setText(actionRes);
        setting_title.setText(title);
        setInputGroupVisible(false);
        hideResults();
        setNavButtonsVisible(true);
    }

    @Override
    public void showLongMessage(String message) {
        // 10 seconds, as 10,000 ms, is passed as the snackbar length.
        showSnackbarTextLength(coordinatorLayout, message, (int) TimeUnit.SECONDS.toMillis(10L));
    }

    @Override
    protected void onDestroy() {
        // Clean up keyboard listener to prevent memory leaks
        if (keyboardListener != null && searchInput != null) {
            // The anonymous listener holds a reference to this activity, so it is detached before
            // teardown.
            searchInput.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
        }

        // Clean up presenter
        if (this.presenter != null) {
            // The controller is torn down before super.onDestroy.
            this.presenter.onDestroy();
        }

        // Call super last
        super.onDestroy();
    }

    /**
     * Shows or hides the placeholder layout.
     *
     * @param visible Whether the placeholder is visible.
     */
    public void setPlaceholderVisible(boolean visible) {
        placeholderLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public MainActivity getActivity() {
        return this;
    }

    /**
     * Sets the summary text.
     *
     * @param textRes The resource ID of the text.
     */
    public void setSummaryText(int textRes) {
        setting_summary.setText(textRes);
    }

    @Override
    @MainThread
    public boolean canOpen(@NonNull String url) {
        EventTracker.reportEventDetail(this, "upgrade", "cta", url);
        ProUpgradeHandler handler = UpgradeHolder.handler;
        // The event is reported before the handler check, so it is recorded even when no handler
        // is set and false is returned. Copying the static field into a local keeps the null check
        // and the call on the same value.
        return handler != null && handler.upgrade(this, url);
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // For IME_ACTION_DONE the search runs and false lets the default handling of the action
        // still happen. Every other action returns true, so it is consumed without a search.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitSearch();
            return false;
        }

        return true;
    }

    /**
     * Sets the icon of the refresh button.
     *
     * @param iconRes The resource ID of the icon.
     */
    public void setFilterIcon(int iconRes) {
        refreshButton.setImageResource(iconRes);
    }

    @Override
    public void refresh() {
        showSnackbarRes(coordinatorLayout, StringIds.refresh_message);
    }

    @Override
    public void openFile(String message) {
        showSnackbarText(coordinatorLayout, getString(StringIds.open_file_message, new Object[]{message}));
    }

    /**
     * Lets the current screen consume back first, then hands over to the controller.
     */
    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so back never finishes the activity by default.
        // Unhandled back shows the controller's upsell dialog, or does nothing without a
        // controller.
        if (!consumeBackPress()) {
            MainController presenter = this.presenter;
            if (presenter != null) {
                presenter.showUpsellDialog();
            }
        }
    }

    // --- Click & Focus Listeners ---

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == ResourceIds2.clear_button) {
            BasePage fragment = getCurrentFragment();
            if (fragment != null) {
                fragment.onConfirmed();
            }
            // setText fires afterTextChanged, so after onConfirmed the current page also gets
            // onQueryChanged with an empty string.
            searchInput.setText("");
            searchInput.clearFocus();
            AppUtils.hideKeyboard(searchInput);
        } else if (id == ResourceIds2.search_button) {
            showSearchInput();
        } else if (id == ResourceIds2.close_search_button) {
            // This reverses showSearchInput: the input group comes back and the page gets
            // onActivated.
            hideResults();
            inputGroup.setVisibility(View.VISIBLE);
            BasePage fragment = getCurrentFragment();
            if (fragment != null) {
                fragment.onActivated();
            }
        } else if (id == ResourceIds2.menu_button) {
            openDrawer();
        } else if (id == ResourceIds2.submit_button) {
            submitSearch();
        } else if (id == ResourceIds2.action_button) {
            BasePage fragment = getCurrentFragment();
            if (fragment != null) {
                fragment.onPageLoaded();
            }
        } else if (id == ResourceIds2.search_icon) {
            BasePage fragment = getCurrentFragment();
            if (fragment != null) {
                fragment.onCancelled();
            }
        } else if (id == ResourceIds2.refresh_button) {
            // Tab 0 opens the URL dialog and every other tab the help dialog; the choice follows
            // selectedTab.
            if (selectedTab == 0) {
                presenter.showUrlDialog();
            } else {
                presenter.showHelpDialog();
            }
        } else if (id == ResourceIds2.more_button) {
            BasePage fragment = getCurrentFragment();
            if (fragment != null) {
                fragment.onRefresh();
            }
        } else if (id == ResourceIds2.search_input) {
            // This is the same clear-then-request step as in showSearchInput.
            searchInput.clearFocus();
            searchInput.requestFocus();
            AppUtils.showKeyboard(searchInput);
        }
    }

    /**
     * Shows the keyboard while the search input has focus and hides it otherwise.
     */
    @Override
    @Deprecated
    public void onFocusChange(View view, boolean hasFocus) {
        // Only searchInput registers this listener; the check keeps any other view from toggling
        // the keyboard.
        if (searchInput.equals(view)) {
            if (hasFocus) {
                AppUtils.showKeyboard(view);
            } else {
                AppUtils.hideKeyboard(view);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (presenter != null) {
            presenter.handleIntent(intent);
        }
    }

    @Override
    protected void onPause() {
        if (this.presenter != null) {
            // Usage time is recorded before the base class pauses.
            this.presenter.accumulateUsageTime();
        }
        super.onPause();
    }

    /**
     * Restores the selected tab and the state of every page.
     */
    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        // The base class restores view state first.
        super.onRestoreInstanceState(savedInstanceState);
        if (this.presenter != null) {
            this.presenter.restoreDialogState(savedInstanceState);
            // Chained assignment gives both fields the saved index, 0 by default. This callback
            // runs after onStart and before onResume, so onResume then reselects this tab.
            savedSelectedTab = selectedTab = savedInstanceState.getInt("SelectedScreen", 0);
            HashMap<Integer, BasePage> fragments = MainTabs.fragments;

            // Pages are looked up by Integer keys 0 to size-1, so only pages registered under
            // consecutive indices from 0 are restored. A missing key yields null and is skipped.
            for (int i = 0; i < fragments.size(); i++) {
                BasePage fragment = fragments.get(Integer.valueOf(i));
                if (fragment != null) {
                    fragment.applyRestoredState(savedInstanceState);
                }
            }

        }
    }

    /**
     * Reselects the current tab and applies the theme.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (this.presenter != null) {
            this.presenter.onStartup();
        }

        // tabLayout is null until initViews has bound it.
        if (tabLayout != null) {
            // With no selection yet, the tab restored from saved state is used, 0 by default.
            if (selectedTab == -1) {
                tabLayout.selectTab(tabLayout.getTabAt(savedSelectedTab));
            } else {
                tabLayout.selectTab(tabLayout.getTabAt(selectedTab));
            }

            // This runs on every resume, so the theme is read again each time the activity returns
            // to the front.
            applyTheme();
        }
    }

    /**
     * Saves the selected tab and the state of every page.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        if (presenter != null) {
            // -1 means nothing is selected yet. It is saved as 0, so the restored value is always
            // a valid tab index.
            int value = selectedTab != -1 ? selectedTab : 0;
            outState.putInt("SelectedScreen", value);
            presenter.saveInstanceState(outState);
            HashMap<Integer, BasePage> fragments = MainTabs.fragments;

            // This uses the same 0 to size-1 key walk as onRestoreInstanceState, so each page
            // reads back the state it wrote here.
            for (int i = 0; i < fragments.size(); i++) {
                BasePage fragment = fragments.get(Integer.valueOf(i));
                if (fragment != null) {
                    fragment.writeState(outState);
                }
            }

        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        if (presenter != null) {
            presenter.onStartFlow();
        }
    }

    @Override
    protected void onStop() {
        if (this.presenter != null) {
            // The controller stops before the base class does.
            this.presenter.onStop();
        }
        super.onStop();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        TextWatcherHelper.onTextChanged(this, s, start, before, count);
    }

    /**
     * Opens the navigation drawer.
     */
    public void openDrawer() {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    /**
     * Passes the flag to the torrent tabs and updates the ad-free drawer item label.
     */
    @Override
    public void setPromoEnabled(boolean enabled) {
        // If page 0 is not registered, nothing changes, including the drawer label.
        BasePage fragment = MainTabs.fragments.get(0);
        if (fragment == null) {
            return;
        } else {
            // This is the same index 0 cast as in getHomeFragment.
            TorrentTabsFragment torrentTabs = (TorrentTabsFragment) fragment;
            torrentTabs.setPromoEnabled(enabled);

            NavigationItem navAdFreeItem = this.navAdFreeItem;
            if (navAdFreeItem != null) {
                navAdFreeItem.setLabel(enabled ? StringIds.ad_free_on : StringIds.ad_free_off);
            }

        }
    }

    /** Sets the screen title that the current tab names. */
    public void setToolbarTitle(@StringRes int titleRes) {
        setTitle(titleRes);
    }

    /** Shows or hides the back arrow of the search bar. */
    public void setBackButtonVisible(boolean visible) {
        searchIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Sets the logo of the search bar. */
    public void setToolbarIcon(int iconRes) {
        logoView.setImageResource(iconRes);
    }

    /** Shows or hides the search button. */
    public void setSearchVisible(boolean visible) {
        searchButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Sets the summary line and shows or hides it. */
    public void setSubtitle(String text, boolean visible) {
        setting_summary.setText(text);
        setting_summary.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Opens the search bar's result row, or closes it back to the input row. */
    public void setSearchExpanded(boolean expanded) {
        if (expanded) {
            enterSearchMode();
        } else {
            hideResults();
            inputGroup.setVisibility(View.VISIBLE);
        }
    }

    /** Back to the bar every tab starts from: menu and search buttons on, no summary line. */
    public void resetToolbar() {
        setHomeEnabled(true);
        setSearchVisible(true);
        setSubtitle("", false);
    }

    /** Lets the menu button open the drawer, or not. */
    public void setHomeEnabled(boolean enabled) {
        menuButton.setEnabled(enabled);
    }

    /**
     * Shows the result group and hides the input group, the placeholder and the top bar's buttons.
     */
    public void enterSearchMode() {
        // The input group stays INVISIBLE here and keeps its space; showSearchInput uses GONE
        // instead.
        inputGroup.setVisibility(View.INVISIBLE);
        resultGroup.setVisibility(View.VISIBLE);
        placeholderLayout.setVisibility(View.GONE);
        setNavButtonsVisible(true);
    }

    /**
     * Shows or hides the "more" button.
     */
    public void setMoreVisible(boolean visible) {
        moreShown = visible;
        moreButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public boolean handleIntentLinks(@Nullable Intent intent) {
        return this.presenter.launchExternalPlayer(intent);
    }

    @Override
    public void hideAdContainer() {
        adContainer.setVisibility(View.GONE);
    }

    @Override
    public void showPrimaryNotice() {
        showSnackbarRes(coordinatorLayout, StringIds.primary_notice);
    }

    @Override
    public void showSecondaryNotice() {
        showSnackbarRes(coordinatorLayout, StringIds.secondary_notice);
    }

    /**
     * Switches to the player tab and notifies it.
     */
    @Override
    public void showPlayerTab() {
        BasePage fragment = MainTabs.fragments.get(2);
        if (fragment != null) {
            tabLayout.selectTab(tabLayout.getTabAt(2));

            // Index 2 must hold a PlayerTabsFragment. The tab is switched only when that page
            // exists.
            PlayerTabsFragment playerTabs = (PlayerTabsFragment) fragment;
            playerTabs.onConfirm();
        }
    }

    @Override
    public FrameLayout getAdContainer() {
        return adContainer;
    }

    /**
     * Shows the search bar and fills it with the current page's text.
     */
    public void showSearchInput() {
        resultGroup.setVisibility(View.VISIBLE);
        inputGroup.setVisibility(View.GONE);
        setNavButtonsVisible(true);
        // With selectedTab at -1 there is no page, so the text is left as it was.
        BasePage fragment = MainTabs.fragments.get(selectedTab);

        if (fragment != null) {
            String title = fragment.getTitle();
            // This fires afterTextChanged, so the page gets onQueryChanged with its own title
            // before onDeactivated below.
            searchInput.setText(title);

            if (!TextUtils.isEmpty(title)) {
                searchInput.setSelection(title.length());
            }

            fragment.onDeactivated();
        }

        // Clearing focus first makes requestFocus a real focus change even when the field already
        // had focus, so onFocusChange runs again. The keyboard is also shown directly.
        searchInput.clearFocus();
        searchInput.requestFocus();
        AppUtils.showKeyboard(searchInput);
    }

    /**
     * Hides the result group and shows the top bar's buttons again.
     */
    public void hideResults() {
        resultGroup.setVisibility(View.GONE);
        setNavButtonsVisible(false);
    }

    /**
     * Asks the controller whether it has started; false without a controller.
     */
    public boolean isSearching() {
        return presenter != null ? presenter.isStarted() : false;
    }
}
