/*
 * Runs the full-screen player for the shared current track. The track, its id, the mode index and
 * the paused, autoAdvance and prepared flags all live as statics in app.media.PlaybackState.
 * Commands go out through BaseApplication.playerState and the library's player controls. onCreate
 * draws the current track, builds the playlist popup and registers as the library's playback
 * listener. After that, each onItemSelected refreshes progress and icons, and it reloads art and
 * titles only when the playing id changes. Clicks and seek-bar releases set those shared flags
 * first, then send a service action or a notifyStatus request. The screen closes itself if the
 * current track becomes null.
 */
package com.brinodex.app.audioplayer.activity;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.brinodex.app.playerservice.PlayerServiceAction;
import com.brinodex.app.playerservice.PlaybackState;

import app.base.AboutLayoutIds;
import app.base.BaseApplication;
import app.base.LayoutIds;
import app.base.ResourceIds;
import app.base.ResourceIds2;
import app.media.MediaLibrary;
import app.media.MediaUtils;
import app.media2.MediaEntity;
import app.media2.TorrentUtils;
import app.playlist.PlaylistDialog;
import app.util2.Settings2;
import app.util2.TimeFormatKt;
import callback.SelectionListener;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Full-screen player for app.media.PlaybackState.currentTrack, with seek bar, repeat, previous/next, play/pause
 * and playlist popup.
 */
public class TrackDetailActivity extends AppCompatActivity implements View.OnClickListener, SelectionListener {


    private ImageView backgroundView;
    private ImageView artView;
    private TextView titleView;
    private TextView artistView;
    private SeekBar seekBar;
    private TextView positionText;
    private PlaylistDialog popup;
    /**
     * durationSec is the last total passed to updateProgress and is 0 until then; the seek bar
     * converts progress with it. positionSec is the last reported position.
     */
    private int durationSec, positionSec;
    private TextView durationView;
    private ImageView repeatButton;
    private ImageView previousButton;
    private ImageView nextButton;
    private ImageView playPauseButton;
    /**
     * Starts at 0, so the first callback with a real id counts as a new track and reloads art and
     * text.
     */
    private long lastTrackId;

    /**
     * Static bridge used by the popup's dismiss listener set up in onCreate.
     */
    public static void onPopupDismiss(TrackDetailActivity trackDetailActivity, DialogInterface di) {
        trackDetailActivity.onPopupDismissed(di);
    }

    private void setButtonEnabled(ImageView button, boolean enabled) {
        button.setEnabled(enabled);
        // A disabled button is drawn at 128 of 255, about half opacity.
        button.setImageAlpha(enabled ? 255 : 128);
    }

    /**
     * The mode changes first, so the icon, nav buttons, popup and play/pause icon all read the new
     * value.
     */
    private void cycleRepeat() {
        MediaUtils.cycleRepeatMode();
        MediaUtils.setRepeatBackground(repeatButton);
        updateNavButtons();
        popup.onRepeatModeChanged();
        updatePlayPauseIcon();
    }


    /**
     * Matches on app.media.PlaybackState.albumId. Returns null for a null or empty library or when no track
     * matches.
     */
    private MediaEntity findCurrentTrack() {
        MediaEntity[] tracks = MediaLibrary.getInstance().getTracks();
        if (tracks != null && tracks.length > 0) {
            for (MediaEntity track : tracks) {
                // Linear scan; the first track whose id equals the shared albumId wins.
                if (track.getId() == app.media.PlaybackState.albumId) {
                    return track;
                }
            }
        }
        return null;
    }

    private void onPopupDismissed(DialogInterface dialog) {
        updatePlayPauseIcon();
    }

