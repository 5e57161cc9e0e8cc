package com.brinodex.app.playerservice;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.android.exoplayer2.ui.PlayerView;

import app.ads.request.Logger2;
import app.ads.request.Taggable;

import app.media2.MediaEntity;

import app.player.FileActionTask;
import app.player.PlaybackCallbacks;
import app.player.PlayerListener;
import app.player.ServiceRunnable;

/**
 * Service that hosts the audio and video player engines and forwards
 * commands to them through a handler thread.
 */
public final class PlayerService extends Service implements Taggable {
	/**
	 * Bundle keys are prefixed with the class's simple name, for example "PlayerService.action".
	 */
	public static final String KEY_DURATION;
	public static final String KEY_PLAYLIST_ID;
	public static final String KEY_SEEK_TIME;
	public static final String KEY_TRACK_ID;
	public static final String KEY_TRACK_IDS;
	public static final String KEY_VIDEO_ID;
	private static final String KEY_ACTION;

	static {
		String simpleName = PlayerService.class.getSimpleName();
		KEY_ACTION = simpleName + ".action";
		KEY_DURATION = simpleName + ".duration";
		KEY_PLAYLIST_ID = simpleName + ".playlist_id";
		KEY_SEEK_TIME = simpleName + ".seektime";
		KEY_TRACK_ID = simpleName + ".track.id";
		KEY_TRACK_IDS = simpleName + ".track.ids";
		KEY_VIDEO_ID = simpleName + ".video.id";
	}

	/**
	 * Runs on the command thread: position and state events reload the audio playlist, and posted
	 * bundles are dispatched to both engines.
	 */
	private final PlaybackListener callback = new PlaybackListener() {
		@Override
		public void onPosition(long trackId) {
			notifyEngine();
		}

		@Override
		public void onStateChanged() {
			notifyEngine();
		}

		@Override
		public void onCommand(@NonNull Bundle bundle) {
			handleCommand(bundle);
		}
	};
	private AudioPlayerEngine audioEngine;
	private PlayerHandlerThread commandThread;
	private VideoPlayerEngine videoEngine;

	/**
	 * Asks the audio engine to reload its playlist.
	 */
	@WorkerThread
	private void notifyEngine() {
		BasePlayerService audio = getAudioEngine();
		if (audio != null) {
			audio.reloadPlaylist();
		}
	}

	/**
	 * Starts the command thread if the audio engine allows it.
	 */
	public static void requestStart(PlayerService service) {
		// Does nothing if the thread already exists, there is no audio engine, or the engine
		// refuses.
		service.startCommandThread();
	}

	/**
	 * Posts a duration update for a track to the command thread.
	 */
	@MainThread
	private void sendTrackDuration(long trackId, int duration) {
		// Non-positive durations and zero ids are dropped without posting.
		if (commandThread != null && duration > 0 && trackId != 0) {
			Bundle dataBundle = buildCommandBundle(PlayerServiceAction._UPDATE_TRACK_DURATION);
			dataBundle.putLong(KEY_TRACK_ID, trackId);
			dataBundle.putInt(KEY_DURATION, duration);
			commandThread.postMessage(dataBundle);
		}
	}

	/**
	 * Posts a duration update for a video to the command thread.
	 */
	@MainThread
	private void sendVideoDuration(long videoId, int duration) {
		if (commandThread != null && duration > 0 && videoId != 0) {
			Bundle dataBundle = buildCommandBundle(PlayerServiceAction._UPDATE_VIDEO_DURATION);
			dataBundle.putLong(KEY_VIDEO_ID, videoId);
			dataBundle.putInt(KEY_DURATION, duration);
			commandThread.postMessage(dataBundle);
		}
	}

	/**
	 * Constructs a command bundle with the specified action type.
	 */
	@NonNull
	private Bundle buildCommandBundle(@NonNull PlayerServiceAction action) {
		Bundle dataBundle = new Bundle();
		// The action travels as its enum ordinal, so reordering PlayerServiceAction changes the
		// meaning of bundles already posted.
		dataBundle.putInt(KEY_ACTION, action.ordinal());
		return dataBundle;
	}

	/**
	 * Retrieves the audio playback engine instance.
	 */
	private AudioPlayerEngine getAudioEngine() {
		AudioPlayerEngine engine;
		// Engine fields are written on the main thread and read from the command thread, so every
		// access goes through this monitor.
		synchronized (this) {
			engine = audioEngine;
		}
		return engine;
	}

	/**
	 * Retrieves the video playback engine instance.
	 */
	private synchronized VideoPlayerEngine getVideoEngine() {
		return videoEngine;
	}

	/**
	 * Processes incoming playback commands for both audio and video engines on the handler thread.
	 */
	@WorkerThread
	private void handleCommand(@NonNull Bundle bundle) {
		// A bundle without an action reads as -1; if no action resolves, the bundle is ignored.
		PlayerServiceAction action = PlayerServiceAction.fromOrdinal(bundle.getInt(KEY_ACTION, -1));
		if (action != null) {
			BasePlayerService audio = getAudioEngine();
			VideoPlayerSession video = getVideoEngine();

			// Both engines get every command, so each must ignore actions that are not its own.
			if (audio != null) {
				audio.handleCommand(action, bundle);
			}
			if (video != null) {
				video.handleVideoAction(action, bundle);
			}
		}
	}

