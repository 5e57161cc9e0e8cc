/*
 * Loads album and track artwork through Picasso, either into ImageViews or into a private bitmap
 * cache. loadAlbumArt and loadWithFallback return a cached bitmap at once when one exists;
 * otherwise they return null and start an asynchronous load. That load's target stores the bitmap
 * in the cache and reports to a LoadCallback. The display methods hand Picasso a file, a key
 * string or a MediaStore album-art URI, with an optional placeholder resource. Ids equal to those
 * set by setIgnored are never read from or written to the private cache.
 */
package app.ads.request;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.squareup.picasso.Callback;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AlbumArtLoader {
	/**
	 * Picasso's LruCache counts bytes, so this holds about 2 MiB of bitmaps. Only targets built by
	 * createTarget write to it, under keys such as "a#7\n" or "t#7\n".
	 */
	private static final LruCache cache = new LruCache(2 * 1024 * 1024);

	/**
	 * Picasso keeps targets only weakly; pending ones are held here until they complete.
	 */
	private static final Set<Target> pendingTargets = Collections.synchronizedSet(new HashSet<Target>());
	
	/**
	 * These ids are treated as absent. Static longs start at 0, so id 0 is skipped until
	 * setIgnored changes them. They are read on every lookup and again when a target completes.
	 */
	private static long ignoredTrackId;
	private static long ignoredAlbumId;
	
	/**
	 * Empties the entire cache, not only the entries for the given ids.
	 */
	public static void setIgnored(long trackId, long albumId) {
		ignoredTrackId = trackId;
		ignoredAlbumId = albumId;
		cache.clear();
	}

	/**
	 * Picks the key the same way a completed target would have stored it: the album key unless the
	 * album id is ignored, else the track key. If both ids are ignored, nothing is removed. For
	 * example, with ignored ids 0 and 0, evict(5, 0) clears "t#5". clearKeyUri matches the bare
	 * key followed by the '\n' separator that set appends.
	 */
	public static void evict(long trackId, long albumId) {
		String key = "";
		if (albumId != ignoredAlbumId) {
			key = albumKey(albumId);
		}
		if (key.isEmpty() && trackId != ignoredTrackId) {
			key = trackKey(trackId);
		}
		if (!key.isEmpty()) {
			cache.clearKeyUri(key);
		}
	}
	
	/**
	 * Base MediaStore album-art URI; albumArtUri appends the album id, so id 12 gives
	 * ".../albumart/12".
	 */
	private static final Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
	
	private static Uri albumArtUri(long albumId) {
		return ContentUris.withAppendedId(albumArtUri, albumId);
	}
	
	/**
	 * Drops Picasso's own memory-cached copy of the file so the next display reloads it; the
	 * private cache is left as it is.
	 */
	public static void invalidateFile(@NonNull File file) {
		Picasso.get().invalidate(file);
	}
	
	
	/**
	 * Receives results of background loads started by loadAlbumArt and loadWithFallback; every
	 * call comes from a Target built in createTarget.
	 */
	public interface LoadCallback {
		void onLoaded(long trackId, long albumId, @NonNull Bitmap bitmap);
		void onPrepare(long trackId, long albumId, @Nullable Drawable placeHolderDrawable);
		void onFailed(long trackId, long albumId, @Nullable Drawable errorDrawable);
	}
	
	public interface ErrorCallback {
		void onError(Exception e);
	}
	
	/**
	 * Returns the cached album bitmap or null. On null, the callback later gets onPrepare and then
	 * onLoaded or onFailed, unless the album id is ignored.
	 */
	@Nullable
	public static Bitmap loadAlbumArt(long trackId, long albumId, @Nullable LoadCallback callback) {
		return fetchAlbumArt(trackId, albumId, callback);
	}
	
	/**
	 * Like loadAlbumArt, but it also checks the track cache and loads from the given file instead
	 * of the album URI.
	 */
	@Nullable
	public static Bitmap loadWithFallback(long trackId, long albumId, @Nullable File file, @Nullable LoadCallback callback) {
		return fetchWithFallback(trackId, albumId, file, callback);
	}
	
	/**
	 * The path is resolved with FileUtils.findFile; a null result shows only the placeholder. Load
	 * errors reach callback, and success is not reported.
	 */
	public static void displayPathWithCallback(@NonNull ImageView imageView, @Nullable String path, @DrawableRes int placeholderId, @NonNull ErrorCallback callback) {
		File file = FileUtils.findFile(path);
		CallbackAdapter adapter = new CallbackAdapter(callback);
		showFile(imageView, file, placeholderId, adapter);
	}
	
	/**
	 * Loads straight from the MediaStore URI, bypassing both the ignored ids and the private
	 * cache.
	 */
	public static void displayAlbumArt(@NonNull ImageView imageView, long albumId, @DrawableRes int placeholderId) {
		applyRequest(imageView, Picasso.get().load(albumArtUri(albumId)), placeholderId, null);
	}
	
	public static void displayFile(@NonNull ImageView imageView, @Nullable File file, @DrawableRes int placeholderId) {
		showFile(imageView, file, placeholderId, null);
	}
	
	/**
	 * A null or empty key shows only the placeholder; otherwise Picasso loads the key as a path or
	 * URI string.
	 */
	public static void displayKeyWithCallback(@NonNull ImageView imageView, @Nullable String key, @DrawableRes int placeholderId, @NonNull ErrorCallback callback) {
		CallbackAdapter adapter = new CallbackAdapter(callback);
		showKey(imageView, key, placeholderId, adapter);
	}
	
	public static void displayPath(@NonNull ImageView imageView, @Nullable String path, @DrawableRes int placeholderId) {
		File file = FileUtils.findFile(path);
		showFile(imageView, file, placeholderId, null);
	}
	
	
	@NonNull
	private static String albumKey(long albumId) {
		// Album and track keys use distinct prefixes so equal numeric ids never collide: album 7
		// is "a#7" and track 7 is "t#7".
		return "a#" + albumId;
	}
	
	@NonNull
	private static String trackKey(long trackId) {
		return "t#" + trackId;
	}
	
	@Nullable
	private static Bitmap getCachedAlbum(long albumId) {
		return getCached(albumKey(albumId));
	}
	
	@Nullable
	private static Bitmap getCachedTrack(long trackId) {
		return getCached(trackKey(trackId));
	}
	
	@Nullable
	private static Bitmap getCached(@NonNull String key) {
		// Appends the same '\n' that createTarget adds when storing.
		return cache.get(key + '\n');
	}
	
	@Nullable
	private static Bitmap fetchAlbumArt(long trackId, long albumId, @Nullable LoadCallback callback) {
		// For the ignored album id, both the lookup and the load are skipped, so the method
		// returns null and no callback fires.
		Bitmap cached = albumId != ignoredAlbumId ? getCachedAlbum(albumId) : null;
		if (cached == null && albumId != ignoredAlbumId) {
			// The bitmap reaches callers only through the callback and through later cache hits.
			Picasso.get()
				.load(albumArtUri(albumId))
				.into(createTarget(trackId, albumId, callback));
		}
		return cached;
	}
	
	@Nullable
	private static Bitmap fetchWithFallback(long trackId, long albumId, @Nullable File file, @Nullable LoadCallback callback) {
		Bitmap result = null;
		if (albumId != ignoredAlbumId) {
			result = getCachedAlbum(albumId);
		}
		
		// The track cache is consulted only after an album miss, and each ignored id skips its own
		// lookup.
		if (result == null && trackId != ignoredTrackId) {
			result = getCachedTrack(trackId);
		}
		
		// A miss with no file starts nothing and never calls back.
		if ((result == null) && (file != null)) {
			Picasso.get()
				.load(file)
				.into(createTarget(trackId, albumId, callback));
		}
		
		return result;
	}
	
	@NonNull
	private static Target createTarget(long trackId, long albumId, @Nullable LoadCallback callback) {
		// The cache key is chosen when the load finishes, not now. A setIgnored call in between
		// therefore changes where the bitmap is stored.
		Target target = new Target() {
			@Override
			public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
				// The target is removed first, so it is released even when bitmap is null and
				// nothing is cached or reported.
				pendingTargets.remove(this);
				if (bitmap != null) {
					String key = null;
					// The album key wins, as in evict. Album 3 stores under "a#3\n"; with album 3
					// ignored and track 9 not, the bitmap goes under "t#9\n".
					if (albumId != ignoredAlbumId) {
						key = albumKey(albumId);
					} else if (trackId != ignoredTrackId) {
						key = trackKey(trackId);
					}
					if (key != null) {
						cache.set(key + '\n', bitmap);
					}
	
					if (callback != null) {
						callback.onLoaded(trackId, albumId, bitmap);
					}
				}
			}

			@Override
			public void onBitmapFailed(Exception e, Drawable errorDrawable) {
				pendingTargets.remove(this);
				if (callback != null) {
					callback.onFailed(trackId, albumId, errorDrawable);
				}
			}

			@Override
			public void onPrepareLoad(Drawable placeHolderDrawable) {
				if (callback != null) {
					callback.onPrepare(trackId, albumId, placeHolderDrawable);
				}
			}
		};
		// The target is registered before it is returned, so the strong reference already exists
		// when into() hands it to Picasso.
		pendingTargets.add(target);
		return target;
	}
	
	private static void showFile(@NonNull ImageView imageView, @Nullable File file, @DrawableRes int imageResId, @Nullable CallbackAdapter adapter) {
		// A null file skips the file load and shows only the placeholder.
		if (file == null) {
			setPlaceholder(imageView, imageResId, adapter);
		} else {
			RequestCreator creator = Picasso.get().load(file);
			applyRequest(imageView, creator, imageResId, adapter);
		}
	}
	
	private static void showKey(@NonNull ImageView imageView, @Nullable String key, @DrawableRes int imageResId, @Nullable CallbackAdapter adapter) {
		if (TextUtils.isEmpty(key)) {
			setPlaceholder(imageView, imageResId, adapter);
		} else {
			RequestCreator creator = Picasso.get().load(key);
			applyRequest(imageView, creator, imageResId, adapter);
		}
	}
	
	private static void applyRequest(@NonNull ImageView imageView, @NonNull RequestCreator creator, @DrawableRes int imageResId, @Nullable CallbackAdapter adapter) {
		// Resource id 0 means no placeholder is set for the request.
		if (imageResId != 0) {
			creator.placeholder(imageResId);
		}
		
		creator.into(imageView, adapter);
	}
	
	private static void setPlaceholder(@NonNull ImageView imageView, @DrawableRes int imageResId, @Nullable CallbackAdapter adapter) {
		// With id 0, nothing is loaded and the adapter is never called, so the view keeps its
		// current image.
		if (imageResId != 0) {
			Picasso.get().load(imageResId).into(imageView, adapter);
		}
	}
	
	
	/**
	 * Adapts Picasso's Callback to ErrorCallback: errors are forwarded and success is dropped.
	 */
	private static final class CallbackAdapter implements Callback {
		@NonNull
		private final ErrorCallback callback;
	
		CallbackAdapter(@NonNull ErrorCallback callback) {
			this.callback = callback;
		}
	
		@Override
		public void onSuccess() {
			/* Image loaded successfully */
		}
	
		@Override
		public void onError(Exception e) {
			callback.onError(e);
		}
	}
}
