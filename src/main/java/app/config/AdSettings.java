/*
 * Serves ad and search settings from one static RemoteConfig shared by every instance, and the
 * static getters turn its raw strings into ints, flags and clamped ranges. start() installs the
 * given source at once and asks it to fetch, then passes the fetch result to the subclass's
 * onFetched. reset() falls back to a no-op source, so the getters then return defaults.
 */
package app.config;

import android.content.Context;

import androidx.annotation.NonNull;

import app.analytics.EventTracker;

import java.util.HashMap;
import java.util.Map;

public abstract class AdSettings implements RemoteConfig.FetchCallback {
    /**
     * Shared by all instances. It starts as a no-op config, so getters return defaults ("" or 0)
     * until start() installs a real source.
     */
    @NonNull
    private static RemoteConfig config = new NoopRemoteConfig();

    /**
     * True between start() and the fetch callback; it blocks a second start() and lets the
     * callback tell whether reset() ran in between.
     */
    private boolean initInProgress;
    private boolean initialized;

    public static int getInterstitialAdInterval(boolean forTorrents) {
        int interval = config.getInt(forTorrents
                ? "interstitial_ad_interval_for_torrents"
                : "interstitial_ad_interval");

        // Zero, negative, missing or unparseable values fall back to 120; for example "45" gives
        // 45 and "0" gives 120.
        return interval > 0 ? interval : 120;
    }

    public static int getInterstitialNavigationDelay() {
        int delay = config.getInt("interstitial_ad_navigation_delay");

        // Clamps to 0..120: "300" gives 120, "-5" or a missing key gives 0, and "30" stays 30.
        return delay > 120 ? 120 : (delay > 0 ? delay : 0);
    }

    public static boolean isInterstitialOnNavigation() {
        // Any nonzero integer turns the flag on; missing or non-numeric values read as 0, so
        // false, and the same holds for the flags below.
        return config.getInt("interstitial_ad_on_navigation") != 0;
    }

    public static boolean isInterstitialOnVideo() {
        return config.getInt("interstitial_ad_on_video") != 0;
    }

    public static boolean isInterstitialInPairs() {
        return config.getInt("interstitial_ads_in_pairs") != 0;
    }

    public static boolean isInterstitialSkipIfReady() {
        return config.getInt("interstitial_ads_skip_if_ready") != 0;
    }

    public static boolean isInterstitialSkipTorrents() {
        return config.getInt("interstitial_ads_skip_torrents") != 0;
    }

    @NonNull
    public static String getPurchaseHistoryCutoffDate() {
        return config.getString("purchase_history_cutoff_date");
    }

    @NonNull
    public static String getSearchEngine() {
        return config.getString("search_engine");
    }

    @NonNull
    public static String getSearchQuery() {
        return config.getString("search_query");
    }

    @NonNull
    public static String getSurveyUrl() {
        return config.getString("survey_url");
    }

    @NonNull
    protected Map<String, String> getAbTestValues() {
        HashMap<String, String> abTestValues = new HashMap<>();

        // The base getKeysWithPrefix returns an empty set, so a source that does not override it
        // yields an empty map here.
        for (String key : config.getKeysWithPrefix("abtest_")) {
            abTestValues.put(key, config.getString(key));
        }

        return abTestValues;
    }
    public void start(@NonNull Context context, @NonNull RemoteConfig remoteConfig) {
        if (!initialized && !initInProgress) {
            EventTracker.startEvent("ad_init_remote_config_duration");

            initInProgress = true;
            // Installed before the fetch, so the getters read the new source even while it is
            // still fetching.
            config = remoteConfig;

            remoteConfig.fetch(context, new RemoteConfig.FetchCallback() {
                @Override
                public void onFetched(boolean result) {
                    EventTracker.endEvent(context, "ad_init_remote_config_duration", true);

                    // A callback that arrives after reset(), with no new start(), finds this false
                    // and is dropped.
                    if (initInProgress) {
                        initInProgress = false;
                        // A failed fetch leaves initialized false, so a later start() can try
                        // again.
                        initialized = result;

                        AdSettings.this.onFetched(result);
                    }
                }
            });
        }
    }
    public void reset() {
        // The outgoing source gets its refresh() call before it is replaced.
        config.refresh();

        config = new NoopRemoteConfig();
        initInProgress = false;
        initialized = false;
    }

    private static class NoopRemoteConfig extends RemoteConfig {
        @Override
        @NonNull
        protected String getString(@NonNull String key) {
            return "";
        }

        @Override
        public void fetch(@NonNull Context context, @NonNull FetchCallback callback) {
            callback.onFetched(false);
        }
    }
}
