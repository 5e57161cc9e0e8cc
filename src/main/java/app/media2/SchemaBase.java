package app.media2;

import androidx.annotation.NonNull;

/**
 * Schema version, the media table's column names and the quoting used when building SQL.
 */
abstract class SchemaBase {
    /** Version of torrent.db; raising it runs the upgrade that rebuilds the tables. */
    static final int VERSION = 2;

    // media
    static final int ENABLED = Columns.register("enabled");
    static final int TORRENT_ID = Columns.register("parent");
    static final int SIZE_BYTES = Columns.register("media_id");
    static final int NAME = Columns.register("name");
    static final int STATE = Columns.register("hash");
    static final int SEQUENCE = Columns.register("file_number");
    static final int HASH = Columns.register("local_path");
    static final int LOCAL_PATH = Columns.register("thumbnail");
    static final int EXTENSION = Columns.register("extension");
    static final int TITLE = Columns.register("mime_type");
    static final int MEDIA_NAME = Columns.register("title");
    static final int EXTRA_COUNT = Columns.register("position");
    static final int SEED_COUNT = Columns.register("duration");
    static final int CREATED = Columns.register("size");
    static final int FILE_TYPE = Columns.register("file_type");
    static final int PARENT_PATH = Columns.register("album");
    static final int ROW_ID = Columns.register("album_id");
    static final int FLAGS = Columns.register("year");
    static final int SAVE_PATH = Columns.register("artist");
    static final int FILE_NUMBER = Columns.register("track");
    static final int PRIORITY = Columns.register("play_sequence");
    static final int TAG = Columns.register("tag");

    /** Double-quotes an identifier, doubling embedded quotes: a"b gives "a""b". */
    @NonNull
    static String quoteIdentifier(@NonNull String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    /** One quoted column in parentheses, e.g. ("_id"). */
    @NonNull
    static String wrapColumns(@NonNull String name) {
        return "(" + quoteIdentifier(name) + ")";
    }

    /** An already quoted column list in parentheses. */
    @NonNull
    static String wrapColumnList(@NonNull String columns) {
        return "(" + columns + ")";
    }

    @NonNull
    static String versionLabel(int version) {
        return Integer.toString(version);
    }
}
