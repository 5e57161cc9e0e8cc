/*
 * Binds a now-playing list row from a VideoItem: title, short file size, thumbnail and subtitle.
 * The row whose position equals the selected position is highlighted and shows an equalizer that
 * runs or stops with playback. Taps go through NowPlayingClickListener and report the row's
 * adapter position to the listener given to the constructor.
 */
package app.adapter2;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brinodex.app.view.EqualizerVideoView;

import app.base.ResourceIds2;

import app.util2.FileSizeFormatter;
import app.util2.ThemeColors;

import app.player.SpeedOptions;

import app.model.VideoItem;

import app.callbacks.IntValueListener;

public class NowPlayingViewHolder extends RecyclerView.ViewHolder {
    private final ImageView thumbnail;
    private final TextView titleView, sizeView, subtitleView;
    private final EqualizerVideoView equalizerView;

    public NowPlayingViewHolder(@NonNull View itemView, IntValueListener itemSelectListener) {
        super(itemView);

        thumbnail = itemView.findViewById(ResourceIds2.coverImage);
        titleView = itemView.findViewById(ResourceIds2.titleText);
        sizeView = itemView.findViewById(ResourceIds2.sizeText);
        equalizerView = itemView.findViewById(ResourceIds2.equalizerView);
        subtitleView = itemView.findViewById(ResourceIds2.subtitleText);

        itemView.setOnClickListener(new NowPlayingClickListener(this, itemSelectListener));
    }

    public void bind(VideoItem item, int selectedPos, boolean playing) {
        // A null item returns early and leaves whatever the reused view last showed.
        if (item == null)
            return;

        titleView.setText(item.title);

        long fileSize = item.size;
        String shortSize = FileSizeFormatter.formatFileSizeShort(sizeView.getContext(), fileSize);
        sizeView.setText(shortSize);
        ThemeColors.setHintTextColors(sizeView.getContext(), sizeView);

        SpeedOptions.bindThumbnail(item, thumbnail);

        // Subtitle text is only overwritten when present, so a reused view may keep old text, but
        // the visibility rules below hide it when the item has no subtitle.
        if (!TextUtils.isEmpty(item.subtitle)) {
            subtitleView.setText(item.subtitle);
        }

        // Selection is by position: with selectedPos 3, only the holder at adapter position 3 is
        // highlighted and shows the equalizer.
        int currentPosition = getAbsoluteAdapterPosition();

        // Update colors and visibility based on selection
        if (selectedPos == currentPosition) {
            ThemeColors.setHighlightTextColors(titleView.getContext(), titleView);
            subtitleView.setVisibility(View.GONE);
            equalizerView.setVisibility(View.VISIBLE);
            // The equalizer animates only while playback runs; a paused selected row keeps it
            // visible but stopped.
            if (playing)
                equalizerView.startAll();
            else
                equalizerView.stopAll();
        } else {
            ThemeColors.setHintTextColors(titleView.getContext(), titleView);
            if (!TextUtils.isEmpty(item.subtitle))
                subtitleView.setVisibility(View.VISIBLE);
            else
                subtitleView.setVisibility(View.GONE);
            equalizerView.setVisibility(View.GONE);
            // Unselected rows always stop the equalizer, so a reused view that was animating does
            // not keep going.
            equalizerView.stopAll();
        }
    }

    private void onItemClick(IntValueListener listener, View v) {
        listener.onValueChanged(getAbsoluteAdapterPosition());
    }

    public static void handleItemClick(NowPlayingViewHolder holder, IntValueListener listener, View v) {
        holder.onItemClick(listener, v);
    }
}
