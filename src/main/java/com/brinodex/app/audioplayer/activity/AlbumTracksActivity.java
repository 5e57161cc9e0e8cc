/*
 * Shows one album's track list and keeps a mini player in step with playback. The album and artist
 * names come from the launch intent, and loadAlbum looks the album up in MediaLibrary. It fills
 * the header, cover and blurred backdrop, then hands the album's tracks to the adapter. onCreate
 * registers the activity as the library's queue and state listener, and onResume registers it as
 * the playback listener. After that, library callbacks update the mini player, adapter and
 * playlist popup, and a tapped track arrives through onProgress. Views must be bound before
 * loadAlbum runs, because it writes to them and creates the adapter that the callbacks check
 * first.
 */
package com.brinodex.app.audioplayer.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brinodex.app.playerservice.PlaybackState;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.safedk.android.utils.Logger;

import app.ads.request.AlbumArtLoader;
import app.ads.request.FileUtils;
import app.analytics.EventTracker;
import app.base.AboutLayoutIds;
import app.base.BaseApplication;
import app.base.ColorIds;
import app.base.LayoutIds;
import app.base.ResourceIds;
import app.base.ResourceIds2;
import app.base.AppResourceIds;
import app.list.AlbumTrackAdapter;
import app.media.MediaLibrary;
import app.media.MediaUtils;
import app.media2.MediaEntity;
import app.playlist.PlaylistDialog;
import app.ui2.BlurTransformation;
import app.ui2.PlayerMiniViewHolder;
import app.util2.Settings2;
import app.util2.ThemeColors;
import callback.BooleanListener;
import callback.ConfirmCallback;
import callback.PlaybackListener;
import callback.ProgressListener;
import callback.SelectionListener;
import metrics.EventSnapshot;

import java.io.File;
import java.util.List;

/**
 * Answers six listener roles at once, so the library reaches this screen through several separate
 * listener slots that onDestroy clears one by one.
 */
