package com.brinodex.app.playerservice;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Random;

import app.media2.MediaEntity;
import app.media2.TorrentDatabase;
import app.media2.DbTransaction2;

/**
 * Caches the play queue stored in the database and keeps its positions up to date.
 * All database operations are marked WorkerThread and must execute on a background thread.
 */
final class PlaybackQueue {
	private Random random;
	private MediaEntity[] tracks = null;

	@Nullable
	private MediaEntity findTrackById(long trackId) {
		// Ids of zero or below never match; callers must already hold this object's monitor.
		if (trackId > 0 && tracks != null) {
			for (MediaEntity track : tracks) {
				if (track.getId() == trackId) {
					return track;
				}
			}
		}
		return null;
	}

	private void setTracks(@Nullable MediaEntity[] values) {
		synchronized (this) {
			tracks = values;
		}
	}

	/**
	 * Swaps two array slots; equal indexes leave the array unchanged.
	 */
	private static void swap(Object[] values, int index1, int index2) {
		Object item1 = values[index1];
		Object item2 = values[index2];
		values[index1] = item2;
		values[index2] = item1;
	}

	/**
	 * Appends multiple tracks to the queue in order.
	 * Assigns incrementing position numbers to new tracks; skips tracks already in queue.
	 */
	@WorkerThread
	void addTracks(ArrayList<MediaEntity> tracks) {
		if (tracks != null && !tracks.isEmpty()) {
			TorrentDatabase db = TorrentDatabase.getInstance();
			if (db != null) {
				DbTransaction2 txn = new DbTransaction2(db);
				// New tracks continue after the highest position: with a maximum of 5, two new
				// tracks get 6 and 7.
				int pos = db.mediaTable.maxPlaySequence();
				for (MediaEntity track : tracks) {
					// A position of 0 marks a track that is not queued; tracks already queued keep
					// their place.
					if (track.getPriority() == 0) {
						track.setPriority(++pos);
						txn.update(track);
					}
				}
				txn.commit();
				db.decRefCount();
				refreshTracks();
			}
		}
	}

	/**
	 * Removes all tracks from the queue and resets position values to zero.
	 */
	@WorkerThread
	void clearQueue() {
		TorrentDatabase db = TorrentDatabase.getInstance();
		if (db != null) {
			Collection<MediaEntity> tracks = db.mediaTable.queryPlaylist();
			if (!tracks.isEmpty()) {
				DbTransaction2 txn = db.newTransaction();
				for (MediaEntity track : tracks) {
					track.setPriority(0);
					txn.update(track);
				}
				txn.commit();
			}
			db.decRefCount();
		}
		// The cache is cleared even if no database instance was available.
		setTracks(null);
	}

	/**
	 * Locates the queue position of a specific track by its ID.
	 */
	int indexOfTrack(long trackId) {
		synchronized (this) {
			if (trackId > 0 && tracks != null) {
				int index = 0;
				// Returns -1 for an unknown id, an id of zero or below, or an empty queue.
				for (int len = tracks.length; index < len; ++index) {
					if (tracks[index].getId() == trackId) {
						return index;
					}
				}
			}
			return -1;
		}
	}

	/**
	 * Returns the in-memory cached array of current queue tracks.
	 */
	MediaEntity[] getTracks() {
		synchronized (this) {
			// Returns the cached array itself, or null when the queue is empty.
			return tracks;
		}
	}

	/**
	 * Thread-safely retrieves a track from the in-memory queue by its ID.
	 */
	@Nullable
	MediaEntity getTrackById(long trackId) {
		synchronized (this) {
			return findTrackById(trackId);
		}
	}

	/**
	 * Reloads the in-memory queue cache from the database.
	 */
	@WorkerThread
	void refreshTracks() {
		MediaEntity[] result = null;
		TorrentDatabase db = TorrentDatabase.getInstance();
		if (db != null) {
			Collection<MediaEntity> tracks = db.mediaTable.queryPlaylist();
			int count = tracks.size();
			// An empty queue leaves the cache null, not an empty array.
			if (count > 0) {
				result = new MediaEntity[count];
				int pos = 0;
				for (MediaEntity track : tracks) {
					result[pos++] = track;
				}
			}
			db.decRefCount();
		}
		setTracks(result);
	}

	/**
	 * Randomizes the current queue order using Fisher-Yates shuffle algorithm.
	 * If currentId is non-zero, moves that track to the first position after shuffling.
	 */
	@WorkerThread
	boolean shuffleTracks(long currentId) {
		TorrentDatabase db = TorrentDatabase.getInstance();
		boolean reshuffled = false;
		if (db != null) {
			Collection<MediaEntity> tracks = db.mediaTable.queryPlaylist();
			int count = tracks.size();
			if (count > 0) {
				MediaEntity[] result = tracks.toArray(new MediaEntity[count]);
				int i = 0;
				int len = result.length;
				if (random == null) {
					random = new Random();
				}
				int pos = len;
				// nextInt(pos--) draws from 0 to pos-1 before decrementing; for three tracks it
				// swaps slot 2 with 0..2, then slot 1 with 0..1, then stops.
				while (pos > 1) {
					swap(result, pos - 1, random.nextInt(pos--));
				}
				// Putting the current track first lets playback continue without a jump; an id not
				// in the queue leaves the shuffled order as is.
				if (currentId != 0) {
					for (pos = 0; pos < len; ++pos) {
						if (result[pos].getId() == currentId) {
							if (pos > 0) {
								swap(result, 0, pos);
							}
							break;
						}
					}
				}
				DbTransaction2 txn = db.newTransaction();
				int max = result.length;
				pos = 0;
				while (i < max) {
					MediaEntity entity = result[i++];
					// Positions are rewritten from 1 in the new order, so there are no gaps or
					// duplicates.
					entity.setPriority(++pos);
					txn.update(entity);
				}
				txn.commit();
				reshuffled = true;
			}
			db.decRefCount();
		}
		if (reshuffled) {
			// The cache is rebuilt from the database only after a commit.
			refreshTracks();
		}
		return reshuffled;
	}

	/**
	 * Updates a track's rating in both the in-memory cache and the database.
	 */
	@WorkerThread
	boolean updateTrackRating(long trackId, int rating) {
		boolean applied = false;
		// Ratings of zero or below are rejected without touching the cache or the database.
		if (rating > 0) {
			TorrentDatabase db = TorrentDatabase.getInstance();
			if (db != null) {
				MediaEntity track;
				// The rating is set under the monitor, but the database write runs outside it.
				synchronized (this) {
					track = getTrackById(trackId);
					if (track != null) {
						track.setSeedCount(rating);
					}
				}
				if (track != null) {
					DbTransaction2 txn = db.newTransaction();
					txn.update(track);
					txn.commit();
					applied = true;
				}
				db.decRefCount();
			}
		}
		return applied;
	}
}
