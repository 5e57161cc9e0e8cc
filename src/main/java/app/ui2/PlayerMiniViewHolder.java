/*
 * Drives a mini player bar from the global PlaybackState. It shows the current track's title and
 * artwork and switches the play/pause icon. It turns taps into player-service actions or into
 * listener callbacks. The constructor sends clicks on the play button, container and action button
 * to onClick. refreshTrack and updatePlayButton read PlaybackState and may be called repeatedly;
 * refreshTrack reloads only when the track id changes. A ConfirmCallback must be set before the
 * action button is tapped, since dismissal calls it without a null check.
 */
package app.ui2;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.brinodex.app.audioplayer.view.MarqueeTextView;
import com.brinodex.app.audioplayer.view.MiniPlayerCircleProgressView;
import com.brinodex.app.playerservice.PlayerServiceAction;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import app.base.BaseApplication;
import app.base.ResourceIds;
import app.base.ResourceIds2;

import app.ads.request.Logger2;
import app.ads.request.Taggable;

import app.media.MediaLibrary;
import app.media.MediaUtils;
import app.media.PlaybackState;

import app.media2.MediaEntity;
import app.media2.TorrentUtils;

import app.util2.ThemeColors;

import callback.ConfirmCallback;

import java.io.File;

public class PlayerMiniViewHolder implements View.OnClickListener, Taggable {
    private final MiniPlayerCircleProgressView progressView;
    private final ImageView actionButton;
    private final MarqueeTextView titleView;
    private final ImageView artView;
    private final ViewGroup container;
    private final ImageView playPauseIcon;

    /**
     * The last track shown, compared by id in refreshTrack so that artwork is not reloaded for the
     * same track.
     */
    private MediaEntity currentTrack;

    /**
     * Stored and returned only; nothing in this class reads it.
     */
    private int position;

    private ConfirmCallback listener;

    /**
     * True after show and false after hide; starts false.
     */
    private boolean visible;

    public PlayerMiniViewHolder(View view) {
        View bottomView = view.findViewById(ResourceIds2.miniPlayerBackground);
        progressView = (MiniPlayerCircleProgressView) view.findViewById(ResourceIds2.miniPlayerProgress);
        actionButton = (ImageView) view.findViewById(ResourceIds2.miniPlayerAction);
        titleView = (MarqueeTextView) view.findViewById(ResourceIds2.miniPlayerTitle);
        artView = (ImageView) view.findViewById(ResourceIds2.miniPlayerArt);

        RelativeLayout playButton = (RelativeLayout) view.findViewById(ResourceIds2.miniPlayerPlayButton);
        playButton.setOnClickListener(this);

        container = (ViewGroup) view.findViewById(ResourceIds2.miniPlayerContainer);
        playPauseIcon = (ImageView) view.findViewById(ResourceIds2.miniPlayerPlayPause);

        container.setOnClickListener(this);
        actionButton.setOnClickListener(this);

        ThemeColors.setDisabledTextColors(titleView.getContext(), titleView);

        // The background resource is chosen once, from the theme in effect when the holder is
        // built.
        bottomView.setBackgroundResource(ThemeColors.isDarkTheme(actionButton.getContext()) ?
                ResourceIds.backgroundDark : ResourceIds.backgroundLight);

        // Delegates to MediaUtils.setRepeatIcon for the action button.
        resetArtwork();
    }

    private void notifyDismiss() {
        // No null check: tapping the action button before setListener has been called throws
        // NullPointerException.
        listener.onCancel();
    }

    public int getPosition() {
        return position;
    }

    public void hide() {
        visible = false;
        container.setVisibility(View.GONE);
    }

