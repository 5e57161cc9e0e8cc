/*
 * Declares one static preference object for each key, typed by its stored value: boolean, int,
 * long, string or timestamp. Some constructors are given a second argument, which serves as the
 * value a read returns before anything is stored. Upper-case names assigned from another field are
 * references, so a read or write through either name touches the same key. BatterySaverPref is the
 * only composite type: an int level paired with a boolean stored under a key derived from the
 * level's key.
 */
package app.util2;

/**
 * Every setting the app keeps in the default shared preferences, each key once. Where callers
 * reach one setting under two names (WIFI_ONLY and restrictToWifi, PORT and tcpPort, ...), both
 * names are the same object.
 */
public final class Settings2 {
    /**
     * The constructor is private and nothing in the class calls it, so the class serves only as a
     * holder of static fields.
     */
    private Settings2() {
    }

    // Network, limits and engine
    public static final BooleanPref restrictToWifi = new BooleanPref("wifi_only");
    /**
     * This is an assignment of the reference, not a second preference, so renaming the key of
     * restrictToWifi renames it here too.
     */
    public static final BooleanPref WIFI_ONLY = restrictToWifi;
    public static final IntPreference tcpPort = new IntPreference("tcp_port");
    public static final IntPreference PORT = tcpPort;
    public static final IntPreference downloadLimit = new IntPreference("download_limit");
    public static final IntPreference uploadLimit = new IntPreference("upload_limit");
    /**
     * It is given 5 as its default, in the same way BatterySaverPref passes its level on to
     * IntPreference.
     */
    public static final IntPreference autoManageLimit = new IntPreference("auto_manage_limit", 5);
    public static final BooleanPref autoShutdownEnabled = new BooleanPref("auto_shutdown");
    public static final BooleanPref AUTO_SHUTDOWN = autoShutdownEnabled;
    /**
     * The level defaults to 15. The constructor also creates the switch, stored under
     * "battery_saver_level_enabled".
     */
    public static final BatterySaverPref powerManagerBatteryLevel = new BatterySaverPref("battery_saver_level", 15);
    public static final BatterySaverPref BATTERY_SAVER = powerManagerBatteryLevel;
    public static final BooleanPref BATTERY_SAVER_DISMISS_TILL_NEXT_HIGH_POWER = new BooleanPref("battery_saver_dismissed");
    public static final IntPreference powerManagerProNoticeFirstTime = new IntPreference("battery_saver_pro_notice");
    public static final BooleanPref powerManagerProEnableAfterUpgrade = new BooleanPref("battery_saver_enable_after_upgrade");
    public static final BooleanPref autoStartOnBoot = new BooleanPref("start_on_boot");
    public static final BooleanPref trySilenceAds = new BooleanPref("try_silence_ads");
    public static final BooleanPref droppedPadFilesFromDb = new BooleanPref("dropped_pad_files");
    public static final BooleanPref importedMediaOnce = new BooleanPref("imported_media_once");

    // Download folder
    public static final StringPref downloadDirectory = new StringPref("download_directory");
    public static final StringPref downloadFolderPath = new StringPref("download_folder_path");
    public static final StringPref downloadFolderRemovableVolume = new StringPref("download_folder_volume");
    public static final StringPref downloadFolderRoot = new StringPref("download_folder_root");
    public static final StringPref saveFilesDefaultUri = new StringPref("save_files_tree_uri");
    public static final BooleanPref appStorageWarningDismissed = new BooleanPref("app_storage_warning_dismissed");

    // Theme: exactly one of the three is true once the user picks; the system setting by default
    public static final BooleanPref systemThemeEnabled = new BooleanPref("theme_system", true);
    /**
     * The three theme flags are separate keys and nothing here ties them together. Code that
     * writes one must clear the other two to keep exactly one true.
     */
    public static final BooleanPref darkThemeEnabled = new BooleanPref("theme_dark");
    public static final BooleanPref lightThemeEnabled = new BooleanPref("theme_light");

