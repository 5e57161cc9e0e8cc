/*
 * Aliases one plurals resource id, whose text is chosen by quantity.
 */
package app.base;

import com.brinodex.app.R;

public final class AppPluralIds {
    public static final int downloads_complete = R.plurals.downloads_complete;
}
