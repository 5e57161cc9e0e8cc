/*
 * Returns a StorageVolume's mount state string through an API 24-gated wrapper; StorageLocations
 * compares it with MEDIA_MOUNTED.
 */
package app.ads.request;

import android.os.Build;
import android.os.storage.StorageVolume;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

public final class VolumeStateUtils {
	@RequiresApi(api = Build.VERSION_CODES.N)
	public static String getState(@NonNull StorageVolume volume) {
		return volume.getState();
	}
}
