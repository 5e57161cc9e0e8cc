package app.util2;

import android.util.Base64;

import androidx.annotation.NonNull;

/**
 * Base64 for links put into a URL: the URL-safe alphabet, on one line.
 */
public final class BatchWriter {
    private BatchWriter() {
    }

    @NonNull
    public static String encode(@NonNull byte[] data) {
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
