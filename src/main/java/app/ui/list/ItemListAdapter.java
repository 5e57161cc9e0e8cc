/*
 * RecyclerView adapter over a nullable list of VideoItem. Each row inflates layoutItemList into a
 * NowPlayingViewHolder. Every row is bound with the adapter-wide displayMode and showDetails
 * values. Both setters do nothing when the value is unchanged, and can optionally rebind every
 * row.
 */
package app.ui.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter2.NowPlayingViewHolder;
import app.base.LayoutIds;
import app.model.VideoItem;
import app.callbacks.IntValueListener;

import java.util.List;

public class ItemListAdapter extends RecyclerView.Adapter<NowPlayingViewHolder> {

    private int displayMode;

    private IntValueListener listener;

    private boolean showDetails;

    @Nullable
    private final List<VideoItem> items;

    public ItemListAdapter(List<VideoItem> list) {
        this.items = list;
    }


    /**
     * Returns null for a negative position, a position past the end, or a null list, instead of
     * throwing, so bind may receive null.
     */
    @Nullable
    private VideoItem itemAt(int position) {
        VideoItem song;
        if (position >= 0) {
            int n = this.getItemCount();
            if (position < n) {

                List<VideoItem> list = this.items;
                if (list != null) {
                    song = list.get(position);
                } else {
                    song = null;
                }
                return song;
            }
        }
        return null;

    }

    public int getDisplayMode() {
        return this.displayMode;
    }

    @Override
    public void onBindViewHolder(@NonNull NowPlayingViewHolder holder, int position) {

        VideoItem item = this.itemAt(position);


        holder.bind(item, this.displayMode, this.showDetails);

    }

    @Override
    @NonNull
    public NowPlayingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.layoutItemList, parent, false);
        // The listener is read when each holder is created, so setListener must run before rows
        // are built; existing holders keep the listener they were given.
        return new NowPlayingViewHolder(inflate, listener);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero items, so nothing is created or bound.
        int count = items == null ? 0 : items.size();
        return count;
    }

    public void setListener(IntValueListener intValueListener) {
        this.listener = intValueListener;
    }


    /**
     * When refresh is false, only the flag changes, and rows already on screen keep their old look
     * until they are rebound.
     */
    public void setShowDetails(boolean val, boolean refresh) {
        if (this.showDetails == val) {

            return;
        }

        this.showDetails = val;
        if (refresh) {
            this.notifyItemRangeChanged(0, this.getItemCount());
        }
    }

    public void setDisplayMode(int mode, boolean refresh) {
        if (this.displayMode == mode) {
            return;
        }

        this.displayMode = mode;
        if (refresh) {
            this.notifyItemRangeChanged(0, this.getItemCount());
        }
    }
}
