package app.media2;

import androidx.annotation.NonNull;

/**
 * A row of one content type as change tracking sees it: its type, its id and the last change
 * made to it.
 */
public abstract class MediaSection {
    @NonNull
    public final ContentType contentType;
    /** 0 until the row is stored. */
    long entityId;
    @NonNull
    ChangeType changeType = ChangeType.NONE;

    protected MediaSection(@NonNull ContentType contentType) {
        this.contentType = contentType;
    }

    public long getId() {
        return entityId;
    }

    @NonNull
    public ChangeType getChangeType() {
        return changeType;
    }
}
