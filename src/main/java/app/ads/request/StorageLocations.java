/*
 * Discovers download directories on shared and removable storage and answers which one a path
 * belongs to. init must run first. It fills the singleton's location list, in order: public
 * Downloads, writable secondary app directories, then the primary app directory. On API 24 and
 * later it also fills the set of mounted removable volume UUIDs. Both collections are replaced
 * whole under the instance lock, and every query reads them under that lock.
 */
package app.ads.request;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class StorageLocations implements Taggable {
	private static final String TAG = Logger2.classTag(StorageLocations.class);
	private static final StorageLocations INSTANCE = new StorageLocations();
	
	@NonNull
	private ArrayList<StorageLocation> locations = new ArrayList<>();
	@NonNull
	private HashSet<String> availableUuids = new HashSet<>();
	
	private StorageLocations() {
	}
	
	public static void init(@NonNull Context context) {
		INSTANCE.findStorageLocations(context);
	}

	/**
	 * Free space of the primary external storage root, or 0 if StatFs fails.
	 */
	public static long availableExternalBytes() {
		return availableBytes(Environment.getExternalStorageDirectory());
	}

	public static @Nullable StorageLocation getLocation(int index) {
		return INSTANCE.locationAt(index);
	}
	
	public static int count() {
		return INSTANCE.size();
	}
	
	/**
	 * Returns the list object itself; a later init installs a new list rather than changing this
	 * one.
	 */
	@NonNull
	public static synchronized ArrayList<StorageLocation> getLocations() {
		synchronized (INSTANCE) {
			return INSTANCE.locations;
		}
	}
	
	private void findStorageLocations(@NonNull Context context) {
		// On API 24 and later this also refreshes the mounted-UUID set. Below that, sm stays null
		// and each StorageLocation falls back to path-based checks.
		StorageManager sm = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? refreshVolumes(context) : null;
		ArrayList<StorageLocation> items = new ArrayList<>();
		StorageLocation external = null;
		// When external storage is not mounted, the list ends up empty.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			StorageLocation internal;
			File pub = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			internal = new StorageLocation(sm, StorageLocation.StorageType.PUBLIC, pub);
			items.add(internal);
			File[] files = context.getExternalFilesDirs(Environment.DIRECTORY_DOWNLOADS);
			// getExternalFilesDirs puts the primary volume at index 0 and secondary volumes after
			// it. Entries may be null, and isWritable rejects them.
			for (int i = 0, size = files.length; i < size; i++) {
				File dir = files[i];
				if (isWritable(dir)) {
					StorageLocation item = new StorageLocation(sm, (i == 0) ? StorageLocation.StorageType.APP_PRIVATE : StorageLocation.StorageType.APP, dir);
					if (i > 0) {
						items.add(item);
					} else {
						// Index 0 is held back so it can be appended after the others.
						external = item;
					}
				}
			}
		}

		// The app-private location goes last.
		if (external != null) {
			items.add(external);
		}
		
		// Swapping in a new list under the lock means readers see either the old list or the new
		// one, never a partial one.
		synchronized (this) {
			locations = items;
		}

		final int count = items.size();
		
		log("_findStorageLocations(): found " + count + " items");
	}
	
	
	@Nullable
	@SuppressWarnings("UnusedReturnValue")
	@RequiresApi(api = Build.VERSION_CODES.N)
	private StorageManager refreshVolumes(@NonNull Context context) {
		HashSet<String> uuids = new HashSet<>();
		StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		List<StorageVolume> volumes = (sm == null) ? null : sm.getStorageVolumes();
		if (volumes != null) {
			for (StorageVolume volume : volumes) {
				// Only removable volumes with a non-empty UUID and a mounted state are recorded;
				// the state comparison ignores case.
				if ((volume != null) && VolumeUtils.isRemovable(volume)) {
					String uuid = volume.getUuid();
					if (!TextUtils.isEmpty(uuid) && Environment.MEDIA_MOUNTED.equalsIgnoreCase(VolumeStateUtils.getState(volume))) {
						uuids.add(uuid);
					}
				}
			}
		}
		
		synchronized (this) {
			availableUuids = uuids;
		}
		
		return sm;
	}
	
	
	public void log(String message) {
		Logger2.logDebug(this, message);
	}
	
	private synchronized int size() {
		return locations.size();
	}
	
	private synchronized @Nullable StorageLocation locationAt(int index) {
		if ((index >= 0) && (index < locations.size())) {
			return locations.get(index);
		}
		
		return null;
	}
	
	public static int indexFor(@NonNull String path) {
		return INSTANCE.indexForPath(path);
	}
	
	// Picks the location whose parent path is the longest prefix of the given path.
	private synchronized int indexForPath(@NonNull String path) {
		int result = -1;
		int score = 0;
		int trackingIndex = 0;
		// The trailing separator stops "/a/bc" from matching a location whose parent is "/a/b". It
		// also lets a path equal to a parent match.
		if (!path.endsWith(File.separator)) {
			path += File.separator;
		}
		
		for (StorageLocation item : locations) {
			String location = item.parentPath + File.separator;
			if (path.startsWith(location)) {
				int length = location.length();
				// Only a strictly longer prefix wins, so on a tie the earlier index stays. Parents
				// "/storage" and "/storage/emulated/0" both prefix
				// "/storage/emulated/0/Download/x", and the second wins. No match returns -1.
				if (length > score) {
					result = trackingIndex;
					score = length;
				}
			}
			trackingIndex++;
		}
		
		return result;
	}
	
	@NonNull
	public static File getTorrentDir(@NonNull Context context) {
		// The directory is only named here, not created.
		File filesDir = context.getFilesDir();
		File result = new File(filesDir, "torrent");
		Logger2.printDebug(TAG, "getTorrentDir(): " + result.getAbsolutePath());
		return result;
	}
	
	public static boolean isInStorage(@NonNull String path) {
		return INSTANCE.isAppStorage(path);
	}
	
	private synchronized boolean isAppStorage(@NonNull String path) {
		for (StorageLocation item : locations) {
			if ((item != null) && item.isApp()) {
				// A plain string prefix test on the directory's absolute path, applied only to APP
				// and APP_PRIVATE entries.
				if (path.startsWith(item.dir.getAbsolutePath())) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	private static long availableBytes(@NonNull File folder) {
		long external;
		try {
			StatFs stat = new StatFs(folder.getAbsolutePath());
			// Any StatFs failure, such as a missing folder, reports 0 bytes.
			external = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
		} catch (Exception ignore) {
			external = 0L;
		}
		return external;
	}
	
	public static boolean isWritable(@Nullable File dir) {
		return (dir != null) && dir.exists() && dir.canWrite();
	}
	
	public static boolean isUuidMounted(@NonNull String uuid) {
		return INSTANCE.containsUuid(uuid);
	}
	
	/**
	 * Reflects the last refreshVolumes call; below API 24 the set stays empty, so this is false.
	 */
	private synchronized boolean containsUuid(@NonNull String uuid) {
		return availableUuids.contains(uuid);
	}
	
	@NonNull
	public static String relativePath2(@NonNull String path) {
		return INSTANCE.relativePath(path);
	}
	
	@NonNull
	private synchronized String relativePath(@NonNull String path) {
		// The nested synchronized calls re-enter the same monitor.
		StorageLocation item = locationAt(indexForPath(path));
		if ((item != null) && item.removable) {
			// For removable locations only, strips the directory path plus one separator. With dir
			// "/mnt/sd/dl", path "/mnt/sd/dl/a.mp3" gives "a.mp3" and the directory itself gives
			// "". Paths in other locations come back unchanged.
			int skip = 1 + item.dir.getAbsolutePath().length();
			if (path.length() > skip) {
				return path.substring(skip);
			}
			return "";
		}
		
		return path;
	}

	@Override
	public @NonNull String tag() {
		return Logger2.tagOf(this);
	}
	
	/**
	 * Snapshot of one candidate directory; every field is computed once in the constructor,
	 * including free space.
	 */
	public static class StorageLocation {
		@NonNull public final File dir;
		@NonNull public final String parentPath;
		@NonNull public final String name;
		@NonNull public final String uuid;
		final public long availableBytes;
		final public boolean removable;
		@NonNull public final StorageType type;
		
		private StorageLocation(
				@Nullable StorageManager sm,
				StorageType type,
				@NonNull File dir) {
			String uuid = null;
			boolean check = false;
			boolean removable = false;
			// With a StorageManager, removability and UUID come from the volume holding dir; if no
			// volume is found, the entry is non-removable with no UUID.
			if ((sm != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
				StorageVolume volume = VolumeLookup.getStorageVolume(sm, dir);
				if (volume != null) {
					removable = VolumeUtils.isRemovable(volume);
					if (removable) {
						uuid = volume.getUuid();
					}
				}
			} else {
				check = true;
			}
			
			if (check) {
				// Without a StorageManager, removability comes from FileUtils.isRemovable on the
				// directory.
				removable = FileUtils.isRemovable(dir);
			}
			
			this.dir = dir;
			availableBytes = availableBytes(dir);
			this.removable = removable;
			this.type = type;

			String path = dir.getAbsolutePath();
			String parent = dir.getParentFile().getAbsolutePath();
			// A root parent ends with a separator. Trimming at that separator turns "/" into "",
			// so name becomes the path without its leading slash.
			if (parent.endsWith(File.separator)) {
				int head = parent.lastIndexOf(File.separatorChar);
				if (head >= 0) {
					parent = parent.substring(0, head);
				}
			}
			
			parentPath = parent;
			// "/storage/emulated/0/Download" gives parent "/storage/emulated/0" and name
			// "Download".
			name = path.substring(parent.length() + 1);
			
			// Without a StorageVolume, take the uuid from the third path segment if it has the form XXXX-XXXX.
			if (check && removable) {
				String[] pathParts = TextUtils.split(parent, "/");
				if ((pathParts != null) && (pathParts.length > 2)) {
					uuid = pathParts[2];
					// Splitting "/storage/X-Y/..." gives ["", "storage", "X-Y", ...], so index 2
					// is the segment after "storage". It is kept only if splitting it on '-'
					// yields two parts.
					pathParts = uuid.split("-");
				}
				
				if ((pathParts == null) || (pathParts.length != 2)) {
					uuid = null;
				}
			}
			
			// A missing UUID is stored as an empty string, never as null.
			this.uuid = (uuid == null) ? "" : uuid;
		}
		
		public boolean isApp() {
			// PUBLIC is the only type that is not an app type.
			return StorageType.APP.equals(type) || StorageType.APP_PRIVATE.equals(type);
		}
		
		public enum StorageType { APP, APP_PRIVATE, PUBLIC }
	}
}
