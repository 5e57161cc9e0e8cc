/*
 * Exposes integer identifiers as static fields: three are set from literal values in a static
 * block, and two are copied from the app's generated style fields.
 */
package app.base;

import com.brinodex.app.R;

public final class AppResourceIdsSecondary {
    
    public static final int resIdA;
    public static final int resIdB;
    public static final int resIdC;

    static {
        resIdA = 0x7f14013a;
        resIdB = 0x7f1404b4;
        resIdC = 0x7f1404b5;
    }

    // Fields callers use, pointing at the app's own resources.
    public static final int dialog_anim_bottom = R.style.dialog_anim_bottom;
    public static final int dialog_anim_right = R.style.dialog_anim_right;
}
