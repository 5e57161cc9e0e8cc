/*
 * Coordinates the main screen: lifecycle, the core-service connection, incoming torrent links, ads
 * and pro-upgrade state, reaching views and the activity through the MainScreen host. Links from
 * intents, dynamic links, content URIs and featured extras go through addTorrentFromUrl into a
 * deduplicated, synchronized queue. processPendingTorrents then takes one link per call, once the
 * service runs unpaused and the remote sheet is hidden. The expected order is onActivityReady
 * (launcher, state restore, sheet, login manager), then onStartFlow, which starts the service,
 * then onStop and onDestroy to unwind registrations. Pro status drives setPlayerVisible, which
 * either removes ads or rebuilds them through refreshPromotion.
 */
package app.main;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;

import com.brinodex.app.main.MainActivity;
import com.brinodex.app.playerservice.PlaybackState;
import com.brinodex.app.playerservice.PlayerConnection;
import com.brinodex.app.receiver.Alarm;
import com.brinodex.app.service.CoreService;
import com.brinodex.app.service.CoreServiceCallback;
import com.brinodex.app.service.CoreServiceHandle;
import com.brinodex.app.video.activity.VideoPlayerActivity;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import app.config.AdSettings;
import app.config.RemoteConfig;
import app.ads.request.InfoHash;
import app.ads.request.MediaType2;
import app.ads.request.PathUtil;
import app.ads.request.StorageLocations;
import app.analytics.EventTracker;
import app.base.AppResourceIds;
import app.base.BaseApplication;
import app.base.LayoutIds;
import app.base.NativeLibLoader;
import app.base.PurchaseManagerBase;
import app.base.ProStatus;
import app.base.ProUpgradeHandler;
import app.base.ResourceIds2;
import app.base.TorrentSelector;
import app.dialogs.MessageDialog;
import app.dialogs.RateDialog;
import app.dialogs.UpsellDialog;
import app.dialogs.WaitDialog;
import app.links.DynamicLinkData;
import app.links.DynamicLinks;
import app.media.MediaLibrary;
import app.media2.MediaEntity;
import app.picker.ConnectionListener;
import app.picker.ConnectionState;
import app.picker.RemoteLoginManager;
import app.player.PlayerExtras;
import app.player.PlayerListener;
import app.routing.IntentRouter;
import app.routing.VisibilityTracker;
import app.torrent.task.ResolveFileTask;
import app.ui.BannerConfig;
import app.ui.BannerController;
import app.ui.dialog.PromoDialog;
import app.ui.dialog.TextInputDialog;
import app.upgrade.UpgradeHolder;
import app.util2.AppInfoHolder;
import app.util2.ContentUriUtils;
import app.util2.ContextUtilsKt;
import app.util2.DialogUtilsKt;
import app.util2.FileDownloader;
import app.util2.Pref;
import app.util2.PermissionRequester;
import app.util2.Settings2;
import app.util2.ThemeColors;
import app.util2.TimestampPref;
import ui.AppUtils;

@SuppressWarnings("deprecation")
public class MainController implements PlayerListener {
    /**
     * The saved-state keys below are prefixed with the activity's simple class name, so they stay
     * distinct inside the shared Bundle.
     */
    private static final String TAG = MainActivity.class.getSimpleName();

    private static final String BOTTOM_SHEET_KEY = TAG + ".bottom_sheet";

    private static final String ADD_SHOWING_KEY = TAG + ".add_showing";

    public static final String SHOW_QUEUE_EXTRA = TAG + ".showQueue";

    /**
     * Pending torrent links in arrival order, with no duplicates; every read and write
     * synchronizes on the queue itself.
     */
    private final Queue<String> isServiceReady = new ArrayDeque<>();

    private final PermissionRequester permissionChecker = new PermissionRequester();

    /**
     * Setup session whose listener is a ControllerCallback bound to this controller; it is started
     * in startCoreService and reset in onDestroy.
     */
    private final SetupCallback openTorrentFromUri = new SetupCallback(new ControllerCallback(this));

    /**
     * Forwards to the shared service handle; the only caller in this class passes false for isAd.
     */
    private void addTorrentWithFlag(@NonNull String path, @NonNull String hash, boolean isAd) {
        CoreServiceHandle.instance.addTorrent(isAd, path, hash);
    }

    private void startAddTorrent(@NonNull final String path) {
        // The downloader reports back either a remote name, which the host opens as a file, or a
        // local path, which is added to the service.
        new FileDownloader(StorageLocations.getTorrentDir(host.getActivity())) {
            @Override
            protected void onRemoteName(@NonNull String info) {
                host.openFile(info);
            }

            @Override
            protected void onLocalPath(@Nullable String path1) {
                // With no local path nothing is added and the host shows its secondary notice; the
                // UI is refreshed in both cases.
                if (TextUtils.isEmpty(path1)) {
                    host.showSecondaryNotice();
                } else {
                    // The original link goes in as the path and the downloaded local file as the
                    // hash argument.
                    addTorrentWithFlag(path, path1, false);
                }
                refreshUi();
            }
        }.handleUrl(path);
    }


