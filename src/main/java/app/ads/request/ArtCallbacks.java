/*
 * Static methods with LoadCallback's onPrepare and onFailed parameters; both bodies are empty, so
 * calls have no effect.
 */
package app.ads.request;

import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

public final class ArtCallbacks {
	public static void onPrepare(
		AlbumArtLoader.LoadCallback callback,
		long trackId,
		long albumId,
		@Nullable Drawable placeholder
	) {
	}
	
	public static void onFailed(
		AlbumArtLoader.LoadCallback callback,
		long trackId,
		long albumId,
		@Nullable Drawable error
	) {
	}
}
