package app.media2;

import androidx.annotation.NonNull;

/**
 * The columns of one index, unique or not.
 */
class ColumnGroup {
    final boolean unique;
    @NonNull
    final String[] columns;

    ColumnGroup(@NonNull String[] columns) {
        this(false, columns);
    }

    ColumnGroup(boolean unique, @NonNull String... columns) {
        this.unique = unique;
        this.columns = columns;
    }
}
