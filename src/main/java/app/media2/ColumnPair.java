/*
 * Holds two non-null strings, which FileEntry uses to pair its torrent column with the torrents
 * key.
 */
package app.media2;

import androidx.annotation.NonNull;

class ColumnPair {
    @NonNull
    final String first, second;

    ColumnPair(@NonNull String first, @NonNull String second) {
        this.first = first;
        this.second = second;
    }
} //ColumnPair
