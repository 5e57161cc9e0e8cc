/*
 * onCreate reads the launching intent, shows its title, fills the torrent's video list and records
 * in playbackRequested whether the intent names a file. onStart registers as a listener, connects,
 * and posts a start task. FileInfoListener.startPlayerUpdates then either plays the requested
 * file, reattaches the running session paused, or finishes. playFromIntent clears that flag, so a
 * later restart only reattaches. Both onNewIntent and a pick from PlaylistHandler replace the
 * activity's intent before playing, because every later step reads getIntent(). onStop detaches
 * the view and disconnects.
 */
package com.brinodex.app.video.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.brinodex.app.R;
import com.brinodex.app.playerservice.PlaybackState;
import com.brinodex.app.playerservice.PlayerConnection;
import com.brinodex.app.video.view.VideoPlayerHorizationSetView;
import com.brinodex.app.video.view.VideoPlayerHorizationVideoListView;
import com.brinodex.btlib.model.FileDesc;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.ui.PlayerView;

import app.ads.request.FileType;
import app.ads.request.InfoHash;
import app.ads.request.Logger2;
import app.http.ActionCallback;
import app.http.StallState;
import app.media2.CursorReader;
import app.media2.FileEntry;
import app.media2.TorrentDatabase;
import app.media2.TorrentEntity;
import app.model.VideoItem;
import app.player.FileActionTask;
import app.player.PlaybackCallbacks;
import app.player.PlayerExtras;
import app.util2.Settings2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The internal video player. It binds to PlayerService through a PlayerConnection, hands it the
 * file named by the launching intent and shows the session's player in a PlayerView, with a
 * settings panel and a list of the torrent's other videos. When the file cannot be played, the
 * launching intent comes back as result 1, so the caller can try an external player.
 */
public class VideoPlayerActivity extends AppCompatActivity implements PlaybackCallbacks, ActionCallback {
    /** Result code that hands the file to an external player. */
    public static final int RESULT_PLAYBACK_FAILED = 1;

    private static final String TAG = Logger2.classTag(VideoPlayerActivity.class);
    /**
     * These two keys are private to this class; the hash, index, uri and remote flag use the
     * shared PlayerExtras keys.
     */
    private static final String EXTRA_PATH = "app.player.extra.PATH";
    private static final String EXTRA_LENGTH = "app.player.extra.LENGTH";

    /**
     * There is one connection per activity. The listener is added in onStart and removed in
     * onStop, pairing with connect and disconnect.
     */
    private final PlayerConnection connection = new PlayerConnection();
    private PlayerView playerView;
    private TextView titleView;
    private TextView bufferingView;
    private VideoPlayerHorizationSetView settingsPanel;
    private VideoPlayerHorizationVideoListView videoListPanel;
    private PlaylistHandler playlist;
    /**
     * Stays true while the launching intent's file has not been handed to the service yet;
     * playFromIntent clears it.
     */
    private boolean playbackRequested;

