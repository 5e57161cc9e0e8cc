package app.base;

import com.brinodex.app.R;

/**
 * Layouts by the names their screens use. Each area adds its own line (kept in alphabetical order)
 * together with the layout file it writes.
 */
public final class LayoutIds {
    public static final int alertMessage = R.layout.alert_message;
    public static final int alertTitle = R.layout.alert_title;
    public static final int connectingProgress = R.layout.connecting_progress;
    public static final int editTextDialog = R.layout.edit_text_dialog;
    public static final int layoutConnectionStatus = R.layout.layout_connection_status;
}