    private final CoreServiceCallback serviceCallback = new ServiceCallback(this);

    final MainScreen host;

    /**
     * Static, so the start time outlives this controller instance; set in onStartup and read by
     * accumulateUsageTime.
     */
    private static long startTimeMillis = 0;

    /**
     * Remote bottom sheet; null until initAdController runs and again after onDestroy. While it is
     * visible it blocks processPendingTorrents, and its pending text counts as an already-queued
     * link.
     */
    private RemoteSheet pauseAdsAction;

    /**
     * Connection listener that ServiceCallback adds to the service binder and onStop removes;
     * state changes refresh the UI and messages are reported as service errors.
     */
    final ConnectionListener taskListener = new ConnectionListener() {
        @Override
        public void onStateChanged(@NonNull ConnectionState state, @Nullable final String message) {
            // The state and message are ignored; any change just triggers a refresh.
            host.getActivity().runOnUiThread(this::refreshUi);
        }

        private void refreshUi() {
            MainController.this.refreshUi();
        }

        @Override
        public void onMessage(@NonNull String message) {
            CoreServiceHandle.notifyError(message);
        }
    };

    /**
     * Condition handed to the shutdown wait dialog shown by onStartFlow.
     */
    private final WaitDialog.Condition dialogListener = new BooleanCallback(this);

    /**
     * Remote login manager created in onActivityReady; ServiceCallback adds it as a binder
     * monitor, and onStop and onDestroy stop its pairing.
     */
    RemoteLoginManager dispatchExternalResult;

    public MainController(MainScreen host) {
        this.host = host;
        // Only the first controller registers its activity; a later one leaves an existing
        // reference in place until onDestroy clears it.
        if (BaseApplication.getInstance().mainActivity == null) {
            BaseApplication.getInstance().mainActivity = host.getActivity();
        }
    }

    final void refreshUi() {
        // Callable from any thread: runOnUiThread runs the refresh at once on the UI thread and
        // posts it otherwise.
        host.getActivity().runOnUiThread(new ExternalPlayerRunnable(this));
    }

    /**
     * Called from onServiceEvent, and only while the activity is not finishing.
     */
    private void showInterstitialAd() {
        BaseApplication.getInstance().onMainActivityReady(host.getActivity());
    }


    private boolean maybeShowCongratsDialog() {
        // Shows the dialog at most once. It needs an available upgrade, a started activity and an
        // unset shown flag, and the flag is written before the dialog opens. The return value lets
        // handleUpgradeResult report the event only when the dialog actually appeared.
        if (!ProStatus.upgradeAvailable || !isStarted() || (Boolean) Settings2.proUpgradedAlertShown.read(host.getActivity())) {
            return false;
        }
        Settings2.proUpgradedAlertShown.write(host.getActivity(), true);
        View v = ContextUtilsKt.inflate3(host.getActivity(), LayoutIds.congratsDialog);
        TextView subtitle = v.findViewById(ResourceIds2.congratsSubtitle);
        // The congratulations message is formatted with a second string resource as its argument.
        CharSequence s1 = host.getActivity().getString(AppResourceIds.congratsMessage, host.getActivity().getString(AppResourceIds.congratsMessageArg));
        subtitle.setText(s1);
        DialogUtilsKt.showViewDialog(host.getActivity(), v, true);
        return true;
    }

    private void refreshPlaybackState() {
        boolean trySilence;
        // The silence setting defaults to true: on the first run it is written as true, so later
        // reads find a stored value.
        if (Settings2.trySilenceAds.isSet(host.getActivity())) {
            trySilence = (Boolean) Settings2.trySilenceAds.read(host.getActivity());
        } else {
            Settings2.trySilenceAds.write(host.getActivity(), true);
            trySilence = true;
        }
        loadAdsWithListener();
        final BannerController adManager = getAdController();
        if (adManager != null) {
            adManager.setup(host.getActivity(), trySilence);
            // Only a resumed activity resumes and binds the ads; otherwise only setup runs.
            if (isResumed()) {
                adManager.resume();
                adManager.bind(host.getActivity(), trySilence);
            }
        }
    }

    @MainThread
    private static FragmentBridge getHomeFragment() {
        // The shared selector instance is cast to FragmentBridge; a null instance passes through,
        // and another type would throw ClassCastException.
        return (FragmentBridge) TorrentSelector.getInstance();
    }

    /**
     * Current purchase manager. updateAdBanner creates it; releaseAdLoader clears it, and so does
     * onPurchaseManagerReleased when it reports itself released.
     */
    @Nullable
    private PurchaseManagerBase pendingAdRequest;

