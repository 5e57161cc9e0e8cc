/*
 * Aliases string resource ids from R.string under field names, so callers in this package reach
 * texts without importing R; each value equals its R field.
 */
package app.base;

import com.brinodex.app.R;

public final class StringIds {
    /**
     * A pair of texts for the off and on states.
     */
    public static final int ad_free_off = R.string.ad_free_off;
    public static final int ad_free_on = R.string.ad_free_on;
    public static final int drawer_close = R.string.drawer_close;
    public static final int drawer_open = R.string.drawer_open;
    public static final int errorAction = R.string.errorAction;
    public static final int finishingStatus = R.string.finishingStatus;
    public static final int named_message = R.string.named_message;
    public static final int open_file_message = R.string.open_file_message;
    public static final int primary_notice = R.string.primary_notice;
    public static final int queuedAction = R.string.queuedAction;
    public static final int refresh_message = R.string.refresh_message;
    public static final int secondary_notice = R.string.secondary_notice;
    /**
     * seedingStatus and finishingStatus are distinct strings, each edited on its own.
     */
    public static final int seedingStatus = R.string.seedingStatus;
    public static final int sizeProgressFormat = R.string.sizeProgressFormat;
    public static final int storageMissingMessage = R.string.storageMissingMessage;
    public static final int survey = R.string.survey;
    public static final int timed_notice = R.string.timed_notice;
}
