package toast;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows one short toast at a time: a new message replaces the one still showing.
 */
public final class ToastManager {
    private static final ToastManager INSTANCE = new ToastManager();
    private Toast current;

    public static ToastManager get() {
        return INSTANCE;
    }

    public void show(Context context, String message) {
        if (current != null) {
            current.cancel();
        }
        current = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        current.show();
    }
}
