package app.ads.request;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Tells magnet, http(s) and file links apart and takes paths out of them.
 */
public final class PathUtil {
    private PathUtil() {
    }

    private static String lower(@Nullable String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }

    public static boolean isMagnet(@Nullable String url) {
        return lower(url).startsWith("magnet:?");
    }

    public static boolean isHttp(@Nullable String url) {
        String s = lower(url);
        return s.startsWith("http://") || s.startsWith("https://");
    }

    public static boolean isFileUri(@Nullable String url) {
        return lower(url).startsWith("file:");
    }

    /** A link fetched over the network (as opposed to a magnet or a local file). */
    public static boolean isRemote(@Nullable String url) {
        return isHttp(url);
    }

    public static boolean isUrl(@Nullable String path) {
        return isHttp(path);
    }

    /** A magnet with an info hash, or an http(s) link with a host. */
    public static boolean isValidUrl(@Nullable String text) {
        if (isMagnet(text)) return lower(text).contains("xt=urn:");
        if (!isHttp(text)) return false;
        String host = Uri.parse(text.trim()).getHost();
        return host != null && !host.isEmpty();
    }

    @Nullable
    public static Uri parseUri(@Nullable String url) {
        return url == null ? null : Uri.parse(url.trim());
    }

    /** The path part of a link, "" when it has none. */
    @NonNull
    public static String pathOf(@NonNull String url) {
        String path = Uri.parse(url.trim()).getPath();
        return path == null ? "" : path;
    }

    /** The local path of a file link or plain path; null for magnet and http links. */
    @Nullable
    public static String extractPath(@Nullable String spec) {
        if (spec == null || spec.isEmpty() || isMagnet(spec) || isHttp(spec)) return null;
        if (isFileUri(spec)) return Uri.parse(spec.trim()).getPath();
        return spec.startsWith("/") ? spec : null;
    }

    /** Trims a link or path; a file link becomes its path and repeated or trailing '/' go. */
    @NonNull
    public static String normalize(@Nullable String url) {
        if (url == null) return "";
        String s = url.trim();
        if (isMagnet(s) || isHttp(s)) return s;
        if (isFileUri(s)) {
            String path = Uri.parse(s).getPath();
            s = path == null ? "" : path;
        }
        s = s.replaceAll("/{2,}", "/");
        return s.length() > 1 && s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    /** The non-empty segments of a '/' separated path. */
    @NonNull
    public static List<String> split(@Nullable String path) {
        List<String> out = new ArrayList<>();
        if (path == null) return out;
        for (String part : path.split("/")) {
            if (!part.isEmpty()) out.add(part);
        }
        return out;
    }

    /** An address as a URL host: IPv6 literals go in brackets. */
    @NonNull
    public static String formatAddress(@NonNull String address) {
        return address.indexOf(':') >= 0 && !address.startsWith("[") ? "[" + address + "]" : address;
    }
}
