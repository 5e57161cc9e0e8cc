/*
 * Adapter for compact torrent rows that have swipe-out buttons, reporting to a
 * MediaSelectFragment. onCreateViewHolder wires each row once. The two swipe buttons call the
 * fragment as ItemActionListener and then close the menu. Content and status clicks select in grid
 * mode or load through the home fragment otherwise, and a long click switches into grid mode. The
 * switch adds or removes the id in SelectionStore and resumes or pauses it through
 * CoreServiceHandle. At most one open menu is tracked, and binding or starting a swipe on another
 * row closes it.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.base.BaseApplication;
import app.base.LayoutIds;
import app.base.TorrentSelector;
import app.fragments.MediaSelectFragment;
import app.torrent.list.CompactTorrentViewHolder;

import callbacks.LongEventListener;

import com.brinodex.app.main.MainActivity;
import com.brinodex.app.service.CoreServiceHandle;
import com.brinodex.app.view.SlidingButtonView;

import ui.SelectionStore;

public class SlidingItemAdapter extends SelectableAdapter<CompactTorrentViewHolder> implements
    SlidingButtonView.SlidingButtonListener {

  /**
   * Also stored as the ItemActionListener that handles the edit and delete buttons.
   */
  @NonNull
  public final MediaSelectFragment actions;
  private final ItemActionListener listener;
  private boolean selectionMode;
  /**
   * The row whose menu is open. onSlidingOpened sets it and closeOpenItem clears it.
   */
  private SlidingButtonView openSlidingView = null;

  public SlidingItemAdapter(@NonNull MediaSelectFragment actions, boolean selectionMode) {
    this.actions = actions;
    this.selectionMode = selectionMode;
    this.listener = actions;
  }

  private void onEditClick(CompactTorrentViewHolder holder, View view) {
    listener.onItemOpened(view, holder.getBoundItemId());
    holder.slidingButton.closeMenu();
  }

  private void onDeleteClick(CompactTorrentViewHolder holder, View view) {
    listener.onItemDelete(view, holder.getBoundItemId());
    holder.slidingButton.closeMenu();
  }

  /**
   * Grid mode turns a tap into selection. Outside grid mode it loads the torrent, or does nothing
   * when no handler was available.
   */
  private void onOpenClick(CompactTorrentViewHolder holder, @Nullable LongEventListener clickHandler,
      View view) {
    if (isGridMode()) {
      this.actions.selectItem(holder.getBoundItemId());
    } else if (clickHandler != null) {
      clickHandler.onLoadTorrent(holder.getBoundItemId());
    }
  }

  /**
   * Behaves exactly like onOpenClick, so the status image and the content area act the same.
   */
  private void onMarkClick(CompactTorrentViewHolder holder,
                          @Nullable LongEventListener clickHandler, View view) {
    if (isGridMode()) {
      this.actions.selectItem(holder.getBoundItemId());
    } else if (clickHandler != null) {
      clickHandler.onLoadTorrent(holder.getBoundItemId());
    }
  }

  /**
   * Grid mode is entered only when not already in it and the parent is active. The method always
   * returns true, so the long press is consumed and no click follows.
   */
  private boolean onLongClick(CompactTorrentViewHolder holder, View view) {
    if (!isGridMode() && actions.isParentActive()) {
      setGridMode(true);
      actions.openParentPanel();
      actions.selectItem(holder.getBoundItemId());
      actions.disableSelectAll();
    }
    return true;
  }

  private void onCheckChanged(CompactTorrentViewHolder holder, boolean isChecked) {
    // A holder with no item gives -1, which updateFavorite ignores.
    long torrentId = holder.getItem() != null ? holder.getItem().getId() : -1;
    updateFavorite(torrentId, isChecked);
  }

  /**
   * The service is called only when SelectionStore reports a change, so checking an id that is
   * already stored does not resume it again. The selector is notified in every case.
   */
  private void updateFavorite(long itemId, boolean checked) {
    if (itemId == -1) return;
    final TorrentSelector selector = getMainActivity() == null ? null :
        TorrentSelector.getInstance();
    final CoreServiceHandle serviceHandle = CoreServiceHandle.instance;
    if (checked) {
      if (SelectionStore.getInstance().addId(itemId)) {
        serviceHandle.resumeTorrent(itemId);
      }
    } else {
      if (SelectionStore.getInstance().removeId(itemId)) {
        serviceHandle.pauseTorrent(itemId);
      }
    }
    if (selector != null) {
      selector.notifyTorrentUpdated(itemId);
    }
  }

  public void closeOpenItem() {
    // Requires an open view, so callers check hasOpenItem first.
    openSlidingView.closeMenu();
    openSlidingView = null;
  }

  public Boolean hasOpenItem() {
    return openSlidingView != null;
  }

  @Override
  public void onBindViewHolder(@NonNull CompactTorrentViewHolder holder, int position) {
    // Holders without a sliding button are left unbound.
    if (holder.slidingButton == null) return;
    final long itemId = getItemIdAt(position);
    holder.updateState(itemId, selectionMode, isGridMode(), isSelected(itemId));
    // Rebinding closes any open menu, so no row stays swiped open after a refresh.
    if (hasOpenItem()) {
      closeOpenItem();
    }
    // Swiping is disabled in grid mode, where taps select rows.
    holder.slidingButton.setCanTouch(!isGridMode());
    holder.slidingButton.closeMenu();
  }

  @NonNull
  @Override
  public CompactTorrentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    final View view = inflateItemView(LayoutIds.slidingItemLayout, parent);
    final MainActivity activity = BaseApplication.getApp().mainActivity;
    // The handler is captured when the row is created; it is null if no main activity exists then,
    // and list-mode taps on that row do nothing.
    final LongEventListener clickHandler = activity == null ? null : activity.getHomeFragment();
    CompactTorrentViewHolder viewHolder = new CompactTorrentViewHolder(view, clickHandler);
    viewHolder.slidingButton.setSlidingButtonListener(this);
    viewHolder.ratioText.setOnClickListener(v -> onEditClick(viewHolder, v));
    viewHolder.seedText.setOnClickListener(v -> onDeleteClick(viewHolder, v));
    viewHolder.contentLayout.setOnClickListener(
        v -> onOpenClick(viewHolder, clickHandler, v));
    viewHolder.statusImage.setOnClickListener(
        v -> onMarkClick(viewHolder, clickHandler, v));
    View.OnLongClickListener longClick = v -> onLongClick(viewHolder, v);
    viewHolder.contentLayout.setOnLongClickListener(longClick);
    viewHolder.toggleSwitch.setOnCheckedChangeListener(
        isChecked -> onCheckChanged(viewHolder, isChecked));
    return viewHolder;
  }

  @Override
  public void onViewAttachedToWindow(@NonNull CompactTorrentViewHolder holder) {
    super.onViewAttachedToWindow(holder);
    // Work the holder deferred runs only once it is attached.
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
    // The view is assumed to be a SlidingButtonView.
    openSlidingView = (SlidingButtonView) view;
  }

  @Override
  public void onSlidingStarted(SlidingButtonView view) {
    // Starting a swipe on a different row closes the open one; swiping the same row again leaves
    // it alone.
    if (hasOpenItem() && openSlidingView != view) {
      closeOpenItem();
    }
  }
}
