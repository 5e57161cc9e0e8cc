package app.media2;

import androidx.annotation.NonNull;

/**
 * One column of a table: its registered id, name and type.
 */
final class ColumnDef {
    final int index;
    @NonNull
    final String name;
    @NonNull
    final ColumnType type;
    @NonNull
    final String sqlType;

    ColumnDef(int index, @NonNull ColumnType type) {
        this.index = index;
        this.name = Columns.nameOf(index);
        this.type = type;
        this.sqlType = type.sqlType;
    }
}