public class AlbumTracksActivity extends AppCompatActivity
        implements View.OnClickListener, ProgressListener, SelectionListener, ConfirmCallback, BooleanListener, PlaybackListener {

    private ImageView backgroundView;
    private ImageView artView;
    private TextView titleView;
    private TextView artistView;
    private RecyclerView trackList;
    private TextView playAllButton;
    private RelativeLayout playerLayout;
    private PlayerMiniViewHolder miniPlayer;
    private AlbumTrackAdapter trackAdapter;
    private PlaylistDialog popup;
    /**
     * Resolved once in loadAlbum and reused by onChanged to fetch the album's tracks again.
     */
    private EventSnapshot album;
    private List<MediaEntity> tracks;
    /**
     * Playing id seen by the previous onItemSelected, so popup.onTrackChanged fires once per
     * change rather than on every tick; it starts at 0.
     */
    private long lastTrackId;

    private PlayerMiniViewHolder createMiniPlayer(View mini) {
        return new PlayerMiniViewHolder(mini);
    }

    private void setupMiniPlayer() {
        miniPlayer.hide();
        miniPlayer.setListener(this);
    }

    /**
     * Only two strings travel in the intent: the album name and its type field as the artist.
     * loadAlbum reads the same keys and looks the album up again by that pair.
     */
    public static void start(Context context, EventSnapshot album) {
        Intent intent = new Intent(new Intent(context, AlbumTracksActivity.class));
        intent.putExtra("albumName", album.name);
        intent.putExtra("albumArtistName", album.type);
        startActivityLogged(context, intent);
    }

    private void playAll() {
        // As a tapped track does, so the library follows the player and the mini player shows the song.
        app.media.PlaybackState.autoAdvance = false;
        // The adapter's current list is used, which is the list last set by loadAlbum or
        // onChanged, so a refresh from onChanged is reflected here.
        MediaLibrary.getInstance().getPlayerControls().notifyRemoved(trackAdapter.getTracks());
        EventTracker.reportEvent(this, "artist_play_all", "audioPlayerAction");
    }

    /**
     * Replaces the view's layout params with new FrameLayout params that fill the parent, so any
     * earlier params are dropped. For example, a navigation height of 48 gives a 48 px bottom
     * margin and no other margins.
     */
    private void setBottomMargin(RelativeLayout relativeLayout, int bottomMarginPx) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.bottomMargin = bottomMarginPx;
        relativeLayout.setLayoutParams(lp);
    }

    private void loadAlbum() {

        String albumName = getIntent().getStringExtra("albumName");
        String artistName = getIntent().getStringExtra("albumArtistName");
        album = MediaLibrary.getInstance().getAlbumByArtist(albumName, artistName);

        // album.timestamp is used as the album-art id; 0 means there is none and the image comes
        // from the file path in album.label.
        long albumArt = album.timestamp;

        String artPath = album.label;

        titleView.setText(albumName);
        MediaUtils.setDecodedText(titleView, albumName);
        artistView.setText(artistName);

        if (albumArt == 0) {
            // If no file is found there, only the cover gets the placeholder; the blurred backdrop
            // is left as the layout defines it.
            File artFile = FileUtils.findFile(artPath);
            if (artFile != null) {
                AlbumArtLoader.displayFile(artView, artFile, ResourceIds.defaultAlbumArt);

                Glide.with(this)
                        .load(artFile)
                        .apply(RequestOptions.bitmapTransform(new BlurTransformation(this)))
                        .into(backgroundView);
            } else {
                Drawable placeholder = ContextCompat.getDrawable(this, ResourceIds.defaultAlbumArt);
                artView.setImageDrawable(placeholder);
            }
        } else {
            // Load into foreground ImageView
            AlbumArtLoader.displayAlbumArt(artView, albumArt, ResourceIds.defaultAlbumArt);

            // Load into background ImageView with blur
            Glide.with(this)
                    .load(MediaUtils.buildAlbumArtUri(albumArt))
                    .apply(RequestOptions.bitmapTransform(new BlurTransformation(this)))
                    .into(backgroundView);
        }


        // For an album with 12 tracks, the button reads the play-all label followed by "(12)".
        tracks = MediaLibrary.getInstance().getTracksOf(album);

        trackAdapter = new AlbumTrackAdapter(this);
        trackList.setAdapter(trackAdapter);
        trackAdapter.setTracks(tracks);
        String playCount = getString(AppResourceIds.playAllLabel) + "(" + tracks.size() + ")";
        playAllButton.setText(playCount);
    }

    // Logs the call, then starts the activity if an intent is given
    public static void startActivityLogged(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    @Override
    public void onConfirm() {
        // Reached when the mini player confirms; opens the full player with a slide-in transition.
        Intent intent = new Intent(this, TrackDetailActivity.class);
        startActivityLogged(this, intent);
        overridePendingTransition(AboutLayoutIds.slideInAnim, AboutLayoutIds.slideBackAnim);
    }

    @Override
    @SuppressLint("NotifyDataSetChanged")
    public void onItemSelected(@NonNull PlaybackState ps) {
        // Callbacks can arrive before loadAlbum has created the adapter; this guard drops those
        // early calls.
        if (trackAdapter == null) return;
        MediaEntity t = trackAdapter.findTrack(ps.videoId);
        // Only a track belonging to this album replaces the shared current track; otherwise the
        // existing global track stays and the mini player still shows it.
        if (t != null) app.media.PlaybackState.currentTrack = t;

        if (app.media.PlaybackState.currentTrack == null) return;

        if (miniPlayer != null) {
            miniPlayer.setPosition(ps.position);
            miniPlayer.refreshTrack();
            miniPlayer.show();
            // The swipe range uses the track's seed count as its upper bound, next to the position
            // just set.
            miniPlayer.updateSwipe(miniPlayer.getPosition(), app.media.PlaybackState.currentTrack.getSeedCount());
        }

        if (trackAdapter != null)
            trackAdapter.notifyDataSetChanged();

        // The id is compared with the last call's id before it is stored; reversing these two
        // lines would stop onTrackChanged from ever firing.
        boolean newTrack = lastTrackId != ps.videoId;
        lastTrackId = ps.videoId;
        if (popup != null && newTrack) popup.onTrackChanged();
        if (ps.canNext() && popup != null) popup.onPlayStateChanged();

        // The shared paused flag follows ps.canShuffle() on every callback, so the play button
        // below is drawn from the player's reported state.
        app.media.PlaybackState.paused = ps.canShuffle();
        miniPlayer.updatePlayButton();
    }

    @Override
    public void onProgress(long progress) {
        // The argument is a track id. It is saved in settings before playVideo receives it, and
        // the flags are set before the request is made.
        app.media.PlaybackState.setPaused(true);
        app.media.PlaybackState.autoAdvance = false;
        Settings2.currentTrackId.set(BaseApplication.getAppContext(), progress);
        BaseApplication.playerState.playVideo(progress);
        EventTracker.reportEvent(this, "album_song_selected", "audioPlayerAction");
        miniPlayer.updatePlayButton();
    }

    @Override
    public void onStarted() {
        if (miniPlayer != null)
            miniPlayer.updatePlayButton();
    }

    @Override
    public void onFinished() {
        if (miniPlayer != null)
            miniPlayer.resetArtwork();
    }

    @Override
    public void onChanged(boolean dataSetChanged) {
        // The argument is ignored; the album's tracks are always fetched again and given to the
        // adapter in full.
        tracks = MediaLibrary.getInstance().getTracksOf(album);
        trackAdapter.setTracks(tracks);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceIds2.backButton) {
            finish();
        } else if (id == ResourceIds2.playAllButton) {
            playAll();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Edge-to-edge layout; the bottom sheet margin below compensates for the navigation bar.
        setContentView(LayoutIds.albumTracksLayout);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        findViewById(ResourceIds2.backButton).setOnClickListener(this);
        backgroundView = findViewById(ResourceIds2.backgroundImage);
        artView = findViewById(ResourceIds2.albumArt);
        titleView = findViewById(ResourceIds2.albumTitle);
        artistView = findViewById(ResourceIds2.artistName);
        trackList = findViewById(ResourceIds2.trackList);
        playAllButton = findViewById(ResourceIds2.playAllButton);
        playerLayout = findViewById(ResourceIds2.playerLayout);
        playAllButton.setOnClickListener(this);

        View miniView = findViewById(ResourceIds2.miniPlayer);
        // Must follow the findViewById calls because loadAlbum writes into these views, and it
        // must precede listener registration so the adapter exists before any callback.
        loadAlbum();
        miniPlayer = createMiniPlayer(miniView);
        setupMiniPlayer();

        popup = new PlaylistDialog(this);
        MediaLibrary.getInstance().setQueueListener(this);
        MediaLibrary.getInstance().setStateListener(this);

        RelativeLayout bottomSheetLayout = findViewById(ResourceIds2.bottomSheet);

        boolean hasNavigationBar = Settings2.hasNavigationBar.get(BaseApplication.getAppContext());
        int navigationHeight = Settings2.bottomNavigationHeight.get(BaseApplication.getAppContext());
        // Both the flag and a positive height are needed; a zero height would leave the margin
        // unchanged.
        if (hasNavigationBar && navigationHeight > 0)  //移动布局
            setBottomMargin(bottomSheetLayout, navigationHeight);

        miniPlayer.updatePlayButton();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Taken back on every resume, since another screen can hold the playback listener
        // meanwhile. The current state is then replayed through onItemSelected so the mini player
        // catches up.
        MediaLibrary.getInstance().setPlaybackListener(this);
        PlaybackState ps = BaseApplication.playerState.getState();
        if (app.media.PlaybackState.currentTrack != null) {
            onItemSelected(ps);
            miniPlayer.resetArtwork();
        }
        boolean isDarkTheme = ThemeColors.isDarkTheme(this);
        // Background and the three text views are recoloured on each resume, so a theme change is
        // picked up on return.
        playerLayout.setBackgroundResource(isDarkTheme ? ResourceIds.darkBackground : ResourceIds.lightBackground);

        int textColorId = isDarkTheme ? ColorIds.lightText : ColorIds.darkText;
        int textColor = ThemeColors.getColorById(this, textColorId);
        playAllButton.setTextColor(textColor);
        titleView.setTextColor(textColor);
        artistView.setTextColor(textColor);
    }

    @Override
    public void onCancel() {
        // Opens the playlist popup when the mini player's cancel callback fires.
        if (popup != null) popup.open();
    }

    @Override
    public void onWaiting() {
        // Hides the mini player while the player reports it is waiting.
        if (miniPlayer != null)
            miniPlayer.hide();
    }

    @Override
    protected void onDestroy() {
        // Clears only what this screen still holds: the screen below takes its listeners back when
        // it resumes, before this one is destroyed.
        MediaLibrary library = MediaLibrary.getInstance();
        if (library.getQueueListener() == this) library.setQueueListener(null);
        if (library.getStateListener() == this) library.setStateListener(null);
        if (library.getPlaybackListener() == this) library.setPlaybackListener(null);
        super.onDestroy();
    }
}
