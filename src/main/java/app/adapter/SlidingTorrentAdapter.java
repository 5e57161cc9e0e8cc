/*
 * Adapter for full torrent rows with swipe-out buttons, reporting to a MediaListFragment.
 * onCreateViewHolder wires each row once. The ratio and seed buttons go to the fragment as
 * ItemActionListener and then close the menu. A content tap toggles selection in grid mode or
 * loads through the home fragment otherwise, and the icon stamps the current time and redraws. A
 * long click enters grid mode around the fragment's panel and action calls. The switch adds or
 * removes the id in SelectionStore and resumes or pauses it through CoreServiceHandle. One open
 * menu is tracked and is closed on bind or when a swipe starts elsewhere.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.base.BaseApplication;
import app.base.LayoutIds;
import app.base.TorrentSelector;
import app.fragments.MediaListFragment;
import app.torrent.list.TorrentViewHolder;

import callbacks.LongEventListener;

import com.brinodex.app.main.MainActivity;
import com.brinodex.app.service.CoreServiceHandle;
import com.brinodex.app.view.SlidingButtonView;

import ui.AppUtils;
import ui.SelectionStore;

public class SlidingTorrentAdapter extends SelectableAdapter<TorrentViewHolder> implements
    SlidingButtonView.SlidingButtonListener {

  /**
   * Also serves as the ItemActionListener for the swipe buttons.
   */
  @NonNull
  public final MediaListFragment actions;
  private final Context appContext;
  private final ItemActionListener listener;
  private boolean selectionMode;
  /**
   * The row whose menu is open, set by onSlidingOpened and cleared by closeOpenItem.
   */
  private SlidingButtonView openSlidingView = null;

  public SlidingTorrentAdapter(@NonNull MainActivity context, @NonNull MediaListFragment actions,
      boolean selectionMode) {
    this.appContext = context.getApplicationContext();
    this.actions = actions;
    this.selectionMode = selectionMode;
    this.listener = actions;
  }

  private void onEditClick(TorrentViewHolder holder, View view) {
    listener.onItemOpened(view, holder.getBoundItemId());
    holder.slidingButton.closeMenu();
  }

  private void onDeleteClick(TorrentViewHolder holder, View view) {
    listener.onItemDelete(view, holder.getBoundItemId());
    holder.slidingButton.closeMenu();
  }

  /**
   * Grid mode toggles the row's selection through the fragment. Otherwise the torrent is loaded,
   * or nothing happens without a handler.
   */
  private void onOpenClick(TorrentViewHolder holder, @Nullable LongEventListener clickHandler,
      View view) {
    if (isGridMode()) {
      this.actions.toggleSelection(holder.getBoundItemId());
    } else if (clickHandler != null) {
      clickHandler.onLoadTorrent(holder.getBoundItemId());
    }
  }

  private void onMarkClick(TorrentViewHolder holder, View view) {
    // Stamps the current wall-clock time on the entry and redraws the whole list.
    AppUtils.updateEntryTime(holder.getBoundItemId(), System.currentTimeMillis());
    notifyDataSetChanged();
  }

  private boolean onLongClick(TorrentViewHolder holder, View view) {
    // The order is open the panel, switch to grid mode, toggle the row, then start the action. The
    // return of true always consumes the press.
    if (!isGridMode() && actions.isParentActive()) {
      actions.openParentPanel();
      setGridMode(true);
      actions.toggleSelection(holder.getBoundItemId());
      actions.startParentAction();
    }
    return true;
  }

  private void onCheckChanged(TorrentViewHolder holder, boolean isChecked) {
    // A holder with no item is ignored, so no -1 id reaches updateFavorite from here.
    if (holder.getItem() != null) {
      updateFavorite(holder.getItem().getId(), isChecked);
    }
  }

  private void updateFavorite(long itemId, boolean checked) {
    if (itemId == -1) return;
    final TorrentSelector selector = getMainActivity() == null ? null :
        TorrentSelector.getInstance();
    final CoreServiceHandle serviceHandle = CoreServiceHandle.instance;
    // Resume and pause happen only when SelectionStore reports an actual change. For example,
    // unchecking an id that is not stored does not pause it.
    if (checked) {
      if (SelectionStore.getInstance().addId(itemId)) {
        serviceHandle.resumeTorrent(itemId);
      }
    } else {
      if (SelectionStore.getInstance().removeId(itemId)) {
        serviceHandle.pauseTorrent(itemId);
      }
    }
    // The selector is told about the id whether or not the store changed.
    if (selector != null) {
      selector.notifyTorrentUpdated(itemId);
    }
  }

  public void closeOpenItem() {
    // Requires an open view; callers check hasOpenItem first.
    openSlidingView.closeMenu();
    openSlidingView = null;
  }

  public Boolean hasOpenItem() {
    return openSlidingView != null;
  }

  @Override
  public void onBindViewHolder(@NonNull TorrentViewHolder holder, int position) {
    // Holders without a sliding button are skipped.
    if (holder.slidingButton == null) return;
    final long itemId = getItemIdAt(position);
    holder.updateState(itemId, selectionMode, isGridMode(), isSelected(itemId));
    // Rebinding closes any open menu, and swiping is blocked in grid mode.
    if (this.hasOpenItem()) {
      this.closeOpenItem();
    }
    holder.slidingButton.setCanTouch(!isGridMode());
    holder.slidingButton.closeMenu();
  }

  @NonNull
  @Override
  public TorrentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    final View view = inflateItemView(LayoutIds.slidingTorrentLayout, parent);
    final MainActivity activity = BaseApplication.getApp().mainActivity;
    // Captured at creation time and null when there is no main activity, which makes list-mode
    // taps do nothing.
    final LongEventListener clickHandler = activity == null ? null : activity.getHomeFragment();
    final TorrentViewHolder viewHolder = new TorrentViewHolder(view, clickHandler);
    viewHolder.slidingButton.setSlidingButtonListener(this);
    viewHolder.ratioText.setOnClickListener(v -> onEditClick(viewHolder, v));
    viewHolder.seedText.setOnClickListener(v -> onDeleteClick(viewHolder, v));
    viewHolder.contentLayout.setOnClickListener(
        v -> onOpenClick(viewHolder, clickHandler, v));
    viewHolder.icon.setOnClickListener(v -> onMarkClick(viewHolder, v));
    View.OnLongClickListener longClick = v -> onLongClick(viewHolder, v);
    viewHolder.contentLayout.setOnLongClickListener(longClick);
    viewHolder.toggleSwitch.setOnCheckedChangeListener(
        isChecked -> onCheckChanged(viewHolder, isChecked));
    return viewHolder;
  }

  @Override
  public void onViewAttachedToWindow(@NonNull TorrentViewHolder holder) {
    super.onViewAttachedToWindow(holder);
    // Runs work the holder deferred until attachment.
    holder.runPendingTask();
  }

  @SuppressLint("NotifyDataSetChanged")
  public void setSelectionMode(boolean value) {
    if (selectionMode != value) {
      this.selectionMode = value;
      notifyDataSetChanged();
    }
  }

  @Override
  public void onSlidingOpened(View view) {
    openSlidingView = (SlidingButtonView) view;
  }

  @Override
  public void onSlidingStarted(SlidingButtonView view) {
    // A swipe on a different row closes the one that is open.
    if (hasOpenItem() && openSlidingView != view) {
      closeOpenItem();
    }
  }
}
