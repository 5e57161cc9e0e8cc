/*
 * Serves single local files to other apps through content URIs. Each URI's authority is the app
 * token plus this class's simple name, and its path is the file's path. getContentUri builds such
 * a URI, and parseUri turns it back into a FileHandle after checking the scheme, the authority and
 * that the path names an existing regular file. getType, openFile and query all start from
 * parseUri, then ask the handle for a MIME type, a read-only descriptor, or the name and size,
 * which query packs into a one-row FileCursor. Insert, update and delete change nothing.
 */
package com.brinodex.app;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ads.request.FileType;
import app.ads.request.Logger2;
import app.ads.request.Taggable;

import app.util2.AppInfoHolder;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * BTFileProvider is an application {@link ContentProvider} instance
 * that provides read-only access to local files to external viewers.
 */
public class BTFileProvider extends ContentProvider implements Taggable {
    private static final String TAG = Logger2.classTag(BTFileProvider.class); // log tag
    /**
     * Read when used, not when the class loads: the provider is created before the application
     * sets the token.
     */
    private static String authority() {
        // With a token of "x" this yields "x.BTFileProvider", and parseUri compares incoming
        // authorities against the same value.
        return AppInfoHolder.getToken() + "." + BTFileProvider.class.getSimpleName();
    }

    /**
     * Creates a valid content:// URI for a local file.
     * Resulting URI can be parsed to get a valid file descriptor afterwards.
     * @param path for {@link File} instance
     * @return content Uri, or {@code null} if the path is empty
     */
    public static Uri getContentUri(@NonNull String path) {
        Uri uri = null;
        if(!TextUtils.isEmpty(path)) {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme(ContentResolver.SCHEME_CONTENT);
            builder.authority(authority());
            // appendPath encodes the whole path as one segment, so "/sdcard/a.txt" becomes
            // "/%2Fsdcard%2Fa.txt"; Uri.getPath later decodes it as "//sdcard/a.txt", which
            // parseUri trims back.
            builder.appendPath(path);
            uri = builder.build();
        }
        Logger2.printDebug(TAG, "getContentUri(\"" + path + "\") -->" + uri);
        return uri;
    }

    /**
     * {@link Uri} resolver - creates instance of file descriptor.
     */
    private static class FileHandle implements Taggable {
        /**
         * Never null; set once by the constructor from a file that parseUri has already checked
         * exists.
         */
        @NonNull
        public final File file;

        FileHandle(@NonNull File file) {
            this.file = file;
        }

        public void logException(Throwable t) {
            Logger2.logErrorThrowable(this, t);
        }

        /**
         * @return MIME type for current file name.
         */
        public String getMimeType() {
            return FileType.getMimeType(getName());
        }

        /**
         * @return current {@link #file} instance file name.
         */
        public String getName() {
            return file.getName();
        }

        /**
         * @return current {@link #file} length in bytes.
         */
        public long getSize() {
            return file.length();
        }

        /**
         * Creates new instance of {@link ParcelFileDescriptor} to be used in file reading.
         * @return {@code null} if file does not exist anymore.
         */
        public ParcelFileDescriptor openDescriptor() {
            try {
                // Only read access is granted; if the file disappeared since parseUri checked it,
                // the FileNotFoundException is logged and null returned, which openFile turns back
                // into a FileNotFoundException.
                int mode = ParcelFileDescriptor.MODE_READ_ONLY;
                return ParcelFileDescriptor.open(file, mode);

            } catch (FileNotFoundException e) {
                logException(e);
            }
            return null;
        }

        @Override
        public String tag() {
            return Logger2.tagOf(this);
        }
    }

    /**
     * Fixed single-row cursor: column i's value sits at index i of both arrays, so callers must
     * pass arrays at least as long as columnNames.
     */
    private static class FileCursor extends AbstractCursor {
        private final String[] columnNames;
        private final long[] longValues;
        private final String[] stringValues;

        FileCursor(String[] columnNames, long[] longValues, String[] stringValues) {
            this.columnNames = columnNames;
            this.longValues = longValues;
            this.stringValues = stringValues;
        }

        private boolean isValidIndex(int index) {
            return index >= 0 && index < columnNames.length;
        }

        @Override
        public String[] getColumnNames() {
            return columnNames;
        }

        @Override
        public int getCount() {
            // isNull(0) is true only when there are no columns, so an empty column list gives zero
            // rows and anything else gives exactly one.
            return isNull(0) ? 0 : 1;
        }

        @Override
        public double getDouble(int index) {
            // Every numeric getter reads longValues, so a name column reads as 0.
            return getLong(index);
        }

        @Override
        public float getFloat(int index) {
            return getLong(index);
        }

        @Override
        public int getInt(int index) {
            // The cast keeps only the low 32 bits of the stored size.
            return (int)getLong(index);
        }

        @Override
        public long getLong(int index) {
            return isValidIndex(index) ? longValues[index] : 0L;
        }

        @Override
        public short getShort(int index) {
            // shortValue keeps only the low 16 bits.
            return (Long.valueOf(getLong(index))).shortValue();
        }

        @Override
        public String getString(int index) {
            return isValidIndex(index) ? stringValues[index] : null;
        }