    /**
     * The field is cleared before release and dispose, so a release callback arriving during
     * dispose no longer matches it. The static upgrade handler is cleared even when no request
     * exists.
     */
    private void releaseAdLoader() {
        if (pendingAdRequest != null) {
            PurchaseManagerBase pendingAd = pendingAdRequest;
            pendingAdRequest = null;
            final ProUpgradeHandler upgradeHandler = UpgradeHolder.handler;
            if (upgradeHandler != null) {
                upgradeHandler.release(host.getActivity(), pendingAd);
            }
            pendingAd.dispose();
        }
        UpgradeHolder.handler = null;
    }

    private void attachPlayerFragment() {
        MainTabs.attachContent(this, host.getAdContainer());
    }

    @Deprecated
    private void updateScreenWidth() {
        // Caches the display width in pixels in a static field, using the deprecated
        // Display.getMetrics API.
        DisplayMetrics metrics = new DisplayMetrics();
        host.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        ThemeColors.cachedWidth = metrics.widthPixels;
    }

    private void handleActivityResult(ActivityResult result) {
        handleExternalPlayerResult(result.getResultCode(), result.getData());
    }

    @MainThread
    final void onServiceEvent(MediaType2 event) {
        if (!host.getActivity().isFinishing()) {
            showInterstitialAd();
        }
    }

