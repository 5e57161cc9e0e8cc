/*
 * Adapter for label rows with swipe-out buttons, reporting to a SelectionListFragment. Each row is
 * wired once in onCreateViewHolder. The flag and detail buttons go to the fragment as
 * ItemActionListener and then close the menu. A content tap selects in grid mode or loads through
 * the home fragment otherwise. The badge stamps the current time on the entry and redraws. A long
 * click enters grid mode and selects the row, with parent notifications before and after. One open
 * menu is tracked, and binding or a swipe on another row closes it.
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
import app.fragments.SelectionListFragment;
import app.torrent.list.TorrentViewHolder2;

import callbacks.LongEventListener;

import com.brinodex.app.main.MainActivity;
import com.brinodex.app.view.SlidingButtonView;

import ui.AppUtils;

public class SlidingLabelAdapter extends SelectableAdapter<TorrentViewHolder2> implements
    SlidingButtonView.SlidingButtonListener {

  @NonNull
  public final SelectionListFragment actions;
  private final Context appContext;
  private final ItemActionListener listener;
  private boolean selectionMode;
  /**
   * The row whose menu is open, set by onSlidingOpened and cleared by closeOpenItem.
   */
  private SlidingButtonView openSlidingView = null;

  public SlidingLabelAdapter(@NonNull MainActivity context, @NonNull SelectionListFragment actions,
      boolean selectionMode) {
    this.appContext = context.getApplicationContext();
    this.actions = actions;
    this.selectionMode = selectionMode;
    this.listener = actions;
  }

  private void onEditClick(TorrentViewHolder2 holder, View view) {
    listener.onItemOpened(view, holder.getBoundItemId());
    holder.slidingButton.closeMenu();
  }

  private void onDeleteClick(TorrentViewHolder2 holder, View view) {
    listener.onItemDelete(view, holder.getBoundItemId());
    holder.slidingButton.closeMenu();
  }

  /**
   * Grid mode makes a tap select. Otherwise it loads the torrent, or does nothing without a
   * handler.
   */
  private void onOpenClick(TorrentViewHolder2 holder, @Nullable LongEventListener clickHandler, View view) {
    if (isGridMode()) {
      this.actions.selectTorrent(holder.getBoundItemId());
    } else if (clickHandler != null) {
      clickHandler.onLoadTorrent(holder.getBoundItemId());
    }
  }

  private void onMarkClick(TorrentViewHolder2 holder, View view) {
    // Stamps the entry with the current wall-clock time, then redraws every row.
    AppUtils.updateEntryTime(holder.getBoundItemId(), System.currentTimeMillis());
    notifyDataSetChanged();
  }

  private boolean onItemLongClick(TorrentViewHolder2 holder, View view) {
    // The order is refresh, switch to grid mode, select, then update. The return of true consumes
    // the press even when nothing changes.
    if (!isGridMode() && actions.isParentSelecting()) {
      actions.notifyParentRefresh();
      setGridMode(true);
      actions.selectTorrent(holder.getBoundItemId());
      actions.notifyParentUpdate();
    }
    return true;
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
  public void onBindViewHolder(@NonNull TorrentViewHolder2 holder, int position) {
    // Holders without a sliding button are not bound.
    if (holder.slidingButton == null) return;
    final long itemId = getItemIdAt(position);
    holder.setSelectionState(itemId, selectionMode, isGridMode(), isSelected(itemId));
    // A rebind closes any open menu, and swiping is allowed only outside grid mode.
    if (this.hasOpenItem()) {
      this.closeOpenItem();
    }
    holder.slidingButton.setCanTouch(!isGridMode());
    holder.slidingButton.closeMenu();
  }

  @NonNull
  @Override
  public TorrentViewHolder2 onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    final View view = inflateItemView(LayoutIds.slidingLabelLayout, parent);
    final MainActivity activity = BaseApplication.getApp().mainActivity;
    // Captured at creation time. If there is no main activity, list-mode taps on this row do
    // nothing.
    final LongEventListener clickHandler = activity == null ? null : activity.getHomeFragment();
    final TorrentViewHolder2 viewHolder = new TorrentViewHolder2(view, clickHandler);
    viewHolder.slidingButton.setSlidingButtonListener(this);
    viewHolder.flagText.setOnClickListener(v -> onEditClick(viewHolder, v));
    viewHolder.detailText.setOnClickListener(v -> onDeleteClick(viewHolder, v));
    viewHolder.contentLayout.setOnClickListener(
        v -> onOpenClick(viewHolder, clickHandler, v));
    viewHolder.badgeIcon.setOnClickListener(v -> onMarkClick(viewHolder, v));
    View.OnLongClickListener longClick = v -> onItemLongClick(viewHolder, v);
    viewHolder.contentLayout.setOnLongClickListener(longClick);
    return viewHolder;
  }

  @Override
  public void onViewAttachedToWindow(@NonNull TorrentViewHolder2 holder) {
    super.onViewAttachedToWindow(holder);
    // Deferred holder updates run once the row is attached.
    holder.runPendingUpdate();
  }

  @SuppressLint("NotifyDataSetChanged")
  public void setSelectionMode(boolean value) {
    if (selectionMode != value) {
      this.selectionMode = value;
      this.notifyDataSetChanged();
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
