/*
 * Holds one snapshot of player state for listeners: the current video id, whether a video is set
 * and loaded, the position in seconds and the shuffle flag. It also holds the player status that
 * the can* queries read. Every field but videoId is final, so other changes go through new
 * instances, such as the copy from withShuffleToggled.
 */
package com.brinodex.app.playerservice;

import androidx.annotation.NonNull;


public class PlaybackState {

    public long videoId;
    public final boolean hasVideo;
    public final boolean isVideoLoaded;
    public final int position;
    public final boolean shuffle;

    private final app.player.PlaybackState repeatMode;

    /**
     * Empty state with id 0, no video, position 0 and NONE status; PlayerServiceConnection returns
     * it while no service is bound.
     */
    PlaybackState() {
        this(0, false, false, 0, false, app.player.PlaybackState.NONE);
    }

    PlaybackState(long videoId, boolean hasVideo, boolean isVideoLoaded, int position,
                  boolean shuffle,
                  app.player.PlaybackState repeatMode) {
        this.videoId = videoId;
        this.hasVideo = hasVideo;
        this.isVideoLoaded = isVideoLoaded;
        this.position = position;
        this.shuffle = shuffle;
        this.repeatMode = repeatMode;
    }

    public boolean canPrevious() { return repeatMode.isBuffering(); }
    public boolean canNext() { return repeatMode.isDone(); }
    public boolean canSeek() { return repeatMode.isNone(); }
    public boolean canPlay() { return repeatMode.isPaused(); }
    public boolean canShuffle() { return repeatMode.isActive(); }

    /**
     * hasVideo is not compared here; states built in onPlaybackChanged give it the same value as
     * isVideoLoaded, so those still compare fully.
     */
    boolean sameState(@NonNull PlaybackState s) {
        return videoId == s.videoId &&
                isVideoLoaded == s.isVideoLoaded &&
                position == s.position &&
                shuffle == s.shuffle &&
                repeatMode.equals(s.repeatMode);
    }

    PlaybackState withShuffleToggled() {
        return new PlaybackState(videoId, hasVideo, isVideoLoaded, position, !shuffle, repeatMode);
    }
}
