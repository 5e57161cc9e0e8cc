/*
 * Wraps the API 24 call StorageManager.getStorageVolume(File) in a @RequiresApi method, which
 * StorageLocations uses to find the volume holding a directory.
 */
package app.ads.request;

import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.io.File;

public final class VolumeLookup {
	@RequiresApi(api = Build.VERSION_CODES.N)
	public static StorageVolume getStorageVolume(
		@NonNull StorageManager sm,
		@NonNull File file
	) {
		return sm.getStorageVolume(file);
	}
}
