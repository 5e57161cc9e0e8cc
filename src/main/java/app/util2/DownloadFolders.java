/*
 * Picks the downloads folder from settings, falling back to the public Download directory, and
 * maps a storage location to its label and icon resources.
 */
package app.util2;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import java.io.File;

import app.ads.request.StorageLocations;
import com.brinodex.app.R;

/**
 * Where downloads go: the folder chosen in settings, else the public Download folder.
 */
public final class DownloadFolders {
    private DownloadFolders() {
    }

    /** The downloads folder, created when missing; null when it can't be made. */
    @Nullable
    public static File getDownloadsDir(@NonNull Context context) {
        // An empty or null setting means no folder was chosen, so the public Download directory is
        // used.
        String chosen = Settings2.downloadDirectory.read(context);
        File dir = TextUtils.isEmpty(chosen)
                ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                : new File(chosen);
        // mkdirs runs only when the path is not already a directory. A plain file at that path or
        // a failed create gives null.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return dir;
    }

    @StringRes
    public static int getFolderLabelRes(@NonNull StorageLocations.StorageLocation location) {
        // Removable storage is checked first, whatever its type. Otherwise a PUBLIC location gets
        // the internal label and any other type gets the app label.
        if (location.removable) return R.string.folder_label_removable;
        return location.type == StorageLocations.StorageLocation.StorageType.PUBLIC
                ? R.string.folder_label_internal : R.string.folder_label_app;
    }

    @DrawableRes
    public static int getFolderIconRes(@NonNull StorageLocations.StorageLocation location) {
        return location.removable ? R.drawable.folder_removable : R.drawable.icon_folder;
    }
}
