/*
 * Groups file names and MIME types into coarse categories such as image, audio or archive, each
 * with a flag for whether it is streamable. Each constant holds its own extension and MIME sets,
 * and a static initializer inverts them into lookup maps once all constants exist. `resolve`
 * prefers the MIME type and falls back to the extension. MIME lookups go to the platform
 * `MimeTypeMap`, with non-null answers cached and three video types seeded in advance.
 */
package app.ads.request;

import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

@SuppressWarnings("unused")
public enum FileType {
    UNKNOWN(null, null),
    ARCHIVE(new String[] {"zip", "rar", "tgz", "tar", "bz2", "gz"},
            new String[] {"application/zip", "application/rar", "application/x-gtar", "application/x-tar"}),
    APK(new String[] {"apk"}, new String[] {"application/vnd.android.package-archive"}),
    APPLICATION(new String[] {"exe"}, null),
    BOOK(new String[] {"epub", "mobi", "azw", "kf8"}, null),
    IMAGE(new String[] {"jpg", "jpeg", "png", "gif", "tif"}, new String[] {"image/jpeg", "image/png", "image/gif", "image/tiff"}),
    DOCUMENT(new String[] {"txt", "doc"}, new String[] {"text/plain", "application/msword"}),
    PDF(new String[] {"pdf"}, new String[] {"application/pdf"}),
    HTML(new String[] {"htm", "html"}, new String[] {"text/html"}),
    AUDIO(new String[] {"mp3", "m4a", "flac", "aac", "ac3", "oga", "wav", "ogg"},
            new String[] {"audio/mpeg", "audio/x-wav", "application/x-flac", "application/ogg"},
            true),
    VIDEO(new String[] {"webm", "mov", "mp4", "m4v", "avi", "flv", "mkv", "ogv", "ogx", "sps", "opus"},
            new String[] {"video/mp4", "video/quicktime", "video/x-flv", "video/x-msvideo", "video/x-matroska", "video/m4v"},
            true);

    /**
     * Filled by the constructor; the static reverse maps cannot be filled there because enum
     * constants are constructed before the class's static fields are initialized.
     */
    final HashSet<String> extensions = new HashSet<>();
    final HashSet<String> mimeTypes = new HashSet<>();
    public final boolean streamable;

    FileType(String[] extensions, String[] mimeTypes) {
        this(extensions, mimeTypes, false);

    }

    FileType(String[] extensions, String[] mimeTypes, boolean streamable) {
        this.streamable = streamable;
        if (extensions != null)
            Collections.addAll(this.extensions, extensions);
        if (mimeTypes != null)
            Collections.addAll(this.mimeTypes, mimeTypes);
    }

    /**
     * Returns `UNKNOWN` for any out-of-range ordinal; since ordinals follow declaration order,
     * reordering constants changes what stored ints decode to.
     */
    @NonNull
    public static FileType fromOrdinal(int ordinal) {
        FileType[] types = FileType.values();
        return ordinal >= 0 && ordinal < types.length ? types[ordinal] : UNKNOWN;
    }

    @NonNull
    private static FileType lookup(@Nullable final String token, final HashMap<String, FileType> map) {
        FileType type = token == null ? null : map.get(token);
        return type == null ? UNKNOWN : type;
    }

    @NonNull
    public static String getExtension(@NonNull String file) {
        int pos = file.lastIndexOf('.');
        // Takes the text after the last dot, so "a.tar.gz" gives "gz", and a name with no dot
        // gives "".
        return pos < 0 ? "" : file.substring(pos + 1);
    }

    @NonNull
    public static String getExtensionLower(@NonNull String file) {
        return getExtension(file).toLowerCase(Locale.US);
    }

    @NonNull
    public static FileType fromPath(@NonNull String path) {
        // The lower-cased extension is passed on; for example "clip.OGV" becomes "ogv", whose
        // seeded MIME "video/ogg" is not in any set, so the extension lookup decides and gives
        // `VIDEO`.
        return fromUrl(getExtensionLower(path));
    }

    private static final HashMap<String, FileType> EXTENSION_TYPES = new HashMap<>();
    private static final HashMap<String, FileType> MIME_TYPES = new HashMap<>();

    @NonNull
    public static FileType resolve(@Nullable final String ext, @Nullable final String mime) {
        FileType type = lookup(mime, MIME_TYPES);
        // The MIME type wins when it is known; otherwise the extension decides, and both null or
        // unmatched yield `UNKNOWN`.
        return type == UNKNOWN ? lookup(ext, EXTENSION_TYPES) : type;
    }

    @NonNull
    public static FileType fromUrl(@NonNull final String url) {
        // The whole argument is used both for the MIME lookup and as the extension key, so it only
        // matches when it already is a bare extension such as "mp4".
        return resolve(url, lookupMime(url));
    }

    @Nullable
    public static String getMimeType(@NonNull String file) {
        return lookupMime(getExtensionLower(file));
    }

    private static final HashMap<String, String> MIME_BY_EXTENSION = new HashMap<>();

    @Nullable
    public static String lookupMime(@NonNull final String ext) {
        HashMap<String, String> cache = MIME_BY_EXTENSION;
        String mime = cache.get(ext);
        // Only non-null answers are cached, so unknown extensions query `MimeTypeMap` every time.
        if (mime == null) {
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (mime != null)
                cache.put(ext, mime);
        }
        return mime;
    }

    public static int toInt(FileType type) {
        return type.ordinal();
    }

    static {
        // These entries are answered from the cache without ever asking the platform map.
        MIME_BY_EXTENSION.put("flv", "video/x-flv");
        MIME_BY_EXTENSION.put("mkv", "video/x-matroska");
        MIME_BY_EXTENSION.put("ogv", "video/ogg");

        final FileType[] types = FileType.values();
        // Each extension and MIME string is mapped to the constant that lists it; if two constants
        // listed the same string, the later one in declaration order would win.
        for (final FileType df : types) {
            for (final String ext : df.extensions)
                EXTENSION_TYPES.put(ext, df);
            for (final String mime : df.mimeTypes) {
                MIME_TYPES.put(mime, df);
            }
        }
    }
}