    private void updateNavButtons() {
        MediaEntity[] tracks = BaseApplication.playerState.getVideos();
        MediaEntity track = app.media.PlaybackState.currentTrack;
        // In modes 1 and 2 both buttons stay enabled. Otherwise the ends of the player's list
        // decide: with ids [5, 8, 9] and current id 5, previous is disabled and next is enabled.
        // If the track or the list is null, the buttons keep their last state.
        if (app.media.PlaybackState.currentIndex == 2 || app.media.PlaybackState.currentIndex == 1) {
            setButtonEnabled(previousButton, true);
            setButtonEnabled(nextButton, true);
        } else if (track != null && tracks != null) {
            setButtonEnabled(previousButton, tracks[0].getId() != track.getId());
            setButtonEnabled(nextButton, tracks[tracks.length - 1].getId() != track.getId());
        }
    }


    private void loadArt(MediaEntity track) {
        long albumId = track.getRowId();

        // Cleared first so the previous track's cover is not shown while the new one loads.
        artView.setImageDrawable(null);

        // A row id of 0 means there is no album art, so the local file is used; without a file
        // both views get the placeholder and the backdrop is dimmed to 0.3.
        if (albumId == 0) {
            File artFile = track.getLocalFile();
            if (artFile == null) {
                Drawable placeholder = ContextCompat.getDrawable(this, ResourceIds.defaultAlbumArt);
                backgroundView.setImageDrawable(placeholder);
                backgroundView.setAlpha(0.3f);
                artView.setImageDrawable(placeholder);
            } else {
                // Alpha is reset to 1 because the view is reused and may still be dimmed from a
                // track without art.
                backgroundView.setAlpha(1);
                MediaUtils.loadFileImageWithPlaceholder(this, artView, artFile, ResourceIds.defaultAlbumArt);
                MediaUtils.loadFileImage(this, backgroundView, artFile);
            }

        } else {
            backgroundView.setAlpha(1);
            MediaUtils.loadAlbumArtWithPlaceholder(this, artView, albumId, ResourceIds.defaultAlbumArt);
            MediaUtils.loadAlbumArt(this, backgroundView, albumId);
        }

    }

    /**
     * Does nothing while there is no current track. The seek listener is installed again on every
     * call, replacing the old one.
     */
    private void loadCurrentTrack() {
        MediaEntity track = app.media.PlaybackState.currentTrack;
        if (track != null) {
            loadArt(track);
            titleView.setText(track.getMediaName());
            artistView.setText(track.getSavePath());
            setupSeekBar();
            MediaUtils.setRepeatBackground(repeatButton);
            PlaybackState ps = MediaUtils.currentPlayerState();
            positionSec = ps.position;
            updateProgress(positionSec, app.media.PlaybackState.currentTrack.getSeedCount());
        }
    }

    private void setupSeekBar() {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private int progressToSeconds(int progress) {
                // Maps 0–100 to seconds. With durationSec 200, progress 25 gives 0.25 × 200 = 50;
                // progress 0 gives 0; progress 100 or more gives the full 200.
                return progress < 1 ? 0 : (progress < 100 ? (int) ((progress / 100f) * durationSec) : durationSec);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Only drags update the text here; when updateProgress moves the bar, it has
                    // already written the text.
                    updatePositionText(progressToSeconds(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                app.media.PlaybackState.autoAdvance = false;
                int progress = progressToSeconds(seekBar.getProgress());
                // When not paused, the player is first pointed at app.media.PlaybackState.albumId (start it or
                // resume). The seek is sent after that request.
                if (!app.media.PlaybackState.paused) {
                    if (app.media.PlaybackState.albumId != MediaUtils.currentPlayerState().videoId) {
                        MediaLibrary.getInstance().getPlayerControls().notifyStatus(app.media.PlaybackState.albumId);
                    } else {
                        BaseApplication.playerState.sendAction(PlayerServiceAction.RESUME);
                    }
                }
                // The chosen position in seconds goes to playerState.setRepeatMode after any start
                // or resume request, and it is sent whether paused or not.
                BaseApplication.playerState.setRepeatMode(progress);
            }
        });
    }

    private void updatePlayPauseIcon() {
        // The paused flag shows the play icon; otherwise the pause icon is shown.
        playPauseButton.setBackgroundResource(app.media.PlaybackState.paused ? ResourceIds.playIcon : ResourceIds.pauseIcon);
    }

