package app.base;

import com.brinodex.app.R;

/**
 * Layouts by the names their screens use. Each area adds its own line (kept in alphabetical order)
 * together with the layout file it writes.
 */
public final class LayoutIds {
    public static final int activity_main = R.layout.activity_main;
    public static final int commonTitle = R.layout.view_common_title;
    public static final int connectingProgress = R.layout.connecting_progress;
    public static final int layoutConnectionStatus = R.layout.layout_connection_status;
    public static final int layoutUpgrade = R.layout.activity_upgrade;
    public static final int PROMO_LAYOUT = R.layout.dialog_promo;
    public static final int tab_item = R.layout.tab_item;
}

