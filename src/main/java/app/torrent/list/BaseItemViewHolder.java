package app.torrent.list;

import android.content.Context;
import android.view.View;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collection;
import java.util.List;

import app.media2.ChangeListener;
import app.media2.ContentType;
import app.media2.MediaSection;
import app.media2.TorrentDatabase;

/**
 * Base holder that binds a MediaSection by item id and registers with TorrentDatabase for changes
 * to that id. An itemId of 0 means nothing is bound.
 */
public abstract class BaseItemViewHolder extends RecyclerView.ViewHolder implements ChangeListener {

	@NonNull
	public ContentType type;
	protected Context context;
	@Nullable
	private MediaSection item;
	private long itemId = 0;
	/**
	 * 0 means no registration is active.
	 */
	private int requestId;

	/**
	 * @param isTorrent    True for torrent items, false for file items
	 * @param view         The item view
	 */
	protected BaseItemViewHolder(boolean isTorrent, @NonNull View view) {

		super(view);

		this.type = isTorrent ? ContentType.TORRENT : ContentType.FILE;
		this.context = view.getContext();
	}

	/**
	 * Bind data to item view.
	 *
	 * @param item  Primary item
	 */
	@MainThread
	protected abstract void onBind(@Nullable MediaSection item);

	/**
	 * Does nothing by default; subclasses may override it.
	 *
	 * @param id    ItemId value
	 * @param flags Flags value
	 * @param path  Optional parameter
	 * @param data  Optional parameter
	 */
	public void onDataLoaded(long id, long flags, String path, int data) {}


	/**
	 * Registers this holder with the database for updates of the bound item,
	 * unless already registered or no item is bound.
	 */
	private void requestData() {

		// Skips a second registration while one is active; an itemId of 0 never registers.
		if (requestId == 0) {

			long itemId = getBoundItemId();

			if (itemId != 0) {
				requestId = TorrentDatabase.applyUpdate(type, itemId, this, 312);
			}
		}
	}

	/**
	 * Unregisters this holder from updates of the bound item.
	 */
	public void cancelRequest() {

		TorrentDatabase.reportChangeById(type, getBoundItemId(), requestId);
		// Reset so requestData registers again for the next id.
		requestId = 0;
	}

	/**
	 * Stores and binds the section if it matches this holder's type and item id.
	 */
	@Override
	public void onSectionUpdated(@NonNull MediaSection section) {

		// Ignores sections of another type or for an id this holder no longer shows, such as
		// results for a previously bound item.
		if (!type.equals(section.contentType) || (getBoundItemId() != section.getId())) {
			return;
		}

		this.item = section;

		onBind(section);
	}

	/**
	 * Set internal itemId for this ViewHolder.
	 * If it differs from the current one, the old request is cancelled and a new one is made.
	 *
	 * @param itemId The id of the item to bind
	 * @return true if the item id changed
	 */
	@MainThread
	protected boolean setItemId(long itemId) {

		boolean newItem = (getBoundItemId() != itemId);

		if (newItem) {

			// Cancelled before itemId changes because cancelRequest uses the currently bound id.
			cancelRequest();

			this.itemId = itemId;
			this.item = null;
			requestData();
		}

		return newItem;
	}

	@MainThread
	@Nullable
	public MediaSection getItem() {
		return this.item;
	}

	@MainThread
	public long getBoundItemId() {
		return this.itemId;
	}

	// The remaining ChangeListener methods keep the interface defaults.
	@Override
	public void onItemRemoved(ContentType type, long itemId) {
		ChangeListener.super.onItemRemoved(type, itemId);
	}

	@Override
	public void onItemsChanged(ContentType type, Collection<Long> ids) {
		ChangeListener.super.onItemsChanged(type, ids);
	}

	@Override
	public void onSectionAdded(MediaSection section) {
		ChangeListener.super.onSectionAdded(section);
	}
	@Override
	public void onTypeCleared(ContentType type) {
		ChangeListener.super.onTypeCleared(type);
	}

	@Override
	public void onItemUpdated(ContentType type, long id) {
		ChangeListener.super.onItemUpdated(type, id);
	}

	@Override
	public void onItemAdded(ContentType type, long id) {
		ChangeListener.super.onItemAdded(type, id);
	}

	@Override
	public void onItemsLoaded(ContentType type, List<? extends MediaSection> ids) {
		ChangeListener.super.onItemsLoaded(type, ids);
	}
}
