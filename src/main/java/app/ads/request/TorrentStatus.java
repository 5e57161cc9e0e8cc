package app.ads.request;

import androidx.annotation.NonNull;

/**
 * A torrent's state as the engine reports it; the engine sends the ordinal.
 */
public enum TorrentStatus {
	CHECKING_FILES, DOWNLOADING_METADATA, DOWNLOADING, FINISHED, SEEDING;

	@NonNull
	public static TorrentStatus fromOrdinal(int value) {
		TorrentStatus[] values = values();
		return value >= 0 && value < values.length ?
			values[value] : DOWNLOADING;
	}
}
