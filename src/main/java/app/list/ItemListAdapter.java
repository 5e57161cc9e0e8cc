/*
 * Binds an array of MediaEntity items to MediaViewHolder rows from the queue item layout, giving
 * each row a click listener that carries its ID. dispatchItemClick forwards a click to the private
 * handler, which calls the subclass's onItemActivated and then reports an analytics event.
 */
package app.list;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.EventTracker;
import app.base.LayoutIds;
import app.holder.MediaViewHolder;
import app.media.PlaybackState;
import app.media2.MediaEntity;

public abstract class ItemListAdapter extends RecyclerView.Adapter<MediaViewHolder> {

    private MediaEntity[] items = new MediaEntity[0];
    /**
     * The most recently inflated row, whose context is used for click analytics; null until a view
     * holder is created.
     */
    private View rowView;

    public static void dispatchItemClick(ItemListAdapter adapter, long ident, View view) {
        adapter.handleItemClick(ident, view);
    }

    private long itemIdOf(@Nullable MediaEntity item) {
        return (item == null) ? 0L : item.getId();
    }

    private void handleItemClick(long ident, View view) {
        onItemActivated(ident);
        EventTracker.reportEvent(rowView.getContext(), "queue_action", "audioPlayerAction");
    }

    protected abstract void onItemActivated(long ident);

    @MainThread
    @Nullable
    MediaEntity itemAt(int pos) {
        // Out-of-range positions such as -1 or the item count give null instead of throwing.
        return (pos >= 0 && pos < getItemCount()) ? items[pos] : null;
    }

    @Override
    public int getItemCount() {
        return (items == null) ? 0 : items.length;
    }

    @Override
    public void onBindViewHolder(@NonNull MediaViewHolder holder, int pos) {
        MediaEntity item = itemAt(pos);
        long id = itemIdOf(item);
        long active = PlaybackState.albumId;
        // A row is marked active only when PlaybackState.albumId is nonzero and equals its ID, so
        // a null item, whose ID is 0, is never marked.
        holder.bind(item, active != 0L && active == id);
        holder.itemView.setOnClickListener(new ItemClickListener(this, id));
    }

    @NonNull
    @Override
    public MediaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.queueItem, parent, false);
        rowView = view;
        return new MediaViewHolder(view);
    }

    @SuppressLint("NotifyDataSetChanged")
    @MainThread
    public void setItems(MediaEntity[] list) {
        items = list;
        notifyDataSetChanged();
    }
}
