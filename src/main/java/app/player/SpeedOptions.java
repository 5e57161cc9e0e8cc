package app.player;

import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import app.base.ResourceIds2;
import app.model.VideoItem;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The player's speed choices (index 3 is normal speed, the one SpeedListAdapter starts on) and
 * the thumbnail of a video list row.
 */
public final class SpeedOptions {
    private static final List<Float> VALUES = Arrays.asList(0.25f, 0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f);
    private static final List<String> NAMES = Arrays.asList("0.25x", "0.5x", "0.75x", "1.0x", "1.25x", "1.5x", "2.0x");

    private SpeedOptions() {
    }

    public static List<String> getNames() {
        return NAMES;
    }

    public static List<Float> getValues() {
        return VALUES;
    }

    /** A frame of the row's video file, or the single-file placeholder when there is none. */
    public static void bindThumbnail(VideoItem item, ImageView view) {
        if (TextUtils.isEmpty(item.path) || !new File(item.path).exists()) {
            view.setImageResource(ResourceIds2.thumbnailSingle);
        } else {
            Glide.with(view).load(new File(item.path)).placeholder(ResourceIds2.thumbnailSingle).into(view);
        }
    }
}