    @Override
    public void onItemSelected(@NonNull PlaybackState ps) {
        positionSec = ps.position;
        // Once no track is current, the screen closes instead of showing stale data.
        if (app.media.PlaybackState.currentTrack == null) {
            finish();
            return;
        }
        boolean newTrack = lastTrackId != ps.videoId;
        lastTrackId = ps.videoId;
        if (newTrack) {
            // The track is resolved again by the shared albumId, not by ps.videoId; if nothing
            // matches it becomes null and the progress update below is skipped.
            app.media.PlaybackState.currentTrack = findCurrentTrack();
            loadCurrentTrack();
            updateNavButtons();
        }
        if (app.media.PlaybackState.currentTrack != null) {
            updateProgress(positionSec, app.media.PlaybackState.currentTrack.getSeedCount());
        }
        MediaUtils.setRepeatBackground(repeatButton);
        if (newTrack) {
            popup.onTrackChanged();
        }
        if (ps.canNext()) {
            // When ps.canNext() holds, paused is cleared and the popup told; the assignment from
            // ps.canShuffle() below still has the final say.
            app.media.PlaybackState.setPaused(false);
            updatePlayPauseIcon();
            popup.onPlayStateChanged();
        }
        app.media.PlaybackState.paused = ps.canShuffle();
        updatePlayPauseIcon();
    }

    public void updateProgress(int progressSec, int totalSec) {
        // Duration text is only rewritten when the total changes, and it is empty for 0. With a 0
        // duration the bar is set to 0 rather than computing a percentage.
        if (durationSec != totalSec && durationView != null) {
            durationSec = totalSec;
            durationView.setText(durationSec > 0 ? TimeFormatKt.formatDuration(TimeUnit.SECONDS, durationSec) : "");
        }
        updatePositionText(progressSec);
        seekBar.setProgress(durationSec > 0 ? TorrentUtils.percentOf(progressSec, durationSec) : 0);
    }

    public void updatePositionText(int progressSec) {
        positionText.setText(TimeFormatKt.formatDuration(TimeUnit.SECONDS, progressSec));
    }

