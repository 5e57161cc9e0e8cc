/*
 * Static helpers around playback. They cycle the play mode stored in PlaybackState.currentIndex
 * and draw its button, icon and label. They also pick a random track, record recently played song
 * ids in settings, repair mis-decoded text, and load artwork into image views with Glide. The mode
 * helpers share one scheme of 0, 1 and 2, and any other value leaves the views as they were. The
 * image loaders first check whether the hosting activity is finishing and then skip Glide; the
 * placeholder variants show the local resource directly instead.
 */
package app.media;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;

import app.base.AppResourceIds;
import app.base.BaseApplication;
import app.base.ColorIds;
import app.base.ResourceIds;
import app.media2.MediaEntity;
import app.media2.MediaSection;
import app.ui2.BlurTransformation;
import app.util2.Settings2;
import app.util2.ThemeColors;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import callback.PlaybackListener;

public class MediaUtils {

    /**
     * Base content URI for album art; buildAlbumArtUri appends an id to it.
     */
    private static final Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");

    /**
     * Advances the mode 0 → 1 → 2 → 0; for example 2 + 1 = 3 exceeds 2 and wraps to 0. The state
     * listener, if set, is then notified through onFinished.
     */
    public static void cycleRepeatMode() {
        int nextIndex = PlaybackState.currentIndex + 1;
        PlaybackState.currentIndex = nextIndex > 2 ? 0 : nextIndex;
        PlaybackListener stateListener = MediaLibrary.getInstance().getStateListener();
        if (stateListener != null) {
            stateListener.onFinished();
        }
    }

    public static Uri buildAlbumArtUri(long id) {
        return ContentUris.withAppendedId(albumArtUri, id);
    }

    @MainThread
    public static com.brinodex.app.playerservice.PlaybackState currentPlayerState() {
        return BaseApplication.playerState.getState();
    }

    /**
     * Returns 0 to upper - 1; Random.nextInt throws for upper <= 0, so callers must pass a
     * positive bound, as playRandomTrack does.
     */
    private static int randomIndex(int upper) {
        return new Random().nextInt(upper);
    }

    /**
     * When every character fits in one byte, the string is turned back into its Latin-1 bytes and
     * read as UTF-8, which repairs UTF-8 text decoded as Latin-1: "Ã©" becomes bytes C3 A9 and
     * then "é". ASCII comes back unchanged, a lone byte that forms no valid UTF-8 sequence becomes
     * the replacement character, and any character above 0xFF leaves the string untouched.
     */
    public static String fixEncoding(String original) {
        if (isLatin1(original)) {
            byte[] bytes = original.getBytes(StandardCharsets.ISO_8859_1);
            return new String(bytes, StandardCharsets.UTF_8);
        }
        return original;
    }

