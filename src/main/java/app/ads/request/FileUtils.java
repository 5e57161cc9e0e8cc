/*
 * Static file helpers that swallow exceptions and signal failure by returning false or null. They
 * cover deleting and probing paths, picking a storage directory, naming cover or thumbnail files,
 * and scaling bitmaps to small JPEGs. `saveBitmapBytes` decodes image bytes and hands them to
 * `saveBitmap`, which writes to a file produced by `buildCoverFile`.
 */
package app.ads.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;

public final class FileUtils {
    private static final String LOG_TAG = Logger2.classTag(FileUtils.class);

    private FileUtils() {
    }

    public static void delete(File file) {
        if (file != null) try {
            file.delete();
        } catch (Exception ignore) {
        }
    }

    public static void deleteFile(@Nullable String path) {
        // Empty or null paths and missing files are skipped, and any exception is ignored, so
        // callers cannot tell whether the deletion happened.
        if (!TextUtils.isEmpty(path)) try {
            File file = new File(path);
            if (file.exists())
                file.delete();
        } catch (Exception ignore) {
        }
    }

    public static boolean exists(@Nullable File file) {
        if (file != null) try {
            return file.exists();
        } catch (Exception ignore) {
        }
        return false;
    }

    public static boolean fileExists(@Nullable String path) {
        boolean yes = false;
        if (!TextUtils.isEmpty(path)) try {
            yes = new File(path).exists();
        } catch (Exception ignore) {
        }
        return yes;
    }

    @Nullable
    public static File findFile(@Nullable String path) {
        if (!TextUtils.isEmpty(path)) try {
            File file = new File(path);
            return file.exists() ? file : null;
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * Any existing file is deleted first. `tiny` gives a 320x180 image scaled without filtering,
     * otherwise 160x160 with filtering, and either is written as JPEG at quality 100. Only the
     * scaled copy is recycled, never the caller's bitmap, and any exception gives false.
     */
    public static boolean saveBitmap(@NonNull Bitmap bitmap, @NonNull File file, boolean tiny) {
        delete(file);
        boolean saved = false;
        try (FileOutputStream output = new FileOutputStream(file)){
            Bitmap source = bitmap;
            bitmap = tiny ? Bitmap.createScaledBitmap(bitmap, 320, 180, false) :
                    Bitmap.createScaledBitmap(bitmap, 160, 160, true);
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
                if (bitmap != source)
                    bitmap.recycle();
                output.flush();
                // Set once the scaled bitmap exists and the output has been flushed.
                saved = true;
            }
        } catch (Exception ex) {
            Logger2.printWarnThrowable(LOG_TAG, ex);
        }
        return saved;
    }

    /**
     * Empty or undecodable bytes return false without touching `file`; a decoded bitmap is
     * recycled after saving whether or not the save succeeded.
     */
    public static boolean saveBitmapBytes(@Nullable byte[] data, @NonNull File file, boolean tiny) {
        Bitmap bitmap = null;
        boolean ok = data != null && data.length != 0;
        if (ok) {
            try {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (Exception e) {
                Logger2.printWarnThrowable(LOG_TAG, e);
            }
            ok = bitmap != null;
        }
        if (ok) {
            ok = saveBitmap(bitmap, file, tiny);
            bitmap.recycle();
        }
        return ok;
    }

    @Nullable
    public static File getStorageDir(@NonNull Context context, boolean pics) {
        File file;
        if (pics)
            file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        else
            file = context.getCacheDir();
        // Null when the chosen directory does not exist, which callers such as `buildCoverFile`
        // pass on.
        return exists(file) ? file : null;
    }

    @Nullable
    public static File buildCoverFile(@NonNull Context context, boolean pics, @NonNull FileType type, long id) {
        File file = getStorageDir(context, pics);
        if (file != null) {
            // Audio gets "cover" and every other type "thumb"; for example id 42 gives
            // "thumb$42.jpg" and for audio "cover$42.jpg".
            String fileName = FileType.AUDIO.equals(type) ?
                    "cover" :
                    "thumb";
            fileName += "$" + id + ".jpg";
            file = new File(file, fileName);
        }
        return file;
    }

    public static boolean isRemovable(@NonNull File file) {
        try {
            // Any exception, such as a path the platform does not recognise, is reported as not
            // removable.
            return Environment.isExternalStorageRemovable(file);
        } catch (Exception ignore) {
        }
        return false;
    }
}
