/*
 * Names each kind of stored content and gives it a key string; TORRENT's key matches FileEntry's
 * torrent reference.
 */
package app.media2;

import androidx.annotation.NonNull;

public enum ContentType {
    FILE("torrent_files"),
    MEDIA("media"),
    MEDIALIB("medialib"),
    TORRENT("torrents"),
    PLAYLIST("playlist"),
    VIDEO("videos");

    @NonNull
    final String key;

    ContentType(String key) {
        this.key = key;
    }
}
