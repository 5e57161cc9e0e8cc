/*
 * Holds the title and subtitle views of one list row, found once in the constructor so bind does
 * not search the view tree again. bind writes the item's media name and save path through
 * MediaUtils.setDecodedText. It colours the title with selectedText when active and itemText
 * otherwise.
 */
package app.holder;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.base.ColorIds;
import app.base.ResourceIds2;
import app.media.MediaUtils;
import app.media2.MediaEntity;

/**
 * Row of a track list: title and artist; the playing track's title is drawn in the selected
 * colour.
 */
public class MediaViewHolder extends RecyclerView.ViewHolder {
    private final TextView titleView;
    private final TextView subtitleView;

    public MediaViewHolder(@NonNull View itemView) {
        super(itemView);
        titleView = itemView.findViewById(ResourceIds2.titleText);
        subtitleView = itemView.findViewById(ResourceIds2.subtitleText);
    }

    public void bind(@Nullable MediaEntity item, boolean active) {
        // A null item returns early, so a recycled row keeps whatever text and colour a previous
        // bind gave it.
        if (item == null) {
            return;
        }
        MediaUtils.setDecodedText(titleView, item.getMediaName());
        MediaUtils.setDecodedText(subtitleView, item.getSavePath());
        titleView.setTextColor(ContextCompat.getColor(titleView.getContext(),
                active ? ColorIds.selectedText : ColorIds.itemText));
    }
}
