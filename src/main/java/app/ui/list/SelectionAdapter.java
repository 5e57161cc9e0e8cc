/*
 * RecyclerView adapter over MediaEntity items that tracks a set of selected item ids, plus a
 * selection mode flag. setItems replaces the list, along with the ids used for row highlighting,
 * and rebinds every row. An id counts as selected only while it is in the set and also in the
 * current list. Selection changes notify only the rows they touch. Bulk operations and mode
 * switches rebind everything. setSelectionMode always clears the set.
 */
package app.ui.list;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter2.VideoViewHolder;
import app.base.LayoutIds;
import app.callbacks.ListCallback;
import app.media2.MediaEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectionAdapter extends RecyclerView.Adapter<VideoViewHolder> {

    /**
     * setItems does not prune this set, so it may hold ids that are absent from the current list;
     * isSelected filters those out.
     */
    private final HashSet<Long> selectedIds = new HashSet<>();

    private final ListCallback listener;

    private boolean selectionMode;

    private boolean singleSelect;

    /**
     * Compared with getTotal() of incomplete items to choose the highlight; set only by setItems.
     */
    private long activeId = 0L;

    /**
     * Compared with getTotal() of complete items, but only when singleSelect is true.
     */
    private long anchorId = 0L;

    @Nullable
    public List<MediaEntity> items;

    public SelectionAdapter(@NonNull ListCallback listener) {
        this.listener = listener;
    }


    /**
     * Both conditions are needed: an id selected before setItems dropped its item reports false
     * even though the set still holds it.
     */
    private boolean isSelected(long id) {
        boolean result;

        if (this.selectedIds.contains(id) && indexOfId(id) >= 0) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Returns the live set rather than a copy, so changes made by a caller alter the selection
     * without notifying any row.
     */
    @NonNull
    public Set<Long> getSelectedIds() {
        return this.selectedIds;
    }

    public boolean isSelectionMode() {
        return this.selectionMode;
    }

    @Override
    public int getItemCount() {
        int i;
        List<MediaEntity> list = this.items;
        if (list == null) {
            i = 0;
        } else {
            i = list.size();
        }
        return i;
    }

    public boolean getSelectionMode() {
        return this.selectionMode;
    }

    public boolean isEmpty() {
        boolean result;
        if (getItemCount() == 0) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }


    /**
     * Ids not in the current list give index -1 and are ignored.
     */
    @MainThread
    public void refreshItem(long id) {
        int index = this.indexOfId(id);
        if (index >= 0) {
            notifyItemChanged(index);
        }

    }

    @Override
    public void onBindViewHolder(@NonNull VideoViewHolder holder, int position) {
        boolean complete;
        boolean highlighted;

        long id;
        boolean selected;

        MediaEntity item = null;
        // An IndexOutOfBoundsException leaves item null, so the holder is bound with a null item
        // and no highlight.
        try {
            item = this.itemAt(position);
        } catch (IndexOutOfBoundsException ignored) {
        }

        if (item == null) {
            complete = false;
            highlighted = false;
        } else {
            // With total 7, a complete item is highlighted only if singleSelect is on and anchorId
            // is 7. An incomplete item is highlighted if activeId is 7.
            long total = item.getTotal();
            complete = item.isComplete();
            if (complete) {
                highlighted = singleSelect && total == anchorId;
            } else {
                highlighted = total == activeId;
            }
        }


        if (item != null) {
            id = item.getId();
        } else {
            id = 0L;
        }

        // Id 0 is never shown as selected. indexOfId also rejects ids of 0 or less.
        if (id != 0L && isSelected(id)) {
            selected = true;
        } else {
            selected = false;
        }
        holder.bind(item, complete, highlighted, isSelectionMode(), selected);
    }

    @NonNull
    @Override
    public VideoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.layoutSelectionItem, parent, false);

        return new VideoViewHolder(inflate, listener);
    }


    @Override
    public void onViewAttachedToWindow(@NonNull VideoViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Lets the holder run any action it queued before its view was attached.
        holder.runPendingAction();
    }

    /**
     * Ids missing from the current list are ignored. Only a real add or remove refreshes that
     * single row.
     */
    public void setSelected(long id, boolean enabled) {
        boolean changed = false;
        if (this.indexOfId(id) >= 0) {
            if (enabled) {

                changed = this.selectedIds.add(id);
            } else {
                changed = this.selectedIds.remove(id);
            }
        } else {
            changed = false;
        }
        if (changed) {
            this.refreshItem(id);
        }

        this.getSelectedIds();
    }


    @SuppressLint("NotifyDataSetChanged")
    public void selectAll(boolean select) {
        boolean needsUpdate = true;
        boolean changed = false;
        // With 3 items and set {1,2,3}, nothing changes. With set {1,2,9}, the sizes match but id
        // 3 is missing, so the set becomes {1,2,3}. A size mismatch always rebuilds the set.
        if (select) {
            synchronized (this) {
                // When the sizes are equal and every current item is in the set, nothing happens.
                // Otherwise the set is rebuilt from every current item.
                if (this.getItemCount() == this.selectedIds.size()) {
                    needsUpdate = false;
                    List<MediaEntity> current = this.items;
                    if (current != null) {
                        for (MediaEntity fileItem : current) {
                            if (!this.selectedIds.contains(fileItem.getId())) {
                                needsUpdate = true;
                            }
                        }
                    }
                }
                changed = needsUpdate;
                if (changed) {
                    this.selectedIds.clear();
                    List<MediaEntity> list = this.items;
                    if (list != null) {
                        for (MediaEntity fileItem : list) {
                            this.selectedIds.add(fileItem.getId());
                        }
                    }
                }
            }
        } else if (!this.selectedIds.isEmpty()) {
            // Clearing a non-empty set rebinds rows only when the list has items to redraw.
            this.selectedIds.clear();
            changed = !this.isEmpty();
        }

        if (changed) {
            this.notifyDataSetChanged();
        }

    }


    @SuppressLint("NotifyDataSetChanged")
    public void setSelectionMode(boolean enabled) {
        // Entering or leaving selection mode always drops the current selection and rebinds every
        // row.
        if (this.selectionMode != enabled) {
            this.selectionMode = enabled;
            this.selectedIds.clear();
            this.notifyDataSetChanged();
        }
    }


    /**
     * For an id absent from the list, isSelected is false, so this tries to select it, and
     * setSelected ignores it.
     */
    public void toggleSelected(long id) {
        this.setSelected(id, !this.isSelected(id));
    }


    @SuppressLint("NotifyDataSetChanged")
    @MainThread
    public void setItems(@Nullable List<MediaEntity> list, long activeId, long anchorId, boolean singleSelect) {

        this.activeId = activeId;
        this.anchorId = anchorId;
        this.singleSelect = singleSelect;
        this.items = list;

        this.notifyDataSetChanged();

    }


    /**
     * Linear scan that returns the first matching index. It returns -1 for ids of 0 or less, for
     * ids not found, and for any exception during the scan.
     */
    private int indexOfId(long id) {
        synchronized (this) {
            if (id > 0L) {
                try {
                    int itemCount = this.getItemCount();
                    int i = 0;
                    while (i < itemCount) {
                        List<MediaEntity> list = items;
                        if (list != null) {
                            MediaEntity fileItem = list.get(i);

                            if (fileItem.getId() == id) {
                                return i;
                            }
                        }
                        i++;
                    }
                } catch (Exception ignored) {
                    return -1;
                }
                return -1;
            } else {
                return -1;
            }

        }
    }


    /**
     * Bounds-checked lookup that returns null rather than throwing for a bad position or a null
     * list.
     */
    @Nullable
    private MediaEntity itemAt(int position) {
        MediaEntity summary = null;
        if (position >= 0) {
            int itemCount = this.getItemCount();
            if (position < itemCount) {
                List<MediaEntity> summaries = this.items;
                if (summaries != null) {
                    summary = summaries.get(position);
                }
            }
        }
        return summary;
    }
}
