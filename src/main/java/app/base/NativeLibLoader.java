/*
 * Loads the native core library and records failed loads in the default shared preferences, under
 * a key built from the package name and build number. A first failure sets the flag and asks the
 * caller to restart. A failure while the flag is already set reports that a restart will not help.
 * A successful load clears the flag.
 */
package app.base;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import app.ads.request.Logger2;
import core.NativeBridge;
import app.util2.AppInfoHolder;

public final class NativeLibLoader {
    private static final String TAG = Logger2.classTag(NativeLibLoader.class);

    private NativeLibLoader() {
    }

    public static LoadResult loadCoreLibrary(@NonNull Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The build number is part of the key, so a new build starts with no failure recorded.
        String buildProp = context.getPackageName() + "-" + AppInfoHolder.getBuildNumber();
        boolean coreJniLoaded = NativeBridge.loadLibrary("core_jni");
        if (coreJniLoaded) {
            preferences.edit().putBoolean(buildProp, false).apply();
            return LoadResult.OK;
        }
        if (preferences.getBoolean(buildProp, false)) {
            Logger2.printError(TAG, "Unable to load the core library several times in a row");
            return LoadResult.KEEP_FAILING;
        }
        Logger2.printError(TAG, "Unable to load the core library. Restarting...");
        // commit() writes synchronously, unlike the apply() used on success, so the flag is stored
        // before this method returns the FAILING result.
        preferences.edit().putBoolean(buildProp, true).commit();
        return LoadResult.FAILING;
    }

    public enum LoadResult {
        OK,
        FAILING, // can be fixed by restart
        KEEP_FAILING // can not be fixed by restarting
    }
}
