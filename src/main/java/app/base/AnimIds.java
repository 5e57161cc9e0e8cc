/*
 * Aliases the track detail enter and exit animation ids from R.anim.
 */
package app.base;

import com.brinodex.app.R;

public final class AnimIds {
    public static final int trackDetailEnter = R.anim.track_detail_enter;
    public static final int trackDetailExit = R.anim.track_detail_exit;
}
