/*
 * Enumerates media kinds and converts them to and from ordinals; any out-of-range int decodes to
 * NONE.
 */
package app.ads.request;

import androidx.annotation.NonNull;

public enum MediaType2 {
	/**
	 * Declaration order defines the ints: fromOrdinal(2) is VIDEO.
	 */
	NONE, AUDIO, VIDEO, MIXED;
	
	@NonNull
	public static MediaType2 fromOrdinal(int value) {
		MediaType2[] values = values();
		return value >= 0 && value < values.length ?
			values[value] : NONE;
	}
	
	public static int toInt(@NonNull MediaType2 type) {
		return type.ordinal();
	}
}
