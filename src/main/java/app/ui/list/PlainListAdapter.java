/*
 * RecyclerView adapter over a nullable list of VideoItem. Each row inflates layoutPlainItem into a
 * TrackViewHolder. Every row is bound with the shared displayMode and showDetails values. The
 * setters ignore values that are unchanged, and can optionally rebind every row.
 */
package app.ui.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter2.TrackViewHolder;
import app.base.LayoutIds;
import app.model.VideoItem;
import app.callbacks.IntValueListener;

import java.util.List;

public class PlainListAdapter extends RecyclerView.Adapter<TrackViewHolder> {

    private int displayMode;

    private IntValueListener listener;

    private boolean showDetails;

    @Nullable
    private List<VideoItem> items;

    public PlainListAdapter(List<VideoItem> itemList) {
        this.items = itemList;
    }


    @Nullable
    private VideoItem itemAt(int position) {
        // Checks the range before reading the list, so a bad position or a null list gives null
        // instead of an exception.
        if (position >= 0 && position < this.getItemCount() && this.items != null) {
            return items.get(position);
        } else {
            return null;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull TrackViewHolder view, int position) {
        VideoItem song = this.itemAt(position);

        view.bind(song, this.displayMode, this.showDetails);

    }

    @Override
    @NonNull
    public TrackViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutIds.layoutPlainItem, viewGroup, false);

        // The holder keeps the listener current at creation; a later setListener reaches only
        // holders created after it.
        return new TrackViewHolder(inflate, listener);
    }


    public void setListener(IntValueListener intValueListener) {
        this.listener = intValueListener;
    }

    @Override
    public int getItemCount() {
        int count;
        if (this.items == null) {
            count = 0;
        } else {
            count = this.items.size();
        }
        return count;
    }

    /**
     * If the value is unchanged, nothing happens. With refresh false, the new value reaches rows
     * only when they are next bound.
     */
    public void setShowDetails(boolean val, boolean refresh) {
        boolean hasChanged;
        if (this.showDetails == val) {
            hasChanged = false;
        } else {
            hasChanged = true;
        }
        if (!hasChanged) {
            return;
        }

        this.showDetails = val;
        if (refresh) {
            this.notifyItemRangeChanged(0, this.getItemCount());
        }

    }

    /**
     * Same pattern as setShowDetails: positions 0 to getItemCount()-1 are notified only when the
     * mode changes and refresh is true.
     */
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