    /**
     * Brings the running player back to the front without asking for a new file.
     */
    @NonNull
    public static Intent createIntent(@NonNull Context context) {
        // With no EXTRA_FILE_INDEX, onNewIntent ignores this intent, so the existing screen only
        // comes forward.
        return new Intent(context, VideoPlayerActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    /**
     * Plays a torrent's file: streamed from the engine when no uri is given, else read from the
     * uri. A remote file is never resolved locally.
     */
    @NonNull
    public static Intent createPlaybackIntent(@NonNull Context context, @NonNull String relativePath,
                                              @NonNull InfoHash infoHash, int index, long fileLength,
                                              @Nullable Uri uri, boolean remote) {
        // EXTRA_FILE_INDEX is always set here, and its presence is what onCreate and onNewIntent
        // treat as a playback request.
        return new Intent(context, VideoPlayerActivity.class)
                .putExtra(EXTRA_PATH, relativePath)
                .putExtra(EXTRA_LENGTH, fileLength)
                .putExtra(PlayerExtras.EXTRA_FILE, infoHash)
                .putExtra(PlayerExtras.EXTRA_FILE_INDEX, index)
                .putExtra(PlayerExtras.EXTRA_URI, uri)
                .putExtra(PlayerExtras.EXTRA_SKIP_FILE, remote);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        playerView = findViewById(R.id.videoPlayerView);
        titleView = findViewById(R.id.videoTitle);
        bufferingView = findViewById(R.id.videoBuffering);
        settingsPanel = findViewById(R.id.videoSettingsPanel);
        videoListPanel = findViewById(R.id.videoListPanel);
        // The playlist must exist before showRequest, which loads it, and before the list panel's
        // click listener is wired to it.
        playlist = new PlaylistHandler(this);
        videoListPanel.setBottomVideosClickListener(new VideoSettingsForwarder(playlist));
        findViewById(R.id.videoSettingsButton).setOnClickListener(v -> settingsPanel.showPanel());
        findViewById(R.id.videoListButton).setOnClickListener(v -> {
            // Hides the settings panel first, so the two panels are never open at once.
            settingsPanel.hidePanel();
            videoListPanel.showPanel();
        });
        // This is read only once. A request that arrives later through onNewIntent plays directly
        // instead of waiting for the start task.
        playbackRequested = getIntent().hasExtra(PlayerExtras.EXTRA_FILE_INDEX);
        showRequest(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.hasExtra(PlayerExtras.EXTRA_FILE_INDEX)) {
            // The new intent is stored first, because playFromIntent, FileInfoListener and
            // returnToCaller all read getIntent().
            setIntent(intent);
            playFromIntent();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        connection.addListener(this);
        connection.connect(this);
        // The service connects on a later turn of the main loop.
        playerView.post(new VideoPlayerStartRunnable(this));
    }

    @Override
    protected void onStop() {
        connection.removeListener(this);
        // When the activity is finishing or background video is off, the repeat mode is set from
        // resumeAudioQueueAfterVideo.
        if (isFinishing() || !Settings2.playVideoInBackground.get(this)) {
            connection.setRepeatMode(Settings2.resumeAudioQueueAfterVideo.get(this));
        } else {
            // Keeps playing with its media notification.
            connection.setPlayWhenReady(true);
        }
        // The view is detached before disconnecting, so the player no longer draws into a stopped
        // activity.
        playerView.setPlayer(null);
        connection.disconnect(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Releases the settings panel's volume receiver before the activity goes away.
        settingsPanel.unregisterVolumeReceiver();
        super.onDestroy();
    }

    private void showRequest(@NonNull Intent intent) {
        final String path = intent.getStringExtra(EXTRA_PATH);
        final Uri uri = intent.getParcelableExtra(PlayerExtras.EXTRA_URI);
        // The title comes from the path's last segment, else the uri's last path segment, else
        // empty text. For example, the path "Show/ep1.mkv" shows "ep1.mkv".
        titleView.setText(path != null ? new File(path).getName() :
                uri != null && uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "");
        final InfoHash hash = intent.getParcelableExtra(PlayerExtras.EXTRA_FILE);
        // The title on screen becomes the list heading. The index is -1 when the intent carries
        // none.
        playlist.load(hash, intent.getIntExtra(PlayerExtras.EXTRA_FILE_INDEX, -1), titleView.getText().toString());
    }

    /**
     * Asks the service for the file of the current intent; a file that can't be set up goes back
     * to the caller.
     */
    private void playFromIntent() {
        // Cleared first, so a later start task does not play the same file again.
        playbackRequested = false;
        showRequest(getIntent());
        // setRepeatMode(false) runs only when a session is already playing.
        if (connection.isPlaying()) {
            connection.setRepeatMode(false);
        }
        // Built from the current intent, which onNewIntent or a playlist pick may have just
        // replaced.
        final FileInfoListener file = new FileInfoListener(this, getIntent());
        // A false result means the service could not set the file up, and the intent goes back to
        // the caller.
        if (connection.playQueueItem(file, false)) {
            connection.attachPlayerView(playerView);
        } else {
            Logger2.printError(TAG, "cannot play " + getIntent().getExtras());
            returnToCaller();
        }
    }

    private void returnToCaller() {
        // Copies every extra of the launching intent into the result, so the caller gets back the
        // path, length, hash, index, uri and remote flag.
        setResult(RESULT_PLAYBACK_FAILED, new Intent().putExtras(getIntent()));
        finish();
    }

    private void showBuffering() {
        // The label's number is getCurrentIndex(). A value above zero shows the label; zero or
        // less hides it.
        final int percent = connection.getCurrentIndex();
        bufferingView.setVisibility(percent > 0 ? View.VISIBLE : View.GONE);
        bufferingView.setText(getString(R.string.video_buffering, percent));
    }

    @Override
    public void onStateChanged(@NonNull PlaybackState state) {
        // Only states that carry video update the label.
        if (state.hasVideo) {
            showBuffering();
        }
    }

    @Override
    public void onStarted() {
        // Once playback has begun, the label is hidden whatever its last number was.
        bufferingView.setVisibility(View.GONE);
    }

    @Override
    public void onError(@NonNull PlaybackException error, boolean behindLiveWindow) {
        Logger2.printError(TAG, "playback failed: " + error.getMessage());
        // Every playback error hands the file back, whether or not it is behind the live window.
        returnToCaller();
    }

    /**
     * Shows while reading the torrent waits for data; called on the reading thread.
     */
    @Override
    public void onStallStateChanged(@NonNull InfoHash hash, int index, @NonNull StallState state, long since, long duration) {
        // This runs on the reading thread, and views may only change on the UI thread, so the work
        // is posted there.
        runOnUiThread(() -> {
            // STALLED always shows the label; any other state recomputes it through showBuffering.
            if (state == StallState.STALLED) {
                bufferingView.setVisibility(View.VISIBLE);
            } else {
                showBuffering();
            }
        });
    }

    @Override
    public void onPlayStarted(@Nullable Format audioFormat, @Nullable Format videoFormat) {
    }

    @Override
    public void onCodecChanged(boolean audioChanged, @Nullable Format audioFormat,
                               boolean videoChanged, @Nullable Format videoFormat) {
    }

    /**
     * The file to play as the service reads it from the launching intent; it hears when reading
     * the torrent waits for data.
     */
    public static final class FileInfoListener extends FileActionTask {
        FileInfoListener(@NonNull VideoPlayerActivity activity, @NonNull Intent intent) {
            // The activity fills two parameters. The last argument posts VideoPlayerStopRunnable
            // to the UI thread when it is invoked.
            super(activity, intent, activity, () -> activity.runOnUiThread(new VideoPlayerStopRunnable(activity)));
        }

        /**
         * Called once the service connected: a new file is played, else the running one is shown.
         */
        public static void startPlayerUpdates(@NonNull VideoPlayerActivity activity) {
            // A start task that arrives after finish() has been called does nothing.
            if (activity.isFinishing()) {
                return;
            }
            // A requested file is played; otherwise a running session is reattached; otherwise
            // there is nothing to show and the activity closes.
            if (activity.playbackRequested) {
                activity.playFromIntent();
            } else if (activity.connection.isPlaying()) {
                activity.connection.attachPlayerView(activity.playerView);
                // Reattaching shows the running video without resuming it.
                activity.connection.setPlayWhenReady(false);
            } else {
                activity.finish();
            }
        }

        public static void refreshPlayerInfo(@NonNull VideoPlayerActivity activity) {
            activity.showBuffering();
        }

        @Override
        public void handle(@NonNull FileDesc fileDesc) {
            // Only logs the size; setting up playback is left to the service.
            Logger2.printDebug(TAG, "streaming " + fileDesc.mFileSizeInBytes + " bytes");
        }

    }

    /**
     * The other videos of the playing file's torrent; picking one plays it.
     */
    public static final class PlaylistHandler {
        private final VideoPlayerActivity activity;
        /**
         * Runs parallel to the list sent to the panel: entry i here starts item i there.
         */
        private final List<Intent> requests = new ArrayList<>();

        PlaylistHandler(@NonNull VideoPlayerActivity activity) {
            this.activity = activity;
        }

        /**
         * This is a static entry point for click listeners. A position outside the list is
         * ignored.
         */
        public static void dispatchSelect(@NonNull PlaylistHandler owner, int position) {
            owner.select(position);
        }

        private void select(int position) {
            if (position >= 0 && position < requests.size()) {
                activity.videoListPanel.hidePanel(false);
                // Replacing the intent makes the title, the playback request and any failure
                // result all refer to the picked file.
                activity.setIntent(requests.get(position));
                activity.playFromIntent();
            }
        }

        void load(@Nullable InfoHash hash, int playing, @NonNull String title) {
            final List<VideoItem> items = new ArrayList<>();
            requests.clear();
            int selected = -1;
            // A null or empty hash skips the database and shows an empty list.
            final TorrentDatabase db = hash == null || hash.isEmpty() ? null : TorrentDatabase.getInstance();
            if (db != null) {
                final TorrentEntity torrent = db.torrentTable.findTorrentByHash(hash);
                if (torrent != null) {
                    for (FileEntry entry : db.fileTable.getFiles(torrent.getId(), true)) {
                        if (entry.getFileType() != FileType.VIDEO) {
                            continue;
                        }
                        final File file = CursorReader.resolveFile(torrent, entry);
                        // selected takes the position before the add, counted among videos only.
                        // If the entry with tier 2 is the first video kept, selected is 0.
                        if (entry.getTier() == playing) {
                            selected = items.size();
                        }
                        items.add(new VideoItem(entry.getFileName(), entry.getPath(), entry.getLength(), file.getAbsolutePath()));
                        // Mirrors createPlaybackIntent. A file uri is given only when
                        // entry.hasSize(); otherwise it is null, so the file is streamed from the
                        // engine.
                        requests.add(createPlaybackIntent(activity, entry.getPath(), hash, entry.getTier(),
                                entry.getLength(), entry.hasSize() ? Uri.fromFile(file) : null, torrent.isRemote()));
                    }
                }
                // The database reference is released whether or not the torrent was found.
                db.decRefCount();
            }
            // selected stays -1 when no video's tier matches the playing index.
            activity.videoListPanel.showVideoList(items, title, selected);
        }
    }
}
