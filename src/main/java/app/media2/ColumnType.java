/*
 * Maps each column kind to the SQLite declaration used when creating it. Most kinds share INTEGER
 * NOT NULL DEFAULT 0. HASH and TEXT are nullable text, and UTEXT compares case-insensitively.
 */
package app.media2;

import androidx.annotation.NonNull;

/**
 * Kinds of column with their SQLite declaration.
 */
enum ColumnType {
    BOOL("INTEGER NOT NULL DEFAULT 0"),
    BIGINT("INTEGER NOT NULL DEFAULT 0"),
    ENUM("INTEGER NOT NULL DEFAULT 0"),
    HASH("TEXT"),
    INT("INTEGER NOT NULL DEFAULT 0"),
    KEY("INTEGER NOT NULL DEFAULT 0"),
    REAL("REAL NOT NULL DEFAULT 0"),
    REF("INTEGER NOT NULL DEFAULT 0"),
    SMALLINT("INTEGER NOT NULL DEFAULT 0"),
    TEXT("TEXT"),
    TIME("INTEGER NOT NULL DEFAULT 0"),
    UTEXT("TEXT COLLATE NOCASE");

    @NonNull
    final String sqlType;

    ColumnType(@NonNull String sqlType) {
        this.sqlType = sqlType;
    }
}
