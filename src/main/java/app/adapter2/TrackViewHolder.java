/*
 * Binds a track list row from a VideoItem with title, thumbnail and subtitle. The row at the
 * selected position gets a selected background, selected text color and an equalizer that runs
 * only while playing. Taps travel through TrackClickListener and report the row's adapter position
 * to the listener from the constructor.
 */
package app.adapter2;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brinodex.app.view.EqualizerVideoView;

import app.base.ColorIds;
import app.base.ResourceIds;
import app.base.ResourceIds2;

import app.player.SpeedOptions;

import app.model.VideoItem;

import app.callbacks.IntValueListener;

public class TrackViewHolder extends RecyclerView.ViewHolder {
    private final ConstraintLayout rootLayout;
    private final EqualizerVideoView equalizerView;
    private final ImageView thumbnail;
    private final TextView titleView;
    private final TextView durationView;

    public TrackViewHolder(@NonNull View itemView, IntValueListener itemSelectListener) {
        super(itemView);
        thumbnail = itemView.findViewById(ResourceIds2.coverImage);
        titleView = itemView.findViewById(ResourceIds2.titleText);
        equalizerView = itemView.findViewById(ResourceIds2.equalizerView);
        // The subtitle text view shows the item's subtitle and is hidden on the selected row.
        durationView = itemView.findViewById(ResourceIds2.subtitleText);
        rootLayout = itemView.findViewById(ResourceIds2.itemLayout);

        itemView.setOnClickListener(new TrackClickListener(this, itemSelectListener));
    }

    public void bind(VideoItem item, int selectedPos, boolean playing) {
        // A null item leaves the reused row unchanged.
        if (item == null)
            return;

        titleView.setText(item.title);

        SpeedOptions.bindThumbnail(item, thumbnail);

        // Text is only replaced when present; the visibility rules below hide stale text for items
        // without a subtitle.
        if (!TextUtils.isEmpty(item.subtitle)) {
            durationView.setText(item.subtitle);
        }

        // With selectedPos 2, only the holder at adapter position 2 gets the selected styling.
        int currentPosition = getAbsoluteAdapterPosition();

        // Update colors and visibility based on selection
        if (selectedPos == currentPosition) {
            rootLayout.setBackgroundResource(ResourceIds.selectedItemBackground);
            titleView.setTextColor(ContextCompat.getColor(titleView.getContext(), ColorIds.selectedText));
            durationView.setVisibility(View.GONE);
            equalizerView.setVisibility(View.VISIBLE);
            if (playing)
                equalizerView.startAll();
            else
                equalizerView.stopAll();
        } else {
            // Background and text color are reset on every unselected bind, so a reused selected
            // view returns to the normal look.
            rootLayout.setBackgroundResource(ResourceIds.itemBackground);
            titleView.setTextColor(ContextCompat.getColor(titleView.getContext(), ColorIds.itemText));
            if (!TextUtils.isEmpty(item.subtitle))
                durationView.setVisibility(View.VISIBLE);
            else
                durationView.setVisibility(View.GONE);
            equalizerView.setVisibility(View.GONE);
            // Stopping here keeps a recycled row from animating after it loses selection.
            equalizerView.stopAll();
        }
    }

    private void onItemClick(IntValueListener listener, View v) {
        listener.onValueChanged(getAbsoluteAdapterPosition());
    }

    public static void handleItemClick(TrackViewHolder holder, IntValueListener listener, View v) {
        holder.onItemClick(listener, v);
    }
}
