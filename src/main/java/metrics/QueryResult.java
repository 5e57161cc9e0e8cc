/*
 * Wraps an EventSnapshot or a MediaEntity as one list element; isEntry is true only for the
 * snapshot.
 */
package metrics;

import androidx.annotation.NonNull;

import app.media2.MediaEntity;

public class QueryResult {
    @NonNull
    public final Object value;
    public final boolean isEntry;

    QueryResult(@NonNull EventSnapshot value) {
        this.value = value;
        this.isEntry = true;
    }

    QueryResult(@NonNull MediaEntity value) {
        this.value = value;
        this.isEntry = false;
    }
}