    /**
     * @return true while the container is not shown
     */
    public boolean isVisible() {
        // Returns the inverse of the flag, so it is true after hide or before any show, and false
        // after show.
        return !visible;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Updates the swipe progress; at 100 percent playback stops.
     */
    public void updateSwipe(int progress, int max) {
        // A max of zero or less skips percentOf and sets the degree to 0.
        progressView.setSwipeDegree(max > 0 ? TorrentUtils.percentOf(progress, max) : 0);

        // Only an exact 100 percent triggers this; the paused flag is cleared, then the icon is
        // redrawn to match.
        if (max > 0 && TorrentUtils.percentOf(progress, max) == 100) {
            PlaybackState.setPaused(false);
            updatePlayButton();
        }
    }

    public void setListener(ConfirmCallback listener) {
        this.listener = listener;
    }

    public void show() {
        visible = true;
        container.setVisibility(View.VISIBLE);
    }

    /**
     * Shows title and artwork of the current track when it changed.
     */
    public void refreshTrack() {
        // With no current track, the previous title and artwork are left as they are.
        if (PlaybackState.currentTrack == null) {
            return;
        }

        if (currentTrack == null || PlaybackState.currentTrack.getId() != currentTrack.getId()) {
            currentTrack = PlaybackState.currentTrack;
            // The title joins the media name and the save path with four spaces, for the marquee
            // text view.
            String title = currentTrack.getMediaName() + "    " + currentTrack.getSavePath();

            titleView.setText(title);

            long albumId = currentTrack.getRowId();

            // A row id of 0 means there is no album art URI; the local file is loaded instead, or
            // the default art if there is none.
            if (albumId == 0) {
                File artUri = currentTrack.getLocalFile();

                if (artUri == null) {
                    Drawable drawable = ContextCompat.getDrawable(artView.getContext(), ResourceIds.defaultArt);

                    artView.setImageDrawable(drawable);
                } else {
                    RequestBuilder<Drawable> builder = Glide
                            .with(artView.getContext())
                            .load(artUri)
                            .transform(new CircleTransformation(artView.getContext(), 2));

                    // The default art shows while loading, and corners are rounded by 2 dp.
                    builder.placeholder(ResourceIds.defaultArt).into(artView);
                }
            } else {
                RequestBuilder<Drawable> builder = Glide
                        .with(artView.getContext())
                        .load(MediaUtils.buildAlbumArtUri(albumId))
                        .transform(new CircleTransformation(artView.getContext(), 2));

                builder.placeholder(ResourceIds.defaultArt).into(artView);
            }
        }
    }

    public void resetArtwork() {
        MediaUtils.setRepeatIcon(actionButton);
    }

    public void updatePlayButton() {
        // Because isVisible is true while hidden, the bar is shown only when it is hidden and a
        // nonzero albumId is set.
        if (PlaybackState.albumId != 0 && isVisible()) {
            show();
        }

        boolean dark = ThemeColors.isDarkTheme(playPauseIcon.getContext());

        // paused true selects the playing icon and false selects the idle icon, each in its dark
        // or light variant.
        if (PlaybackState.paused) {
            playPauseIcon.setImageResource(dark ? ResourceIds.playingIconDark : ResourceIds.playingIconLight);
        } else {
            playPauseIcon.setImageResource(dark ? ResourceIds.idleIconDark : ResourceIds.idleIconLight);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == ResourceIds2.miniPlayerPlayButton) {
            // When paused is set, the flag is cleared and PAUSE is sent; otherwise the flag is set
            // and playback is resumed or restarted below.
            if (PlaybackState.paused) {
                PlaybackState.setPaused(false);
                BaseApplication.playerState.sendAction(PlayerServiceAction.PAUSE);
            } else {
                // Auto-advance is turned off before the state changes.
                PlaybackState.autoAdvance = false;
                PlaybackState.setPaused(true);

                // If the wanted albumId differs from the player's current videoId, the controls
                // are told about the new id; otherwise the service only resumes.
                if (PlaybackState.albumId != MediaUtils.currentPlayerState().videoId) {
                    MediaLibrary.getInstance().getPlayerControls().notifyStatus(PlaybackState.albumId);
                } else {
                    BaseApplication.playerState.sendAction(PlayerServiceAction.RESUME);
                }

                MediaLibrary.getInstance().persistCurrentId();
            }

            // Redraws the icon after either branch, so it reflects the new paused flag.
            updatePlayButton();
        } else if (id == ResourceIds2.miniPlayerContainer) {
            // A container tap without a listener is ignored, unlike the action button.
            if (listener != null) {
                listener.onConfirm();
            }
        } else if (id == ResourceIds2.miniPlayerAction) {
            notifyDismiss();
        }
    }

    /*
     * (non-Javadoc)
     * @see app.ads.request.Taggable#tag()
     */
    @Override
    public String tag() {
        // The log tag comes from Logger2.tagOf for this instance.
        return Logger2.tagOf(this);
    }
}
