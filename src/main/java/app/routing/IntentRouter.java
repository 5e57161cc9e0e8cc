package app.routing;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

/**
 * Routes the extras of an intent that opens the main screen (a push message hands its data on as
 * extras): a "section" names a screen section, a "torrent_url" a featured torrent to add.
 */
public final class IntentRouter {
    public static final String SECTION_KEY = "section";
    public static final String TORRENT_URL_KEY = "torrent_url";

    public enum Section {
        SEARCH
    }

    public interface RouteListener {
        void onSectionSelected(Section section);

        void onFeaturedTorrent(@NonNull String url);
    }

    private IntentRouter() {
    }

    public static void routeBundle(@NonNull Bundle data, @NonNull RouteListener listener) {
        String section = data.getString(SECTION_KEY);
        if (!TextUtils.isEmpty(section)) {
            for (Section s : Section.values()) {
                if (s.name().equalsIgnoreCase(section)) {
                    listener.onSectionSelected(s);
                }
            }
        }
        String url = data.getString(TORRENT_URL_KEY);
        if (!TextUtils.isEmpty(url)) {
            listener.onFeaturedTorrent(url);
        }
    }
}