    private void handleMagnetLink(String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }
        // Drops everything up to and including the first "magnet=", and text without the marker is
        // used whole. Example: "x?magnet=abc" becomes "abc".
        int start = data.indexOf("magnet=");
        if (start > -1) {
            int end = start + "magnet=".length();
            data = data.substring(end);
        }
        addTorrentFromUrl(data);
    }

    @MainThread
    final void onInitialized() {
        // Runs once per controller; every call after the first returns at once.
        if (initialized) {
            return;
        }
        initialized = true;
        // Pro users get the player shown and ads removed; others get the ads rebuilt.
        setPlayerVisible(ProStatus.isPro());
        updateAdBanner();
    }

    /**
     * Acts only on result code RESULT_PLAYBACK_FAILED with the external-player fallback setting on. A returned URI
     * takes priority. Otherwise a file is used only if it is present, non-empty and not marked
     * skipped, and its index defaults to -1, which means nothing is played. The event is reported
     * only when something was handled.
     */
    @Deprecated
    private void handleExternalPlayerResult(int resultCode, Intent data) {
        boolean handled = false;
        if (resultCode == VideoPlayerActivity.RESULT_PLAYBACK_FAILED && (Boolean) Settings2.fallbackToExternalVideoPlayer.read(host.getActivity())) {
            if (data != null) {
                // A URI extra is handed straight to the shared player controls.
                Uri uri = data.getParcelableExtra(PlayerExtras.EXTRA_URI);
                if (uri != null) {
                    handled = true;
                    MediaLibrary.getInstance().getPlayerControls().openUri(uri);
                } else {
                    InfoHash file;
                    if (data.getBooleanExtra(PlayerExtras.EXTRA_SKIP_FILE, false)) {
                        file = null;
                    } else {
                        file = data.getParcelableExtra(PlayerExtras.EXTRA_FILE);
                    }
                    int index;
                    if (file != null && !file.isEmpty()) {
                        index = data.getIntExtra(PlayerExtras.EXTRA_FILE_INDEX, -1);
                    } else {
                        index = -1;
                    }
                    // Example: a present file with index extra 2 resolves entry 2 in a background
                    // task; a missing index extra yields -1 and nothing runs.
                    if (index >= 0) {
                        handled = true;
                        new ResolveFileTask(host.getActivity(), file, index).execute();
                    }
                }
            }
            if (handled) {
                EventTracker.reportEvent(host.getActivity(), "play", "video_external_player_on_error");
            }
        }
    }

    void onExternalPlayerResult(ActivityResult result) {
        handleActivityResult(result);
    }

    /**
     * True when the activity's lifecycle state is at or beyond the given state, so a RESUMED
     * activity also counts as STARTED.
     */
    private boolean isLifecycleAtLeast(Lifecycle.State state) {
        return host.getActivity()
                .getLifecycle()
                .getCurrentState().isAtLeast(state);
    }

    private void startPlayerService() {
        // Starts the shared player state with the application context, then registers the media
        // library before giving it the activity for player controls.
        BaseApplication.playerState.start(BaseApplication.getInstance());
        MediaLibrary.getInstance().register();
        MediaLibrary.getInstance().initPlayerControls(host.getActivity());
    }

    /**
     * Null until registerActivityLauncher runs; while it is null, launchExternalPlayer reports
     * failure.
     */
    private ActivityResultLauncher<Intent> externalPlayerLauncher;

    private void processDynamicLinks() {
        // On success the link data is passed to handleDynamicLink; both listeners are tied to the
        // activity.
        DynamicLinks.getInstance()
                .getDynamicLink(host.getActivity().getIntent())
                .addOnSuccessListener(host.getActivity(), this::handleDynamicLink)
                .addOnFailureListener(host.getActivity(), new FailureForwarder(this));
    }

    private void updateAdBanner() {
        // With an upgrade available, the handler and purchase manager are created only if missing,
        // and the manager is initialized on every call; without one, both are released.
        if (ProStatus.upgradeAvailable) {
            BaseApplication app = BaseApplication.getInstance();

            if (UpgradeHolder.handler == null) {
                UpgradeHolder.handler = app.createUpgradeHandler(host.getActivity());
            }

            if (pendingAdRequest == null) {
                pendingAdRequest = app.createPurchaseManager(host.getActivity());
            }

            pendingAdRequest.initialize(host.getActivity());
        } else {
            releaseAdLoader();
        }
    }

    private boolean isResumed() {
        return isLifecycleAtLeast(Lifecycle.State.RESUMED);
    }


    public boolean isStarted() {
        return isLifecycleAtLeast(Lifecycle.State.STARTED);
    }

    void openTorrentAndRefresh(String url) {
        ThemeColors.clearClipboard(host.getActivity());
        addTorrentFromUrl(url);
    }


    void handleUpgradeResult(boolean wasUpgradeSuccessful) {
        // The congrats event is reported only when the dialog actually showed; player visibility
        // follows the result only while the activity is started.
        if (wasUpgradeSuccessful && maybeShowCongratsDialog()) {
            EventTracker.reportEvent(host.getActivity(), "upgrade", "congrats_dialog");
        }
        if (isStarted()) {
            setPlayerVisible(wasUpgradeSuccessful);
        }
    }

    /**
     * Without an ad controller the action runs immediately; otherwise the controller is given the
     * action and the video flag.
     */
    private void runWhenAdReady(Runnable runnable, boolean isVideo) {
        BannerController adController = getAdController();
        if (adController == null) {
            runnable.run();
        } else {
            adController.postAction(runnable, isVideo);
        }
    }

    private void handleDynamicLink(DynamicLinkData pendingDynamicLinkData) {
        Uri deepLink = null;
        // Null link data, or data without a link, does nothing; a link is handled like an intent's
        // data string.
        if (pendingDynamicLinkData != null) {
            deepLink = pendingDynamicLinkData.getLink();
        }
        if (deepLink != null) {
            handleMagnetLink(deepLink.toString());
            EventTracker.reportEvent(host.getActivity(), "light_deeplink", "addTorrent");
        }
    }

    /**
     * Logs the failure text through the activity; no link is added.
     */
    void onDynamicLinkFailure(Exception e) {
        host.getActivity().logError("getDynamicLink:onFailure: " + e.getLocalizedMessage());
    }

    /**
     * Returns true while the service is still quitting, leaving it alone; otherwise it starts the
     * service and returns false.
     */
    boolean ensureServiceRunning() {
        if (CoreService.isQuitting()) {
            return true;
        } else {
            startCoreService();
            return false;
        }
    }

    void pauseAdSession() {
        BannerController bannerController = getAdController();
        if (bannerController != null) {
            bannerController.pause();
        }
    }

    @MainThread
    void processPendingTorrents() {
        final CoreServiceHandle instance = CoreServiceHandle.instance;
        // Does nothing unless the service runs unpaused and the remote sheet is not showing;
        // queued links stay for a later call.
        if (!instance.isRunning() || instance.isPaused() || (pauseAdsAction != null && pauseAdsAction.isVisible())) {
            return;
        }
        String link;
        // Takes at most one link per call; any others stay queued.
        synchronized (isServiceReady) {
            link = isServiceReady.poll();
        }

        if (link != null) {
            // Remote sessions show the link in the sheet; local sessions download and add it.
            if (instance.isRemote()) {
                if (pauseAdsAction != null) {
                    pauseAdsAction.showWith(link);
                }
            } else {
                startAddTorrent(link);
            }
        }
    }

    /**
     * Stops when the host refuses this upsell key; otherwise it stores 1 as the exit upsell count.
     */
    void recordAutoShutdownUpsell() {
        if (!host.canOpen("auto_shutdown_exit_upsell")) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getInstance());
        Settings2.exitUpsellCount.write(BaseApplication.getInstance(), 1);
    }

    /**
     * Resumes the banner controller if one exists, the counterpart of pauseAdSession.
     */
    void stopAdSession() {
        BannerController bannerController = getAdController();
        if (bannerController != null) {
            bannerController.resume();
        }
    }


    private void requestLocationPermission() {
        ContextCompat.checkSelfPermission(host.getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private void startCoreService() {
        // A pending launch intent is handled once and then cleared, so a later start does not add
        // its links again.
        final Intent intent = host.getActivity().getIntent();
        if (intent != null) {
            handleIntent(intent);
            host.getActivity().setIntent(null);
        }
        CoreServiceHandle instance = CoreServiceHandle.instance;
        // The callback is registered before the service starts, and the service is connected only
        // if it is not already running.
        instance.addCallback(serviceCallback);
        BaseApplication application = BaseApplication.getInstance();
        instance.startService();
        if (!instance.isRunning()) {
            instance.connect(application);
        }
        RemoteConfig presenter = application.createPresenter(host.getActivity());
        EventTracker.startEvent("ad_banner_show_duration");
        openTorrentFromUri.start(host.getActivity(), presenter);
    }


    private void initPlaybackAndService() {
        // Installs a new visibility listener created by the application and marks it hidden before
        // the service starts.
        VisibilityTracker.setListener(BaseApplication.getInstance().createMainController(host.getActivity()));
        VisibilityTracker.notifyHidden();
        startCoreService();
    }


    private void addTorrentFromUrl(String urlToAdd) {
        if (TextUtils.isEmpty(urlToAdd)) {
            return;
        }
        String targetUrl = urlToAdd;
        // content URIs are first copied to a cache file; a null result reports the original text
        // through the host and stops.
        if (targetUrl.startsWith(ContentResolver.SCHEME_CONTENT)) {
            targetUrl = ContentUriUtils.cacheFileFromContentUri(host.getActivity(), Uri.parse(targetUrl));
        }
        if (targetUrl == null) {
            host.showNamedMessage(urlToAdd);
            return;
        }
        boolean shouldUpdate = false;
        synchronized (isServiceReady) {
            // Skips a link that is already waiting in the sheet or already queued. Example: adding
            // the same magnet twice queues it once and refreshes once.
            if ((pauseAdsAction == null || !targetUrl.equals(pauseAdsAction.getPendingText())) && !isServiceReady.contains(targetUrl)) {
                isServiceReady.add(targetUrl);
                shouldUpdate = true;
            }
        }
        // Refreshes outside the lock, and only when something was queued.
        if (shouldUpdate) {
            refreshUi();
        }
    }


    public void onStartup() {
        // Marks the session start for accumulateUsageTime.
        startTimeMillis = System.currentTimeMillis();
        // Non-pro users get the extra permission flag; the location check runs only when the
        // requester returns false.
        if (!permissionChecker.requestPermissions(host.getActivity(), !ProStatus.isPro())) {
            requestLocationPermission();
        }
        host.getActivity().runOnUi(new StopAdsRunnable(this));
    }

    public void searchTorrents(@NonNull String query) {
        // Counts every attempt, including empty or offline ones, before any validation.
        Settings2.totalSearchesStarted.persist(host.getActivity());
        EventTracker.reportEvent(host.getActivity(), "search", "showDialog");
        query = query.trim();
        if (query.isEmpty()) {
            host.selectTab(AppResourceIds.searchQueryEmpty);
            return;
        } else if (!CoreServiceHandle.instance.isConnected()) {
            host.selectTab(AppResourceIds.searchNotConnected);
            return;
        }
        // Example: "big buck" with configured suffix X becomes "big + buck + X", then encodes to
        // "big%20+%20buck%20+%20X", because '+' is allowed through and spaces are escaped.
        query = query.replace(" ", " + ") + " + " + AdSettings.getSearchQuery();
        query = Uri.encode(query, "+");

        String searchPath = AdSettings.getSearchEngine() + query;

        EventTracker.reportEvent(host.getActivity(), "search", "submit");
        // A false return from browse records a failed event after the submit event.
        if (!ContextUtilsKt.browse(host.getActivity(), searchPath)) {
            EventTracker.reportEvent(host.getActivity(), "search", "failed");
        }
    }

    public void restoreState(Bundle savedState) {
        // A non-null bundle means the activity is being re-created from saved state.
        final boolean restored = savedState != null;

        FragmentBridge f = getHomeFragment();

        if (f == null) {
            f = new FragmentBridge();
        }
        // The bridge is detached here and attached again in onDestroy.
        f.detach();

        if (restored) {
            f.restoreState2(savedState);
        }

        // A re-created activity drops its stored intent so old links are not added again. A fresh
        // start refreshes pro status and, while a player connection exists, reopens the player
        // activity.
        if (restored) {
            host.getActivity().setIntent(null);
        } else {
            ProStatus.refresh(BaseApplication.getInstance());
            if (PlayerConnection.isConnected()) {
                final Intent i = VideoPlayerActivity.createIntent(host.getActivity());
                launchExternalPlayer(i);
            }
        }
    }


    /**
     * Set by ServiceCallback.resumeAdIfReady before initialization; consumed by
     * setPlayerVisible(false), which then destroys the banner controller.
     */
    boolean pendingRefresh;

    /**
     * Set once by onInitialized and read by ServiceCallback to decide between destroying ads now
     * or later.
     */
    boolean initialized;

    /**
     * Initializes the application's ad manager with an empty anonymous BannerConfig.
     */
    public void loadAdsWithListener() {
        BaseApplication.getInstance().initManager(host.getActivity(), new BannerConfig() {
        });
    }

    /**
     * Kept so saveInstanceState can record whether the dialog is showing.
     */
    @Nullable
    private TextInputDialog urlDialog;

    public void showUrlDialog() {
        String text = ThemeColors.getClipboardText(host.getActivity());
        if (text == null || !PathUtil.isValidUrl(text)) {
            text = "http://";
        }
        urlDialog = new TextInputDialog(host.getActivity(), new OpenUriCallback(this), text);
        urlDialog.show();
    }

    public void onDestroy() {
        // While the main activity is marked launched, teardown is skipped entirely and shared
        // state is left in place.
        if (BaseApplication.getInstance().mainLaunched) {
            return;
        }
        BaseApplication.getInstance().mainActivity = null;
        MainTabs.fragments.clear();
        openTorrentFromUri.resetSession(host.getActivity().isFinishing());
        if (pauseAdsAction != null) {
            pauseAdsAction.unbind();
            pauseAdsAction = null;
        }
        if (dispatchExternalResult != null) {
            dispatchExternalResult.stopPairing();
            dispatchExternalResult = null;
        }
        // Unregisters from player state, matching the addListener call in onActivityReady.
        BaseApplication.playerState.removeListener(this);
        FragmentBridge f = getHomeFragment();
        if (f != null) {
            f.attach();
        }

        MediaLibrary.getInstance().release();
        AppUtils.handlers.clear();
    }


    /**
     * Whether the last reported queue was empty; it is only updated in onUpdate.
     */
    private boolean queueEmpty;

    @Nullable
    private RateDialog rateDialog;

    public void onStartFlow() {
        // Records the first-launch time only once.
        TimestampPref bornOn = Settings2.bornOn;
        if (!bornOn.isSet(host.getActivity())) {
            bornOn.saveCurrentTime(host.getActivity());
        }
        // Unlicensed installs get the rate dialog unless the device id contains "DEV".
        if (!BaseApplication.getInstance().isLicensed() && !AppInfoHolder.getDeviceId().contains("DEV")) {
            // One dialog, shown again on each start (a no-op while it shows), so starts add no copies.
            if (rateDialog == null) rateDialog = new RateDialog(host.getActivity(), BaseApplication.getInstance().getIconRes());
            rateDialog.show();
        }
        // While a previous service shutdown is still running, a wait dialog holds the start;
        // otherwise playback and the service start now.
        if (CoreService.isQuitting()) {
            host.getActivity().showWaitDialog(AppResourceIds.waitForShutdown, dialogListener);
        } else {
            initPlaybackAndService();
        }
    }

    public boolean launchExternalPlayer(@Nullable Intent intent) {
        boolean launched = false;
        // Any launch exception is caught and handled like a missing intent or launcher: a notice
        // is shown instead.
        if (intent != null && externalPlayerLauncher != null) {
            try {
                externalPlayerLauncher.launch(intent);
                launched = true;
            } catch (Exception e) {
                launched = false;
            }
        }
        // A successful launch pauses the banner controller.
        if (launched) {
            BannerController adController = BaseApplication.getInstance().getManager();
            if (adController != null) {
                adController.pause();
            }
        } else {
            host.showPrimaryNotice();
        }
        return launched;
    }

    @Nullable
    public BannerController getAdController() {
        return BaseApplication.getInstance().getManager();
    }

    public void onStop() {
        // Unwinds what onStartFlow and ServiceCallback.onStateChanged registered, then
        // disconnects. The purchase manager is released only when the activity is finishing.
        VisibilityTracker.clearListener();
        CoreServiceHandle instance = CoreServiceHandle.instance;
        instance.removeCallback(serviceCallback);
        instance.removeListener(taskListener);
        if (dispatchExternalResult != null) {
            dispatchExternalResult.stopPairing();
            instance.removeListener(dispatchExternalResult);
        }
        instance.disconnect();
        host.getActivity().releaseBindings();
        if (host.getActivity().isFinishing()) {
            releaseAdLoader();
        }
    }


    public void handleIntent(@NonNull Intent intent) {
        Bundle data = intent.getExtras();
        if (data != null) {
            // A queue-display extra skips everything else, including the data link.
            if (data.getBoolean(SHOW_QUEUE_EXTRA)) {
                host.showPlayerTab();
                return;
            }
            // Featured torrents found in the extras are queued like any other link.
            IntentRouter.routeBundle(data, new IntentRouter.RouteListener() {
                @Override
                public void onSectionSelected(IntentRouter.Section section) {
                    IntentRouter.Section s2 = IntentRouter.Section.SEARCH;
                }

                @Override
                public void onFeaturedTorrent(@NonNull String url) {
                    addTorrentFromUrl(url);
                }
            });
        }
        int intentFlags = intent.getFlags();
        // Intents replayed from recents are ignored, so their link is not added again.
        if ((intentFlags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            return;
        }
        handleMagnetLink(intent.getDataString());
    }

    public void onPurchaseManagerReady(@NonNull PurchaseManagerBase pendingAd) {
        // Ignores callbacks for any manager other than the current request, for example one
        // already released.
        if (pendingAd.equals(pendingAdRequest)) {
            ProUpgradeHandler pl = UpgradeHolder.handler;
            if (pl != null) {
                pl.init(host.getActivity(), pendingAd);
            }
        }
    }

    public void onPurchaseManagerReleased(@NonNull PurchaseManagerBase pendingAd) {
        // Clears the field only when the released manager is the current one.
        if (pendingAd.equals(pendingAdRequest)) {
            pendingAdRequest = null;
        }
    }

    public void onProStateChanged(@NonNull ProStatus.ProState state, @Nullable String provider, boolean isRestore) {
        // applyState decides whether anything changed; when nothing did, no event is reported and
        // the UI is left alone.
        final boolean shouldChange = ProStatus.applyState(host.getActivity(), state, isRestore);
        if (shouldChange) {
            final boolean isPro = ProStatus.ProState.PRO_PAID.equals(state);
            if (provider != null) {
                if (isPro) {
                    EventTracker.reportEventDetail(host.getActivity(), "upgrade", "completed", provider);
                    // A paid upgrade through the auto-shutdown exit upsell also turns auto
                    // shutdown on.
                    if (provider.equalsIgnoreCase("auto_shutdown_exit_upsell")) {
                        Settings2.autoShutdownEnabled.write(host.getActivity(), true);
                    }
                } else {
                    EventTracker.reportEventDetail(host.getActivity(), "upgrade", "failed", provider);
                }
            }
            // UI changes for the result run on the UI thread through UpgradeResultRunnable.
            host.getActivity().runOnUiThread(new UpgradeResultRunnable(this, isPro));
        }
    }

    public void showHelpDialog() {
        new PromoDialog(host.getActivity()).show();
    }

    public void onActivityReady(Bundle savedInstanceState) {
        // The launcher must be registered before restoreState, which may launch the player
        // activity, and the remote sheet must exist before the login manager and service callbacks
        // start using this controller.
        registerActivityLauncher();
        restoreState(savedInstanceState);
        initAdController();
        final MainActivity activity = host.getActivity();
        final CoreServiceHandle instance = CoreServiceHandle.instance;
        final ServiceQueryInvoker serviceQueryInvoker = new ServiceQueryInvoker(instance);
        dispatchExternalResult = new RemoteLoginManager(activity, serviceQueryInvoker);
        BaseApplication.playerState.addListener(this);
        processDynamicLinks();
        startPlayerService();
        updateScreenWidth();
    }

    public void refreshPromotion() {
        // Pro users skip ad setup entirely.
        if (ProStatus.isPro()) {
            return;
        }
        refreshPlaybackState();
        attachPlayerFragment();
    }

    @Override
    @MainThread
    public void onUpdate(@NonNull PlaybackState state, @Nullable MediaEntity[] queue) {
        if (queue != null) {
            boolean isEmpty = queue.length == 0;
            if (queueEmpty != isEmpty) {
                queueEmpty = isEmpty;
            }
        }
    }

    public void initAdController() {
        // Closing the sheet refreshes the UI; a local add uses the same download path as queued
        // links.
        pauseAdsAction = new RemoteSheet(new RemoteListener() {
            @Override
            public void onClosed() {
                refreshUi();
            }

            @Override
            public void onAddLocal(@NonNull String path) {
                startAddTorrent(path);
            }
        });
        pauseAdsAction.bindViews();
    }


    public boolean verifyIntegrity() {
        // Any result other than OK finishes the activity and exits the process, and only FAILING
        // schedules an alarm first; true signals that exit.
        NativeLibLoader.LoadResult result = NativeLibLoader.loadCoreLibrary(host.getActivity());
        if (!result.equals(NativeLibLoader.LoadResult.OK)) {
            if (result.equals(NativeLibLoader.LoadResult.FAILING)) {
                Alarm.scheduleAlarm(host.getActivity());
            }
            host.getActivity().finish();
            System.exit(0);
            return true;
        }
        return false;
    }

    public void runAfterAd(@NonNull Runnable runnable, boolean isVideo) {
        // Picks the video or navigation interstitial setting; when it is off, the action runs
        // synchronously on the calling thread.
        boolean showAd = isVideo ? AdSettings.isInterstitialOnVideo() : AdSettings.isInterstitialOnNavigation();
        if (showAd) {
            host.getActivity().runOnUi(() -> runWhenAdReady(runnable, isVideo));
        } else {
            runnable.run();
        }
    }

    public void setPlayerVisible(boolean visible) {
        // A visible player means ads are removed. Otherwise the ad container is shown, any destroy
        // deferred through pendingRefresh is carried out, and the ads are rebuilt.
        if (visible) {
            BaseApplication.getInstance().releaseManager();
            maybeShowCongratsDialog();
            host.hideAdContainer();
        } else {
            host.getAdContainer().setVisibility(View.VISIBLE);
            final BannerController adController = getAdController();
            if (adController != null) {
                if (pendingRefresh) {
                    pendingRefresh = false;
                    adController.destroy();
                }
            }
            refreshPromotion();
        }
        // The promo flag follows visibility in both branches.
        host.setPromoEnabled(visible);
    }

    public void handlePermissionResult(int requestCode, int[] grantResults) {
        // Request 1 runs the location check; request 2 warns only when the first result is denied;
        // other codes and empty results are ignored.
        if (requestCode == 1) {
            requestLocationPermission();
        } else if (requestCode == 2) {
            if (grantResults.length > 0
                    && (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                Toast.makeText(host.getActivity(), "You do not have audio " +
                                "permission to use the functions of the music player!",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Needs a non-null bundle; the sheet is reopened only if it was created before this call.
     */
    public void restoreDialogState(Bundle savedState) {
        if (pauseAdsAction != null) {
            final String bottomSheetPendingAction = savedState.getString(BOTTOM_SHEET_KEY);
            if (bottomSheetPendingAction != null) {
                pauseAdsAction.showWith(bottomSheetPendingAction);
            }
        }
        final boolean addDialogInProgress = savedState.getBoolean(ADD_SHOWING_KEY);
        if (addDialogInProgress) {
            showUrlDialog();
        }
    }

    public void saveInstanceState(Bundle outState) {
        final FragmentBridge baseTabFragment = getHomeFragment();
        if (baseTabFragment != null) {
            baseTabFragment.saveState2(outState);
        }
        if (pauseAdsAction != null) {
            // Only non-null pending text is saved, so restoreDialogState reopens the sheet with
            // the same link.
            String bottomSheetPendingAction = pauseAdsAction.getPendingText();
            if (bottomSheetPendingAction != null) {
                outState.putString(BOTTOM_SHEET_KEY, bottomSheetPendingAction);
            }
        }
        // Only the fact that the dialog was open is saved, not its text, so restore reopens it
        // with clipboard or default text.
        if (urlDialog != null && urlDialog.isShowing()) {
            outState.putBoolean(ADD_SHOWING_KEY, true);
        }
    }

    public void resumeSession() {
        if (dispatchExternalResult != null) {
            dispatchExternalResult.connectOrChoose(true);
        }
    }

    public void accumulateUsageTime() {
        Pref p = Settings2.totalForegroundTime;
        // Adds whole seconds since onStartup to the stored total. Example: 90,500 ms elapsed adds
        // 90 seconds and drops the remainder.
        long elapsed = (Long) p.read(host.getActivity()) + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - startTimeMillis);
        p.write(host.getActivity(), elapsed);
        host.getActivity().runOnUi(new PauseAdsRunnable(this));
    }

    public void showUpsellDialog() {
        Activity context = host.getActivity();
        // Returns quietly when the activity is missing, finishing or destroyed.
        if (context == null || context.isFinishing() || context.isDestroyed()) {
            return;
        }
        Settings2.exitUpsellCount.persist(context);
        // Active torrents always produce the still-active message instead of any upsell.
        if (TorrentSelector.getInstance() == null || !TorrentSelector.getInstance().hasActiveTorrents()) {
            if (ProStatus.isUnpaidFree()) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getInstance());
                int count = Settings2.exitUpsellCount.readValue(prefs);
                // Example: a stored count of 10 shows the upsell, while 11 falls through to the
                // plain exit message.
                if (count % 5 == 0) {
                    UpsellDialog upsell = new UpsellDialog(context, new ClosedCallback(this));
                    upsell.show();
                    return;
                }
            }
            new MessageDialog(host.getActivity(), host.getActivity().getString(AppResourceIds.exitMessage)).show();
        } else {
            new MessageDialog(context, host.getActivity().getString(AppResourceIds.torrentsStillActive)).show();
        }
    }

    public void registerActivityLauncher() {
        // The activity result API needs registration before the activity reaches STARTED, so this
        // must run early, as onActivityReady does.
        externalPlayerLauncher = host.getActivity().registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultForwarder(this));
    }
}
