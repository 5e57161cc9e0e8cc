/*
 * Copies the CustomSwitch styleable array and the indexes of its four attributes from the
 * generated R class into public constants of app.base.
 */
package app.base;

import com.brinodex.app.R;

public final class StyleableIds {
    public static final int[] customSwitch = R.styleable.CustomSwitch;
    public static final int customSwitchClosedColor = R.styleable.CustomSwitch_closedColor;
    public static final int customSwitchOffText = R.styleable.CustomSwitch_offText;
    public static final int customSwitchOnText = R.styleable.CustomSwitch_onText;
    public static final int customSwitchOpenColor = R.styleable.CustomSwitch_openColor;
}
