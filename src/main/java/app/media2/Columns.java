package app.media2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

/**
 * Registry of the column names used by the tables. Each name gets one id; the id selects the
 * name and the dirty bit of the column.
 */
final class Columns {
    private static final ArrayList<String> names = new ArrayList<>();

    // columns of every BaseMediaRecord
    static final int kindColumn = register("files");
    static final int sizeColumn = register("size");
    static final int rankColumn = register("included_count");
    static final int mediaIdColumn = register("media_id");
    static final int pathColumn = register("name");
    static final int positionColumn = register("progress");
    static final int lengthColumn = register("included_size");

    // torrent_files
    static final int TORRENT = register("torrent");
    static final int FILE_NUMBER = register("file_number");
    static final int PARENT = register("parent");
    static final int INCLUDED = register("file");
    static final int TIER = register("tier");
    static final int FILE_TYPE = register("file_type");
    static final int PIECE_COUNT = register("children");
    static final int FILE_NAME = register("path");
    static final int MEDIA_ID2 = register("sequence");

    private Columns() {
    }

    /**
     * Returns the id of the name, adding the name when it is new.
     */
    static synchronized int register(@NonNull String name) {
        int id = names.indexOf(name);
        if (id < 0) {
            id = names.size();
            names.add(name);
        }
        return id;
    }

    /** The registered name of a column, e.g. column("parent") gives "parent". */
    @NonNull
    static String column(@NonNull String name) {
        return nameOf(register(name));
    }

    @Nullable
    static synchronized String nameOf(int id) {
        return id >= 0 && id < names.size() ? names.get(id) : null;
    }

    /**
     * Dirty bit of a column. Bits 1 and 2 belong to the entity's own flags, so columns start at
     * bit 4; ids past the last bit share it.
     */
    static long bitOf(int id) {
        return 1L << Math.min(id + 2, 62);
    }
}