        @Override
        public boolean isNull(int index) {
            // Reflects only the index range, so every existing column reports non-null even when
            // it holds the default "" or 0.
            return !isValidIndex(index);
        }
    }

    public void logDebug(String message) {
        Logger2.logDebug(this, message);
    }

    public void logWarning(String message) {
        Logger2.logWarn(this, message);
    }

    /**
     * Returns null whenever a check fails (scheme, authority, empty path, missing or non-regular
     * file), logging which one.
     */
    private FileHandle parseUri(Uri uri) {
        FileHandle handle = null;
        String scheme = uri.getScheme();
        if(scheme != null && scheme.equals(ContentResolver.SCHEME_CONTENT)) {
            String authority = uri.getAuthority();
            if(authority().equals(authority)) {
                String filePath = uri.getPath();
                if(TextUtils.isEmpty(filePath)) {
                    logWarning("parse(): no path");
                } else {
                    // Undoes the doubled leading slash produced by getContentUri: "//sdcard/a.txt"
                    // becomes "/sdcard/a.txt".
                    if(filePath.startsWith("//")) {
                        filePath = filePath.substring(1);
                    }
                    File file = new File(filePath);
                    // Directories and missing paths are rejected, so callers never get a handle
                    // for them.
                    if(file.exists() && file.isFile()) {
                        handle = new FileHandle(file);
                    } else {
                        logWarning("parse(): file does not exist - " + filePath);
                    }
                }
            } else {
                logWarning("parse(): wrong authority " + authority);
            }
        } else {
            logWarning("parse(): unsupported scheme " + scheme);
        }
        return handle;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        // Deleting through this provider is not supported; nothing is removed.
        return 0;
    }

    @Override
    @Nullable
    public String getType(@NonNull Uri uri) {
        FileHandle handle = parseUri(uri);
        if (handle == null) {
            // An unresolvable URI raises IllegalArgumentException rather than returning a null
            // type.
            throw new IllegalArgumentException(uri.toString());
        }
        String type = handle.getMimeType();
        logDebug("getType(" + uri + ") --> " + type);
        return type;
    }

    @Override
    @Nullable
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // Inserting is not supported; no URI is created.
        return null;
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up; the authority is computed per call.
        return true;
    }

    @Override
    @Nullable
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        logDebug("openFile(" + uri + ", " + mode + ")");
        ParcelFileDescriptor descriptor = null;
        // Only the exact mode "r" is served; "w", "rw" and others are logged and end in
        // FileNotFoundException below.
        if ("r".equals(mode)) {
            FileHandle handle = parseUri(uri);
            if(handle != null) {
                descriptor = handle.openDescriptor();
            }
        } else {
            logWarning("openFile(): unsupported mode " + mode);
        }
        if (descriptor == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return descriptor;
    }

    @Override
    @Nullable
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        FileHandle handle = parseUri(uri);
        if (handle == null) {
            throw new IllegalArgumentException(uri.toString());
        }
        // Positions of the two known columns within the projection; other names are ignored, and a
        // repeated name keeps its last position.
        int iName = -1;
        int iSize = -1;
        int projectionLength = 0;
        if(projection != null) {
            int length = projection.length;
            for(int i=0; i<length; i++) {
                String column = projection[i];
                if(column.equals(OpenableColumns.DISPLAY_NAME)) {
                    iName = i;
                } else if(column.equals(OpenableColumns.SIZE)) {
                    iSize = i;
                }
            }
            projectionLength = length;
        }
        String[] columns;
        // Output keeps only the known columns, in their projection order: {"_size", "title",
        // "_display_name"} gives iSize 0, iName 2, so the last branch yields {SIZE, DISPLAY_NAME}.
        if(iName >= 0 || iSize >= 0) {
            if (iName < 0) {
                columns = new String[]{OpenableColumns.SIZE};
                iSize = 0;

            } else if (iSize < 0) {
                columns = new String[]{OpenableColumns.DISPLAY_NAME};
                iName = 0;

            } else if(iName < iSize) {
                columns = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
                iName = 0;
                iSize = 1;
            } else {
                columns = new String[] {OpenableColumns.SIZE, OpenableColumns.DISPLAY_NAME};
                iName = 1;
                iSize = 0;
            }
        } else if(projection != null && projectionLength <= 0) {
            columns = new String[0];
        } else {
            // Reached for a null projection and also for a non-empty one with no known column,
            // which then gets both columns.
            columns = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            iName = 0;
            iSize = 1;
        }
        long[] longValues = new long[columns.length];
        String[] stringValues = new String[columns.length];
        // Each cell starts as 0 and ""; the name column keeps long 0, and the size column also
        // stores its decimal text, e.g. 2048 becomes "2048".
        for(int i=0; i<columns.length; i++) {
            longValues[i] = 0L;
            stringValues[i] = "";
            if(i == iName) {
                stringValues[i] = handle.getName();
            } else if(i == iSize) {
                longValues[i] = handle.getSize();
                stringValues[i] += longValues[i];
            }
        }
        logDebug("query(" + uri + ", ...) --> iName: " + iName + ", iSize: " + iSize);
        return new FileCursor(columns, longValues, stringValues);
    }

    @Override
    public String tag() {
        return Logger2.tagOf(this);
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updating is not supported; zero rows are reported as changed.
        return 0;
    }
}