    @Override
    public void finish() {
        // Every close, including the back button and the close from onItemSelected, plays the
        // slide-back transition.
        super.finish();
        overridePendingTransition(AboutLayoutIds.slideBackAnim, AboutLayoutIds.slideOutAnim);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == ResourceIds2.backButton) {
            finish();
        } else if (viewId == ResourceIds2.repeatButton) {
            cycleRepeat();
        } else if (viewId == ResourceIds2.previousButton) {
            // Mode 1 plays a random track, mode 2 replays the app.media.PlaybackState.albumId track, and any
            // other mode sends PREVIOUS. All paths then set paused and redraw the icon.
            if (app.media.PlaybackState.currentIndex == 1) {
                app.media.PlaybackState.prepared = true;
                app.media.PlaybackState.autoAdvance = false;
                MediaUtils.playRandomTrack();
            } else if (app.media.PlaybackState.currentIndex == 2) {
                app.media.PlaybackState.autoAdvance = false;
                if (MediaLibrary.getInstance().getPlayerControls() != null)
                    MediaLibrary.getInstance().getPlayerControls().notifyStatus(app.media.PlaybackState.albumId);
            } else {
                app.media.PlaybackState.prepared = true;
                app.media.PlaybackState.autoAdvance = false;
                if (!app.media.PlaybackState.paused && MediaLibrary.getInstance().getPlayerControls() != null) {
                    MediaLibrary.getInstance().getPlayerControls().notifyStatus(app.media.PlaybackState.albumId);
                }
                BaseApplication.playerState.sendAction(PlayerServiceAction.PREVIOUS);
            }
            app.media.PlaybackState.setPaused(true);
            updatePlayPauseIcon();
        } else if (viewId == ResourceIds2.nextButton) {
            // Same three-way choice as previous, but the last case sends NEXT.
            if (app.media.PlaybackState.currentIndex == 1) {
                app.media.PlaybackState.prepared = true;
                app.media.PlaybackState.autoAdvance = false;
                MediaUtils.playRandomTrack();
            } else if (app.media.PlaybackState.currentIndex == 2) {
                app.media.PlaybackState.autoAdvance = false;
                if (MediaLibrary.getInstance().getPlayerControls() != null)
                    MediaLibrary.getInstance().getPlayerControls().notifyStatus(app.media.PlaybackState.albumId);
            } else {
                app.media.PlaybackState.prepared = true;
                app.media.PlaybackState.autoAdvance = false;
                if (!app.media.PlaybackState.paused && MediaLibrary.getInstance().getPlayerControls() != null) {
                    MediaLibrary.getInstance().getPlayerControls().notifyStatus(app.media.PlaybackState.albumId);
                }
                BaseApplication.playerState.sendAction(PlayerServiceAction.NEXT);
            }
            app.media.PlaybackState.setPaused(true);
            updatePlayPauseIcon();
        } else if (viewId == ResourceIds2.playPauseButton) {
            // When the paused flag is set, it is cleared and PAUSE is sent; otherwise the flag is
            // set and the track is started or resumed.
            if (app.media.PlaybackState.paused) {
                app.media.PlaybackState.setPaused(false);
                BaseApplication.playerState.sendAction(PlayerServiceAction.PAUSE);
            } else {
                app.media.PlaybackState.autoAdvance = false;
                app.media.PlaybackState.setPaused(true);
                // Starts the app.media.PlaybackState.albumId track when the player is on a different one;
                // otherwise it resumes.
                if (app.media.PlaybackState.albumId != MediaUtils.currentPlayerState().videoId && MediaLibrary.getInstance().getPlayerControls() != null)
                    MediaLibrary.getInstance().getPlayerControls().notifyStatus(app.media.PlaybackState.albumId);
                else BaseApplication.playerState.sendAction(PlayerServiceAction.RESUME);
            }
            updatePlayPauseIcon();
        } else if (viewId == ResourceIds2.playlistButton) {
            popup.open();
        }
    }

    @Deprecated
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.trackDetailLayout);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        backgroundView = findViewById(ResourceIds2.backgroundImage);
        artView = findViewById(ResourceIds2.coverArt);
        titleView = findViewById(ResourceIds2.trackTitle);
        artistView = findViewById(ResourceIds2.artistName);
        seekBar = findViewById(ResourceIds2.seekBar);
        positionText = findViewById(ResourceIds2.positionText);
        durationView = findViewById(ResourceIds2.durationText);
        repeatButton = findViewById(ResourceIds2.repeatButton);
        repeatButton.setOnClickListener(this);

        findViewById(ResourceIds2.backButton).setOnClickListener(this);

        previousButton = (ImageView) findViewById(ResourceIds2.previousButton);
        previousButton.setOnClickListener(this);

        nextButton = (ImageView) findViewById(ResourceIds2.nextButton);
        nextButton.setOnClickListener(this);

        playPauseButton = (ImageView) findViewById(ResourceIds2.playPauseButton);
        playPauseButton.setOnClickListener(this);

        findViewById(ResourceIds2.playlistButton).setOnClickListener(this);

        // The icon is drawn from the shared flag before the track loads.
        updatePlayPauseIcon();
        loadCurrentTrack();
        (popup = new PlaylistDialog(this)).setOnDismissListener(dialog -> onPopupDismiss(this, dialog));
        MediaLibrary.getInstance().setPlaybackListener(this);
        // Runs after loadCurrentTrack so it reads the current track and its list.
        updateNavButtons();

        boolean hasNavigationBar = Settings2.hasNavigationBar.get(BaseApplication.getAppContext());
        // When a navigation bar is reported, it is made transparent and hidden for the full-screen
        // look.
        if (hasNavigationBar) {
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            );
        }
    }
}