    // Players and media
    public static final BooleanPref playVideoInBackground = new BooleanPref("play_video_in_background");
    public static final BooleanPref resumeAudioQueueAfterVideo = new BooleanPref("resume_audio_after_video");
    public static final BooleanPref externalPlayerEnabled = new BooleanPref("external_player_fallback");
    /**
     * This is the same object as externalPlayerEnabled, so both names read and write
     * "external_player_fallback".
     */
    public static final BooleanPref fallbackToExternalVideoPlayer = externalPlayerEnabled;
    /**
     * A read returns -1 when no track id has been stored.
     */
    public static final LongPreference currentTrackId = new LongPreference("current_track_id", -1L);
    public static final StringPref audioSeeList = new StringPref("audio_seen");
    public static final StringPref videoSeeList = new StringPref("video_seen");
    public static final BooleanPref importMediaDialogSync = new BooleanPref("import_media_dialog_sync");

    // Torrent lists
    public static final StringPref saveCompleteSeekingTorrents = new StringPref("selected_torrents");
    public static final StringPref saveDownloadSpeedSlow = new StringPref("slow_download_notices");

    // Screen
    public static final IntPreference bottomNavigationIndex = new IntPreference("selected_tab");
    /**
     * This is the same object as bottomNavigationIndex and shares the "selected_tab" key.
     */
    public static final IntPreference SELECTED_TAB = bottomNavigationIndex;
    public static final BooleanPref hasNavigationBar = new BooleanPref("has_navigation_bar");
    public static final IntPreference bottomNavigationHeight = new IntPreference("navigation_bar_height");

    // Upgrade, ads and feedback
    public static final BooleanPref proUpgradedAlertShown = new BooleanPref("pro_upgraded_alert_shown");
    public static final IntPreference exitUpsellCount = new IntPreference("exit_upsell_count");
    public static final TimestampPref LAST_FEEDBACK_DISMISS = new TimestampPref("last_feedback_dismiss");
    public static final IntPreference adInterstitialShownCount = new IntPreference("ad_interstitial_shown_count");
    public static final TimestampPref lastInterstitial = new TimestampPref("last_interstitial");
    public static final TimestampPref lastStartupInterstitial = new TimestampPref("last_startup_interstitial");
    public static final IntPreference adTorrentInterstitialCount = new IntPreference("ad_torrent_interstitial_count");
    public static final StringPref latitude = new StringPref("latitude");
    public static final StringPref longitude = new StringPref("longitude");
    public static final StringPref zipCode = new StringPref("zip_code");

    // Usage counters
    public static final TimestampPref bornOn = new TimestampPref("born_on");
    /**
     * This is the same object as bornOn and shares the "born_on" key.
     */
    public static final TimestampPref BORN_ON = bornOn;
    public static final LongPreference totalForegroundTime = new LongPreference("total_foreground_time");
    /**
     * This is the same object as totalForegroundTime, so both counters add to one stored long.
     */
    public static final LongPreference TOTAL_FOREGROUND_TIME = totalForegroundTime;
    public static final IntPreference totalSearchesStarted = new IntPreference("total_searches_started");
    /**
     * This is the same object as totalSearchesStarted and shares its key.
     */
    public static final IntPreference TOTAL_SEARCHES_STARTED = totalSearchesStarted;
    public static final IntPreference torrentsAdded = new IntPreference("torrents_added");
    /**
     * Unlike the other upper-case counters, this field is a preference of its own, not an alias.
     */
    public static final IntPreference REMOTE_ACTIONS = new IntPreference("remote_actions");

    /**
     * The battery level (percent) below which the saver acts, with its on/off switch beside it.
     */
    public static final class BatterySaverPref extends IntPreference {
        /**
         * This is the on/off switch that goes with the level. It is created together with the
         * level, so each BatterySaverPref has its own switch.
         */
        public final BooleanPref enabled;

        /**
         * The constructor is package-private, so only code in app.util2 can create one, as
         * powerManagerBatteryLevel does.
         */
        BatterySaverPref(String key, int defaultLevel) {
            super(key, defaultLevel);
            // Appending the suffix to the level's key gives a distinct key: "battery_saver_level"
            // becomes "battery_saver_level_enabled".
            enabled = new BooleanPref(key + "_enabled");
        }
    }
}
