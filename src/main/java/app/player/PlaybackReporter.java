/*
 * Sends playback analytics through EventTracker for one player session: codec info on first play
 * and on errors, the first player error, and for streaming sessions a 20-second heartbeat loop
 * plus durations between state changes. The playReported and errorReported flags make the play and
 * error events one-shot per instance. The heartbeat runs on the Handler of the constructing
 * thread's Looper: resumeHeartbeat posts a HeartbeatTask, which calls runHeartbeat and then
 * sendHeartbeat, which reports and posts the next one; cancelHeartbeat removes every pending post.
 */
package app.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.analytics.EventTracker;

import com.brinodex.app.playerservice.PlaybackState;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackException;

import java.util.concurrent.TimeUnit;

public class PlaybackReporter {

    /**
     * 20 s is 20000 ms; sendHeartbeat reports it as 20000 / 1000 = 20.
     */
    private static final long heartbeatInterval = TimeUnit.SECONDS.toMillis(20L);

    private final boolean streaming;

    private boolean buffering;
    private boolean wasPlaying;

    private boolean paused;
    private boolean playReported;
    private boolean errorReported;
    private long lastChangeTime;
    /**
     * Bound to the Looper of the thread that constructs the reporter, so heartbeats run on that
     * thread.
     */
    private final Handler handler = new Handler(Looper.myLooper());
    @NonNull
    private final Context context;

    public PlaybackReporter(@NonNull Context context, boolean streaming) {
        this.context = context;
        this.streaming = streaming;
    }

    public static void runHeartbeat(PlaybackReporter reporter) {
        reporter.sendHeartbeat();
    }

    private void reportEvent(@NonNull String event, @NonNull String detail,
                             @Nullable Format format) {
        // For example, reportAudioCodec("play", null) sends event play, detail audio_codec and
        // value unknown; a non-null format sends its codecs string as it is.
        EventTracker.reportEventDetail(context, event, detail,
                format == null ? "unknown" : format.codecs);
    }

    private void reportAudioCodec(@NonNull String event, @Nullable Format audioFormat) {
        this.reportEvent(event, "audio_codec", audioFormat);
    }

    private void reportVideoCodec(@NonNull String event, @Nullable Format videoFormat) {
        this.reportEvent(event, "video_codec", videoFormat);
    }

    private void scheduleHeartbeat(){
        handler.postDelayed(new HeartbeatTask(this), heartbeatInterval);
    }

    /**
     * Each heartbeat posts the next one, so the loop keeps going until cancelHeartbeat runs.
     */
    private void sendHeartbeat(){
        EventTracker.reportDuration(context, "video_streaming_heartbeat_duration",
                heartbeatInterval / 1000L);
        this.scheduleHeartbeat();
    }

    @NonNull
    private String errorEventName() {
        return streaming ? "streaming_error" : "play_error";
    }

    public void resumeHeartbeat() {
        // Non-streaming sessions never start the loop; each call posts another chain, so repeated
        // calls without a cancel run several chains at once.
        if (streaming) {
            this.scheduleHeartbeat();
        }
    }

    public void cancelHeartbeat() {
        // A null token removes all callbacks and messages of this handler, including any pending
        // HeartbeatTask.
        handler.removeCallbacksAndMessages(null);
    }

    public void onPlayerError(@NonNull PlaybackException error) {
        // Only the first error per instance is reported; the flag is set before the tracker call,
        // so a throwing call also ends reporting, and any exception in this block is swallowed.
        if (!errorReported) {
            try {
                String key;
                // Every error code other than the three listed maps to error_unknown.
                switch (error.errorCode) {
                    case 1001:
                        key = "error_remote";
                        break;
                    case 1000:
                        key = "error_unexpected";
                        break;
                    case 4005:
                        key = "error_source";
                        break;
                    default:
                        key = "error_unknown";
                        break;
                }

                String msg = error.getMessage();
                errorReported = true;
                // The event is streaming_error or play_error; msg may be null.
                EventTracker.reportEventDetail(context, this.errorEventName(), key, msg);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Unlike onPlayerError, this method and reportVideoError are not one-shot: each call sends an
     * event.
     */
    public void reportAudioError(@Nullable Format audioFormat) {
        this.reportAudioCodec(this.errorEventName(), audioFormat);
    }

    public void reportVideoError(@Nullable Format videoFormat) {
        this.reportVideoCodec(this.errorEventName(), videoFormat);
    }

    public void reportPlayStart(@Nullable Format audioFormat, @Nullable Format videoFormat) {
        // One-shot: later calls are ignored even when they pass different formats.
        if (!playReported) {
            playReported = true;
            reportAudioCodec("play", audioFormat);
            reportVideoCodec("play", videoFormat);
        }
    }

    // Reports the time spent in a streaming session whenever the player state changes.
    public void onPlayerStateChanged(@NonNull PlaybackState state) {
        // buffering is only written here, from the current state on every call.
        if (streaming && !state.canSeek()) {
            // diff holds the current wall-clock time in milliseconds, not a difference.
            long diff = System.currentTimeMillis();
            // state is the imported PlaybackState type, which the single-type import puts ahead of
            // the enum of the same name in this package.
            boolean canPlay = state.canPrevious();
            boolean canSeek = state.canShuffle();
            buffering = state.canNext();
            // Reports the interval since the previous call only if that call left wasPlaying true
            // and paused false, and now canPlay differs from the old paused, buffering is set or
            // canSeek is false. Example: a call at t=1000 leaves wasPlaying true and paused false;
            // a call at t=6000 with canPlay true reports 5000.
            if (wasPlaying
                    && (canPlay != paused || buffering || !canSeek)
                    && !paused) {
                long timeDiff = diff - lastChangeTime;
                // The duration here is in milliseconds, while the heartbeat reports seconds.
                EventTracker.reportDuration(context,
                        "video_streaming_duration", timeDiff);
            }
            // These fields are updated on every call that passes the outer check, whether or not a
            // duration was sent; the first such call only sets them up, because wasPlaying starts
            // false.
            lastChangeTime = diff;
            paused = canPlay;
            wasPlaying = canSeek;
        }
    }
}
