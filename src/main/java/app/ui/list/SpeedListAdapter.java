/*
 * RecyclerView adapter that lists string labels and marks one as selected by its index,
 * selectedSpeed. The Context saved in onCreateViewHolder is later used by setSelectedSpeed to show
 * a toast naming the chosen label. A change rebinds every row so the old and new marks both
 * update.
 */
package app.ui.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter2.LabelViewHolder;
import app.base.LayoutIds;
import listener.ItemSelectListener;
import toast.ToastManager;

import java.util.List;

public class SpeedListAdapter extends RecyclerView.Adapter<LabelViewHolder> {
    private Context context;

    private final ItemSelectListener listener;

    @Nullable
    public List<String> items;

    /**
     * This is an index into items, not a speed value; until it is changed, the fourth label is
     * marked.
     */
    private int selectedSpeed = 3;

    public SpeedListAdapter(List<String> items, @NonNull ItemSelectListener listener) {
        this.listener = listener;
        this.items = items;
    }

    @Nullable
    private String itemAt(int position) {
        String item;
        if (position >= 0 && position < getItemCount()) {

            List<String> list = items;
            if (list != null) {
                item = list.get(position);
            } else {
                item = null;
            }
            return item;
        }
        return null;
    }

    private boolean isSelected(int position) {
        return selectedSpeed == position;

    }

    @Override
    public void onBindViewHolder(@NonNull LabelViewHolder labelViewHolder, int position) {

        String str = this.itemAt(position);

        boolean selected = this.isSelected(position);


        labelViewHolder.bind(str, selected);

    }

    @Override
    @NonNull
    public LabelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Kept for the toast in setSelectedSpeed, which uses the context of the most recently
        // created holder.
        context = parent.getContext();

        View inflate = LayoutInflater.from(context).inflate(LayoutIds.layoutSpeedItem, parent, false);
        return new LabelViewHolder(inflate, listener);
    }


    @Override
    public int getItemCount() {
        int count;
        if (items == null) {
            count = 0;
        } else {
            count = items.size();
        }
        return count;
    }


    @Deprecated
    public void setSelectedSpeed(int newSpeed) {
        // Choosing the current index does nothing. With a null list, the index is stored, but no
        // toast is shown and no rows are refreshed.
        if (selectedSpeed == newSpeed) {
            return;
        }

        selectedSpeed = newSpeed;
        if (items != null) {
            String msg = items.get(newSpeed) + " speed is on for you";
            ToastManager.get().show(context, msg);
            notifyItemRangeChanged(0, getItemCount());
        }

    }


}