	/**
	 * Creates and starts the command thread once, if the audio engine allows it.
	 */
	private void startCommandThread() {
		BasePlayerService audio = getAudioEngine();
		// A null commandThread means every post method below silently drops its command.
		if (audio != null && audio.prepare() && commandThread == null) {
			commandThread = new PlayerHandlerThread(callback);
			commandThread.start();
		}
	}

	/**
	 * Posts a seek command for the given position.
	 */
	@MainThread
	public void seekTo(int pos) {
		// Negative seek positions are dropped.
		if (commandThread != null && pos >= 0) {
			Bundle dataBundle = buildCommandBundle(PlayerServiceAction.SEEK);
			dataBundle.putInt(KEY_SEEK_TIME, pos);
			commandThread.postMessage(dataBundle);
		}
	}

	/**
	 * Sends a simple playback control command to the command thread.
	 */
	@MainThread
	public void sendCommand(@NonNull PlayerServiceAction action) {
		if (commandThread != null) {
			Bundle dataBundle = buildCommandBundle(action);
			commandThread.postMessage(dataBundle);
		}
	}

	void setAudioEngine(AudioPlayerEngine engine) {
		synchronized (this) {
			audioEngine = engine;
		}
	}

	void setVideoEngine(VideoPlayerEngine engine) {
		synchronized (this) {
			videoEngine = engine;
		}
	}

	/**
	 * Prepares the video engine, if there is one.
	 */
	@MainThread
	public boolean prepareVideo(boolean autoPlay) {
		PlaybackSessionController engine = getVideoEngine();
		return engine != null && engine.activateSession(this, autoPlay);
	}

	/**
	 * Starts video playback of a file; hands playback back to the audio engine if it fails.
	 */
	@MainThread
	public boolean startPlayback(@NonNull FileActionTask file, @NonNull PlaybackCallbacks listener, boolean autoPlay) {
		// Audio is suspended before video starts so the two engines never play at once.
		PlaybackSessionController audio = getAudioEngine();
		if (audio != null) {
			audio.pauseSession();
		}

		VideoPlayerEngine video = getVideoEngine();
		boolean playbackSuccess = false;
		boolean needsVideoEngine = video == null;
		if (needsVideoEngine) {
			video = new VideoPlayerEngine();
			setVideoEngine(video);
		}
		if (video.setupVideoSession(file) && video.attachListener(listener, autoPlay)) {
			playbackSuccess = true;
		}
		if (playbackSuccess) {
			sendCommand(PlayerServiceAction._DETERMINE_VIDEO);
		} else {
			// Only an engine created by this call is torn down; an existing engine is left in
			// place after a failure.
			if (needsVideoEngine) {
				video.releasePlayer();
				setVideoEngine(null);
			}
			// The audio engine is read again because onDestroy may have cleared it meanwhile.
			audio = getAudioEngine();
			if (audio != null) {
				audio.resumeSession(this, true);
			}
		}
		return playbackSuccess;
	}

	/**
	 * Releases the video engine and hands playback back to the audio engine.
	 */
	@MainThread
	public void switchTrack(@NonNull PlaybackCallbacks listener, boolean isVideo) {
		VideoPlayerEngine video = getVideoEngine();
		if (video != null) {
			video.releasePlayer();
			video.removeListener(listener);
		}
		PlaybackSessionController audio = getAudioEngine();
		if (audio != null) {
			audio.resumeSession(this, isVideo);
		}
	}

	@MainThread
	public void applyTrackSettings(@NonNull PlayerListener settings) {
		BasePlayerService audio = getAudioEngine();
		if (audio != null) {
			audio.removeListener(settings);
		}
	}

	@MainThread
	public void setVideoSource(@NonNull PlaybackCallbacks file) {
		VideoPlayerSession video = getVideoEngine();
		if (video != null) {
			video.removeListener(file);
		}
	}

	/**
	 * Passes the player view to the video engine.
	 */
	@MainThread
	boolean attachView(@Nullable PlayerView view) {
		PlaybackSessionController engine = getVideoEngine();
		return engine != null && engine.attachView(view);
	}

	/**
	 * Removes all tracks from the current playback queue.
	 */
	@MainThread
	public void clearTracks() {
		if (commandThread != null) {
			commandThread.postMessage(buildCommandBundle(PlayerServiceAction.CLEAR_TRACKS));
		}
	}

	public void logMessage(String s) {
		Logger2.log(this, s);
	}

	/**
	 * Retrieves the current state of the audio player.
	 */
	@MainThread
	@NonNull
	public PlaybackState getAudioState() {
		PlaybackSessionController session = getAudioEngine();
		return session == null ? new PlaybackState() : session.currentState();
	}

