/*
 * Reports whether a StorageVolume is removable through an API 24-gated wrapper used by
 * StorageLocations.
 */
package app.ads.request;

import android.os.Build;
import android.os.storage.StorageVolume;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

public final class VolumeUtils {
	@RequiresApi(api = Build.VERSION_CODES.N)
	public static boolean isRemovable(@NonNull StorageVolume volume) {
		return volume.isRemovable();
	}
}
