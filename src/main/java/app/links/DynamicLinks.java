package app.links;

import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Reads the deep link out of a dynamic link that opened the app. The hosted link service is not
 * available, so the link is read from the URL itself: a dynamic link carries the deep link in its
 * "link" query parameter. The task completes at once, with null when the intent holds none.
 */
public final class DynamicLinks {
    private static final DynamicLinks INSTANCE = new DynamicLinks();

    private DynamicLinks() {
    }

    @NonNull
    public static DynamicLinks getInstance() {
        return INSTANCE;
    }

    @NonNull
    public Task<DynamicLinkData> getDynamicLink(@Nullable Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        String link = data == null || data.isOpaque() ? null : data.getQueryParameter("link");
        return Tasks.forResult(link == null ? null : new DynamicLinkData(Uri.parse(link)));
    }
}
