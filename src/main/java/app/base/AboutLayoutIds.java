/*
 * Aliases seven R.anim resource ids under field names in this package, so callers can reach these
 * slide and fade animations without importing R; each value equals its R field.
 */
package app.base;

import com.brinodex.app.R;

public final class AboutLayoutIds {
    public static final int animSlideIn = R.anim.anim_slide_in;
    public static final int animSlideOut = R.anim.anim_slide_out;
    public static final int bottomBarFadeIn = R.anim.bottom_bar_fade_in;
    public static final int bottomBarSlideIn = R.anim.bottom_bar_slide_in;
    public static final int slideBackAnim = R.anim.slide_back_anim;
    public static final int slideInAnim = R.anim.slide_in_anim;
    public static final int slideOutAnim = R.anim.slide_out_anim;
}
