/*
 * Holds playback state in static fields that many classes read and write: the selected id,
 * play-mode flags, lookup maps of tracks, artists and albums, and the current queue, track, index,
 * position and pause flag. The maps start empty and are never null.
 */
package app.media;

import androidx.annotation.NonNull;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;

import app.media2.MediaEntity;
import metrics.EventSnapshot;
import metrics.ScopeQuery;

public class PlaybackState {

    /**
     * PlayerTabsFragment matches entity ids against this value to find the current track, and
     * hides the mini player while it is 0.
     */
    public static long albumId;
    public static boolean autoAdvance = true;
    public static boolean repeatEnabled;

    @NonNull
    public static LinkedHashMap<Long, MediaEntity> tracksById = new LinkedHashMap<>();
    @NonNull
    public static TreeMap<String, EventSnapshot> artistsByName = new TreeMap<>();
    @NonNull
    public static TreeMap<String, ScopeQuery> albumsByName = new TreeMap<>();

    public static boolean prepared;
    public static MediaEntity currentTrack;
    public static int currentIndex;
    public static List<MediaEntity> queue;
    public static long lastPosition;
    public static boolean paused;

    public static void setPaused(boolean paused) {
        PlaybackState.paused = paused;
    }
}
