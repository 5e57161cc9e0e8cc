/*
 * Base RecyclerView adapter whose contents are an array of item ids, plus a set of selected ids, a
 * grid-mode flag and an optional header wrapper. A position maps to an id through itemIds,
 * getItemCount is the array's count, and getItemId returns the position itself. Subclasses bind
 * rows with getItemIdAt and isSelected. setItemIds copies the array under the lock and posts a
 * full refresh only when the contents differ. Selection only counts ids still present in the
 * array, and switching grid mode clears it. bindHeader builds the header wrapper on its first call
 * and afterwards only refreshes it. releaseHeader drops the wrapper and any posted refresh.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.request.Logger2;
import app.ads.request.Taggable;
import app.base.BaseApplication;
import app.base.LayoutIds;
import app.base.ResourceIds2;
import app.base.TorrentSelector;
import app.media2.TorrentEntity;
import app.media2.TorrentUtils;
import app.share.TorrentShare;
import app.torrent.list.BaseItemViewHolder;
import app.ui.AdapterWrapper;
import app.ui.BannerConfig;
import app.util2.ThemeColors;

import com.brinodex.app.main.MainActivity;

import java.util.HashSet;
import java.util.Set;

import ui.AppUtils;

@SuppressLint("NotifyDataSetChanged")
public abstract class SelectableAdapter<VH extends BaseItemViewHolder>
    extends RecyclerView.Adapter<VH> implements Taggable {

  /**
   * A non-null value marks the header as built, so inflateHeader returns early and bindHeader
   * refreshes instead.
   */
  public RecyclerView.Adapter<? extends RecyclerView.ViewHolder> wrappedAdapter;
  View headerView;
  @Nullable
  public long[] itemIds;
  @NonNull
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  @NonNull
  private final HashSet<Long> selectedIds = new HashSet<>();
  private boolean gridMode;

  protected SelectableAdapter() {
  }

  protected SelectableAdapter(boolean gridMode) {
    this.gridMode = gridMode;
  }

  private void inflateHeader(Activity activity, @Nullable RecyclerView recyclerView,
      BannerConfig bannerConfig) {
    // A second call must not inflate and wrap a new header.
    if (wrappedAdapter != null) return;
    headerView = View.inflate(activity, LayoutIds.headerLayout, null);
    ThemeColors.setDisabledTextColors(activity,
        headerView.findViewById(ResourceIds2.resourceIdLowerL),
        headerView.findViewById(ResourceIds2.resourceIdJ5));
    wrappedAdapter = AdapterWrapper.wrapAdapter(headerView, activity, this,
        recyclerView, LayoutIds.headerLayout, ResourceIds2.resourceIdLowerJ,
        ResourceIds2.resourceIdLowerK, ResourceIds2.resourceIdLowerL, bannerConfig);
  }

  private int countItems() {
    return TorrentUtils.lengthOf(itemIds);
  }

  public interface ItemActionListener {

    void onItemOpened(View view, long itemId);

    void onItemDelete(View view, long itemId);
  }

  /**
   * Returns false and leaves the array untouched when the contents match. Otherwise it stores a
   * clone, so later writes to the caller's array do not change the list, or null for an empty
   * array.
   */
  private synchronized boolean updateItemIds(@Nullable long[] value) {
    final boolean changed = !TorrentUtils.arraysEqual(this.itemIds, value);
    if (changed) {
      if (TorrentUtils.isEmptyArray(value)) {
        this.itemIds = null;
      } else if (value != null) {
        this.itemIds = value.clone();
      }
    }
    return changed;
  }

  public interface ChangeListener {

    void onDataChanged();
  }

  @MainThread
  public void setItemIds(@Nullable long[] value) {
    final boolean changed = updateItemIds(value);
    if (changed) {
      // The refresh is posted instead of run inline, so it happens after the current call returns.
      mainHandler.post(this::notifyDataSetChanged);
    }
  }

  /**
   * Runs as the completion callback of deleteTrack; it removes the entity and redraws, but does
   * not edit itemIds.
   */
  private void deleteItem(TorrentEntity item) {
    AppUtils.removeById(item.getId());
    this.notifyDataSetChanged();
  }

  /**
   * Ids of 0 or below never match. Example: with itemIds {7, 9, 12}, an id of 9 returns 1, while 0
   * or 5 returns -1.
   */
  private synchronized int indexOfItemId(long torrentId) {
    if (torrentId > 0) {
      final int size = countItems();
      for (int i = 0; i < size; i++) {
        if (this.itemIds != null && this.itemIds[i] == torrentId) return i;
      }
    }
    return -1;
  }

  /**
   * An out-of-range index yields 0, which indexOfItemId treats as absent.
   */
  private synchronized long itemIdAt(int index) {
    if (index >= 0 && index < countItems() &&
        this.itemIds != null && index < this.itemIds.length) return itemIds[index];
    return 0;
  }

  public int selectedCount() {
    return selectedIds.size();
  }

  private void attachHeader(Activity activity, @Nullable RecyclerView recyclerView,
      BannerConfig bannerConfig) {
    inflateHeader(activity, recyclerView, bannerConfig);
  }

  public void confirmDelete(long torrentId) {
    TorrentEntity item = findItemById(torrentId);
    if (item != null) {
      // Deletion goes through AppUtils.deleteTrack, and deleteItem runs only as the callback
      // handed to it.
      AppUtils.deleteTrack(item, getMainActivity(), () -> deleteItem(item));
    }
  }

  public void openItem(long torrentId) {
    TorrentEntity item = findItemById(torrentId);
    if (item != null) {
      TorrentShare.shareTorrent(getMainActivity(), item);
    }
  }

  @Override
  public int getItemCount() {
    return size();
  }

  /**
   * Returns null when there is no main activity or when no torrent from the selector has this id.
   */
  private TorrentEntity findItemById(long itemId) {
    final TorrentSelector selector = getMainActivity() == null ? null :
        TorrentSelector.getInstance();
    if (selector != null) {
      for (TorrentEntity item : selector.getTorrents()) {
        if (itemId == item.getId()) {
          return item;
        }
      }
    }
    return null;
  }

  @Override
  public long getItemId(int position) {
    // The position doubles as the item id here; it is not the torrent id.
    return position;
  }

  public synchronized int size() {
    return countItems();
  }

  public synchronized int visibleCount() {
    return countItems();
  }

  @MainThread
  public void releaseHeader() {
    wrappedAdapter = null;
    // A null token removes every pending callback and message, including refreshes that setItemIds
    // posted.
    mainHandler.removeCallbacksAndMessages(null);
  }

  @NonNull
  public Set<Long> toggleSelection(long itemId) {
    // Toggles from the current state, so an id that is not in the array stays unselected.
    return setSelected(itemId, !isSelected(itemId));
  }

  @NonNull
  protected View inflateItemView(int layoutId, @NonNull ViewGroup parent) {
    return LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
  }

  protected long getItemIdAt(int index) {
    return itemIdAt(index);
  }

  @MainThread
  public void notifyItemUpdated(long itemId) {
    final int itemIndex = indexOfItemId(itemId);
    if (itemIndex >= 0) notifyItemChanged(itemIndex);
  }

  @Override
  public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
    super.onDetachedFromRecyclerView(recyclerView);
  }

  public MainActivity getMainActivity() {
    return BaseApplication.getApp().mainActivity;
  }

  @NonNull
  public Set<Long> getSelectedIds() {
    // Returns the live set, so a caller that changes it alters the selection without any redraw.
    return selectedIds;
  }

  @MainThread
  public void bindHeader(@NonNull Activity activity,
      @NonNull RecyclerView recyclerView, BannerConfig bannerConfig) {
    if (wrappedAdapter != null) {
      // Once the header exists, later binds only refresh the rows and reapply the header's
      // disabled text colours.
      notifyDataSetChanged();
      if (headerView != null) {
        ThemeColors.setDisabledTextColors(activity,
            headerView.findViewById(ResourceIds2.resourceIdLowerL),
            headerView.findViewById(ResourceIds2.resourceIdJ5));
      }
    } else {
      attachHeader(activity, recyclerView, bannerConfig);
    }
  }

  public boolean isGridMode() {
    return gridMode;
  }

  @Override
  public String tag() {
    return Logger2.tagOf(this);
  }

  boolean isEmpty() {
    return size() == 0;
  }

  protected boolean isSelected(long itemId) {
    // An id must be both in the set and in the current array, so stale selections read as
    // unselected.
    return selectedIds.contains(itemId) && indexOfItemId(itemId) >= 0;
  }

  @NonNull
  public Set<Long> setSelected(long itemId, boolean selected) {
    // Ids that are not in the array are rejected. add and remove return false for no-ops, so
    // selecting an already selected id such as 9 neither changes the set nor redraws.
    boolean changed = indexOfItemId(itemId) >= 0;
    if (changed) {
      changed = selected ? selectedIds.add(itemId) : selectedIds.remove(itemId);
    }
    if (changed) {
      // Looks up the index again and redraws only that row.
      notifyItemUpdated(itemId);
    }
    return getSelectedIds();
  }

  public void selectAll(boolean selected) {
    boolean notify = false;
    if (selected) {
      synchronized (this) {
        // Select-all is skipped when the set's size already equals the item count; for example, 3
        // items with 3 selected means no work.
        notify = countItems() != selectedIds.size();
        if (notify) {
          this.selectedIds.clear();
          final long[] itemIds = this.itemIds;
          if (itemIds != null) {
            for (long itemId : itemIds) {
              this.selectedIds.add(itemId);
            }
          }
        }
      }
    } else if (!this.selectedIds.isEmpty()) {
      this.selectedIds.clear();
      // Clearing a selection redraws only when there are rows to redraw.
      notify = !isEmpty();
    }
    if (notify) {
      this.notifyDataSetChanged();
    }
  }

  public void setGridMode(boolean gridMode) {
    if (this.gridMode != gridMode) {
      this.gridMode = gridMode;
      // Changing grid mode always drops the selection before the full redraw.
      selectedIds.clear();
      notifyDataSetChanged();
    }
  }
}