	/**
	 * Returns the current playback queue as an array.
	 */
	@MainThread
	public MediaEntity[] getTrackQueue() {
		BasePlayerService audio = getAudioEngine();
		// Returns null when there is no audio engine, not an empty array.
		return audio == null ? null : audio.getPlaylistArray();
	}

	/**
	 * Gets the playback state of the currently active video engine.
	 */
	@MainThread
	int getVideoState() {
		VideoPlayerSession video = getVideoEngine();
		// Returns 0 when there is no video engine.
		return video == null ? 0 : video.getRendererState();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder();
	}

	@Override
	public void onCreate() {
		logMessage("onCreate()");
		super.onCreate();

		if (getAudioEngine() == null) {
			AudioPlayerEngine audio = new AudioPlayerEngine();
			setAudioEngine(audio);
			audio.postOnHandler(new ServiceRunnable(this));
		}
	}

	@Override
	public void onDestroy() {
		logMessage("onDestroy()");
		// The thread is stopped first so no queued command reaches an engine being released.
		if (commandThread != null) {
			commandThread.quit();
			commandThread = null;
		}

		VideoPlayerSession video = getVideoEngine();
		PlaybackSessionController audio = getAudioEngine();

		if (video != null) {
			// The field is cleared before release so concurrent getters see null instead of a
			// released engine.
			setVideoEngine(null);
			video.releasePlayer();
		}
		if (audio != null) {
			setAudioEngine(null);
			audio.releasePlayer();
		}
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning false means onRebind is never called for later binds.
		return false;
	}

	/**
	 * Returns the current playback state of the video player engine.
	 */
	@MainThread
	@NonNull
	public PlaybackState getPlaybackState() {
		PlaybackSessionController session = getVideoEngine();
		return session == null ? new PlaybackState() : session.currentState();
	}

	/**
	 * Pauses the currently active video playback session.
	 */
	@MainThread
	public void pausePlayback() {
		PlaybackSessionController video = getVideoEngine();
		if (video != null) {
			PlaybackSessionController.pausePlayback(video);
		}
	}

	/**
	 * Checks whether the video engine is currently playing content.
	 */
	@MainThread
	boolean isVideoPlaying() {
		VideoPlayerSession session = getVideoEngine();
		return session != null && session.isPlayingNow();
	}

	@Override
	public String tag() {
		return Logger2.tagOf(this);
	}

	/**
	 * Posts a jump command for the given playlist id.
	 */
	@MainThread
	public void jumpTo(long playlistId) {
		if (commandThread != null) {
			Bundle dataBundle = buildCommandBundle(PlayerServiceAction.JUMP_TO);
			dataBundle.putLong(KEY_PLAYLIST_ID, playlistId);
			commandThread.postMessage(dataBundle);
		}
	}

	/**
	 * Plays a single specific track by its ID.
	 */
	@MainThread
	public void playTrack(long trackId) {
		if (commandThread != null) {
			Bundle dataBundle = buildCommandBundle(PlayerServiceAction.PLAY_TRACK);
			dataBundle.putLong(KEY_TRACK_ID, trackId);
			commandThread.postMessage(dataBundle);
		}
	}

	/**
	 * Plays a list of tracks by their IDs.
	 */
	@MainThread
	public void playTrackList(@NonNull long[] trackIds) {
		// Empty id arrays are dropped without posting.
		if (commandThread != null && trackIds.length > 0) {
			Bundle dataBundle = buildCommandBundle(PlayerServiceAction.PLAY_TRACKS);
			dataBundle.putLongArray(KEY_TRACK_IDS, trackIds);
			commandThread.postMessage(dataBundle);
		}
	}

	@MainThread
	public void applyAudioSettings(@NonNull PlayerListener settings) {
		BasePlayerService audio = getAudioEngine();
		if (audio != null) {
			audio.addListener(settings);
		}
	}

	@MainThread
	public void queueVideo(@NonNull PlaybackCallbacks queueItems) {
		VideoPlayerSession video = getVideoEngine();
		if (video != null) {
			video.addListener(queueItems);
		}
	}

	final class LocalBinder extends Binder {
		@NonNull
		public PlayerService getService() {
			return PlayerService.this;
		}
	}

	/**
	 * Routes duration reports from the audio engine onto the command thread.
	 */
	private class AudioPlayerEngine extends BasePlayerService {
		AudioPlayerEngine() {
			super(PlayerService.this);
		}

		@Override
		protected void applyTrackDuration(long trackId, int duration) {
			sendTrackDuration(trackId, duration);
		}
	}

	/**
	 * Routes the video engine's seekVideo reports onto the command thread as duration updates.
	 */
	private class VideoPlayerEngine extends VideoPlayerSession {
		VideoPlayerEngine() {
			super(PlayerService.this);
		}

		@Override
		protected void seekVideo(long trackId, int duration) {
			sendVideoDuration(trackId, duration);
		}
	}
}