    /**
     * An empty string counts as Latin-1.
     */
    private static boolean isLatin1(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) > 0xFF) return false;
        }
        return true;
    }

    /**
     * Only AppCompatActivity contexts are checked; any other context, such as an application
     * context, reports false.
     */
    public static boolean isActivityFinishing(Context context) {
        if (context instanceof AppCompatActivity) {
            return ((AppCompatActivity) context).isFinishing();
        }
        return false;
    }

    public static void loadAlbumArt(Context context, ImageView target, long id) {
        // guard: skip if Activity is finishing
        if (MediaUtils.isActivityFinishing(context)) return;

        // Crops then blurs, and caches on disk with the AUTOMATIC strategy.
        RequestBuilder<Drawable> decision =
                Glide
                        .with(context)
                        .load(MediaUtils.buildAlbumArtUri(id))
                        .centerCrop()
                        .apply(
                                RequestOptions.bitmapTransform(
                                        new MultiTransformation<>(new CenterCrop(), new BlurTransformation(
                                                context))));
        decision.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).skipMemoryCache(false).into(target);
    }

    public static void loadFileImage(Context context, ImageView target, File id) {
        // guard: skip if Activity is finishing
        if (MediaUtils.isActivityFinishing(context)) return;

        // Same crop and blur as loadAlbumArt for a local file, with Glide's default caching.
        RequestBuilder<Drawable> decision =
                Glide
                        .with(context)
                        .load(id)
                        .centerCrop()
                        .apply(
                                RequestOptions.bitmapTransform(
                                        new MultiTransformation<>(new CenterCrop(), new BlurTransformation(
                                                context))));
        decision.into(target);
    }

    public static void loadAlbumArtWithPlaceholder(Context context, ImageView target, long id, int localId) {
        // guard: skip if Activity is finishing
        if (MediaUtils.isActivityFinishing(context)) {
            // While finishing, the placeholder is set directly so the view still shows something.
            target.setImageResource(localId);
            return;
        }

        Glide
                .with(context)
                .load(MediaUtils.buildAlbumArtUri(id))
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .skipMemoryCache(false)
                .placeholder(localId)
                .into(target);
    }

    /**
     * Decodes as a bitmap; the same local resource serves as both placeholder and error image.
     */
    public static void loadFileImageWithPlaceholder(Context context, ImageView target, File id, int localId) {
        // guard: skip if Activity is finishing
        if (MediaUtils.isActivityFinishing(context)) {
            target.setImageResource(localId);
            return;
        }

        Glide
                .with(context)
                .asBitmap()
                .load(id)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .skipMemoryCache(false)
                .error(localId)
                .placeholder(localId)
                .into(target);
    }

    /**
     * The string model goes to Glide unchanged; only a placeholder is set, no error image.
     */
    public static void loadStringImage(Context context, ImageView target, String id, int localId) {
        // guard: skip if Activity is finishing
        if (MediaUtils.isActivityFinishing(context)) {
            target.setImageResource(localId);
            return;
        }

        Glide
                .with(context)
                .asBitmap()
                .load(id)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .skipMemoryCache(false)
                .centerCrop()
                .placeholder(localId)
                .into(target);
    }

    /**
     * Picks uniformly from the player's list, so the current track can be picked again; a null or
     * empty list does nothing. Requires MediaLibrary.initPlayerControls to have run.
     */
    public static void playRandomTrack() {
        MediaEntity[] tracks = BaseApplication.playerState.getVideos();
        if (tracks != null && tracks.length > 0) {
            MediaSection track = tracks[randomIndex(tracks.length)];
            MediaLibrary.getInstance().getPlayerControls().notifyFinished(track.getId());
        }
    }

    /**
     * Other values of currentIndex leave the background unchanged.
     */
    public static void setRepeatBackground(ImageView button) {
        switch (PlaybackState.currentIndex) {
            case 0:
                button.setBackgroundResource(ResourceIds.playModeOrderButton);
                break;
            case 1:
                button.setBackgroundResource(ResourceIds.playModeShuffleButton);
                break;
            case 2:
                button.setBackgroundResource(ResourceIds.playModeRepeatOneButton);
                break;
        }
    }

    /**
     * The text color follows the theme for every mode; label and image change only for 0, 1 and 2.
     */
    public static void updateRepeatViews(TextView title, ImageView image) {

        boolean isDark = ThemeColors.isDarkTheme(title.getContext());
        title.setTextColor(ThemeColors.getColorById(title.getContext(), isDark ? ColorIds.playModeTextDark : ColorIds.playModeTextLight));

        switch (PlaybackState.currentIndex) {
            case 0:
                title.setText(AppResourceIds.playModeOrder);
                image.setBackgroundResource(isDark ? ResourceIds.playModeOrderDark : ResourceIds.playModeOrderLight);
                break;
            case 1:
                title.setText(AppResourceIds.playModeShuffle);
                image.setBackgroundResource(isDark ? ResourceIds.playModeShuffleDark : ResourceIds.playModeShuffleLight);
                break;
            case 2:
                title.setText(AppResourceIds.playModeRepeatOne);
                image.setBackgroundResource(isDark ? ResourceIds.playModeRepeatOneDark : ResourceIds.playModeRepeatOneLight);
                break;
        }
    }

    /**
     * Keeps a comma-separated id list and appends only ids not already present: with "3,7" stored,
     * 7 changes nothing and 9 gives "3,7,9". A null or empty value is replaced by the single id.
     */
    public static void saveRecentSongId(Context context, long songId) {
        String existing = Settings2.audioSeeList.read(context);
        if (!TextUtils.isEmpty(existing)) {
            boolean found = false;
            for (String song : existing.split(",")) {
                if (song.equals(String.valueOf(songId))) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                Settings2.audioSeeList.write(context, existing + "," + songId);
            }
        } else {
            Settings2.audioSeeList.write(context, String.valueOf(songId));
        }
    }

    public static void setDecodedText(TextView textView, String str) {
        textView.setText(fixEncoding(str));
    }

    /**
     * Same mode switch as setRepeatBackground, choosing a dark or light icon.
     */
    public static void setRepeatIcon(ImageView imageView) {
        boolean isDark = ThemeColors.isDarkTheme(imageView.getContext());
        switch (PlaybackState.currentIndex) {
            case 0:
                imageView.setImageResource(isDark ? ResourceIds.playModeOrderIconDark : ResourceIds.playModeOrderIconLight);
                break;
            case 1:
                imageView.setImageResource(isDark ? ResourceIds.playModeShuffleIconDark : ResourceIds.playModeShuffleIconLight);
                break;
            case 2:
                imageView.setImageResource(isDark ? ResourceIds.playModeRepeatOneIconDark : ResourceIds.playModeRepeatOneIconLight);
                break;
        }
    }
}
