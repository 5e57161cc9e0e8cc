package app.links;

import android.net.Uri;

import androidx.annotation.NonNull;

/** The deep link that a dynamic link carries. */
public final class DynamicLinkData {
    @NonNull
    private final Uri link;

    DynamicLinkData(@NonNull Uri link) {
        this.link = link;
    }

    @NonNull
    public Uri getLink() {
        return link;
    }
}
