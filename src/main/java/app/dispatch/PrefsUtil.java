/*
 * Deletes a named SharedPreferences file and returns the platform's success result; the call
 * requires API 24.
 */
package app.dispatch;

import android.content.Context;

public final class PrefsUtil {

    public static boolean deletePrefs(Context ctx, String name) {
        return ctx.deleteSharedPreferences(name);
    }
}
