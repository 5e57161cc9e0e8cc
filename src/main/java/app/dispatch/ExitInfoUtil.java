/*
 * Returns the description text stored in an ApplicationExitInfo, which the platform allows to be
 * null.
 */
package app.dispatch;

import android.app.ApplicationExitInfo;

public final class ExitInfoUtil {

    public static String getExitDescription(ApplicationExitInfo exitInfo) {
        return exitInfo.getDescription();
    }
}
