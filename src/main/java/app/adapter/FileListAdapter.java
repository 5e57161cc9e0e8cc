/*
 * Binds the file rows of one torrent, giving each holder its item id, the player's current video
 * id and flag, the expanded flag, grid mode and selection. The constructor takes a snapshot of
 * BaseApplication.playerState, and onPlayerStateChanged redraws the list only when that snapshot
 * changes. Check toggles from holders come back through onResult. Depending on the item's included
 * flag, onResult routes them to fileList as either a click or a selection change.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import app.base.BaseApplication;
import app.base.LayoutIds;
import app.media2.FileEntry;
import app.torrent.list.TorrentItemViewHolder;

import callbacks.ResultCallback;

import com.brinodex.app.playerservice.PlaybackState;
import com.brinodex.app.torrent.view.FileList;

public class FileListAdapter extends SelectableAdapter<TorrentItemViewHolder>
    implements ResultCallback {

  private final long torrentId;
  private boolean expanded;
  @NonNull
  private final FileList fileList;
  /**
   * Cached from PlaybackState.videoId and canShuffle(), so onPlayerStateChanged can skip redraws
   * when nothing changed.
   */
  private long playingId;
  private boolean playing;

  public FileListAdapter(@NonNull FileList fileList, long torrentId, boolean gridMode,
      boolean expanded) {
    super(gridMode);
    PlaybackState playerState = BaseApplication.playerState.getState();
    this.playingId = playerState.videoId;
    this.playing = playerState.canShuffle();
    this.fileList = fileList;
    this.torrentId = torrentId;
    this.expanded = expanded;
  }

  public long getTorrentId() {
    return torrentId;
  }

  @Override
  public void onBindViewHolder(@NonNull TorrentItemViewHolder holder, int position) {
    // The position is mapped through the base class id array, and an out-of-range position yields
    // 0.
    final long itemId = getItemIdAt(position);
    holder.update(itemId, playingId, playing, expanded, isGridMode(), isSelected(itemId));
  }

  @NonNull
  @Override
  public TorrentItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    final View view = inflateItemView(LayoutIds.fileItemLayout, parent);
    // Passing this adapter as the ResultCallback is what routes a holder's check toggles to
    // onResult.
    return new TorrentItemViewHolder(view, this);
  }

  @Override
  public void onViewAttachedToWindow(@NonNull TorrentItemViewHolder holder) {
    super.onViewAttachedToWindow(holder);
    // Icon work the holder deferred is run only once its view is attached.
    holder.runPendingIcon();
  }

  @SuppressLint("NotifyDataSetChanged")
  public void setExpanded(boolean expanded) {
    // The guard avoids a full rebind when the flag is unchanged.
    if (this.expanded != expanded) {
      this.expanded = expanded;

      notifyDataSetChanged();
    }
  }

  @SuppressLint("NotifyDataSetChanged")
  public void onPlayerStateChanged(@NonNull PlaybackState state) {
    final long newId = state.videoId;
    final boolean newState = state.canShuffle();
    // Either part counts: with the same video id, a canShuffle() flip from true to false still
    // triggers a redraw.
    final boolean stateChanged = playingId != newId || playing != newState;
    if (stateChanged) {
      this.playingId = newId;
      this.playing = newState;
      notifyDataSetChanged();
    }
  }

  @Override
  public void onResult(@NonNull TorrentItemViewHolder vh, boolean isChecked) {
    // The holder's item is assumed to be a FileEntry, and a holder with no item is ignored.
    final FileEntry item = (FileEntry) vh.getItem();
    if (item != null) {
      // Included files go to onFileClicked with the check state, while the others are applied by
      // torrent id and file id.
      if (item.isIncludedFlag()) {
        fileList.onFileClicked(item, isChecked);
      } else {
        fileList.applyFileSelection(torrentId, item.getId(), isChecked);
      }
    }
  }
}
