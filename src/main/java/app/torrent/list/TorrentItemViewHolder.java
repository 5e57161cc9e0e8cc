package app.torrent.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.brinodex.app.torrent.activity.TorrentDetailActivity;

import java.lang.ref.WeakReference;

import app.ads.request.AlbumArtLoader;
import app.ads.request.FileType;
import app.ads.request.FileUtils;
import app.base.AppResourceIds;
import app.base.DrawableIds;
import app.base.ResourceIds;
import app.media2.FileEntry;
import app.media2.MediaSection;
import app.media2.TorrentDatabase;
import app.torrent.task.ChildStateTask;
import app.torrent.task.TorrentUpdateTask;
import app.util2.FileSizeFormatter;
import app.util2.ThemeColors;
import callbacks.ResultCallback;

/**
 * ViewHolder for file and folder items in the torrent detail list.
 * <p>
 * Shows the item's type icon, name, size or download progress, child item count
 * for folders, a progress bar with percentage and an expand arrow.
 */
public class TorrentItemViewHolder extends BaseItemViewHolder {


	/**
	 * Drawable resource IDs indexed by FileType ordinal.
	 */
	private static final int[] ICON_RES_IDS = new int[11];

	// Weak reference to callback for item click events
	private WeakReference<ResultCallback> callbackRef;

	// UI components
	private View rootView;                    // Root view (clickable)
	private ImageView expandIcon;             // Arrow for folders (expand/collapse indicator)
	private ImageView iconView;               // File/folder type icon
	private TextView nameView;                // File/folder name
	private TextView statusView;              // Size or progress text
	private TextView itemCountView;           // Child item count (for folders)
	private TextView etaView;
	private ProgressBar progressBar;          // Progress bar for current item
	private TextView percentView;

	// Update optimization state
	private boolean showArrow;          // True if folder arrow should be visible
	private long lastFlags;
	private boolean showSize;
	private boolean showCheckbox;
	private boolean isPaused;           // Selects the paused arrow icon

	// Progress tracking for updates
	private boolean lastComplete;       // Whether content is 100% downloaded
	private long lastProgress;          // Last known progress value
	private long lastTotal;             // Last known total size
	private String lastStatusText;      // Last displayed status text
	private long torrentId = 0;         // Id of the entry this item is bound to
	private Runnable pendingRunnable;   // Icon update deferred until the icon view is attached
	private boolean pendingFlag;



	/**
	 * Click handler used by ShortClickListener.
	 */
	public static void onItemClick(TorrentItemViewHolder holder, View view) {
		holder.onClick(view);
	}

	/**
	 * Long-click handler used by LongClickListener.
	 *
	 * @return the result of the holder's long-click handling
	 */
	public static boolean onItemLongClick(TorrentItemViewHolder holder, View view) {
		return holder.onLongClickItem(view);
	}

	/**
	 * Applies a deferred icon update; called from IconUpdateRunnable.
	 */
	public static void applyIconLater(TorrentItemViewHolder holder, long torrentId, FileType fileType, String iconFile, long albumId) {
		holder.applyIcon(torrentId, fileType, iconFile, albumId);
	}

	/**
	 * @param view      The inflated item view
	 * @param callback  Callback for item interaction events
	 */
	public TorrentItemViewHolder(@NonNull View view, @NonNull ResultCallback callback) {

		// false selects ContentType.FILE in the base class, so database updates are matched as
		// file items.
		super(false, view);

		rootView = view;
		// Held weakly so the holder does not keep the callback alive; once it is collected, clicks
		// are dropped.
		callbackRef = new WeakReference<>(callback);

		// Find all child views by ID
		expandIcon = view.findViewById(ResourceIds.expand_icon);
		iconView = view.findViewById(ResourceIds.item_icon);
		nameView = view.findViewById(ResourceIds.item_name);
		statusView = view.findViewById(ResourceIds.item_status);
		etaView = view.findViewById(ResourceIds.item_eta);
		itemCountView = view.findViewById(ResourceIds.item_count);
		progressBar = (ProgressBar)view.findViewById(ResourceIds.item_progress);
		percentView = view.findViewById(ResourceIds.item_percent);

		// Set up click listeners
		view.setOnClickListener(new ShortClickListener(this));
		view.setOnLongClickListener(new LongClickListener(this));
	}

	/**
	 * Sets the opacity of the item's views and toggles the eta and percent labels.
	 *
	 * @param isComplete True for normal opacity, false for 50% transparency
	 */
	private void applyDimmed(boolean isComplete) {

		float alpha = isComplete ? 1.0f : 0.5f;

		// Apply transparency to all text elements
		nameView.setAlpha(alpha);
		statusView.setAlpha(alpha);
		itemCountView.setAlpha(alpha);
		iconView.setAlpha(alpha);
		// The eta label shows only while incomplete and the percent label only when complete.
		// bindTorrent calls this last, so it has the final say on the percent label's visibility.
		etaView.setVisibility(isComplete ? View.GONE : View.VISIBLE);
		percentView.setVisibility(isComplete ? View.VISIBLE : View.GONE);
	}

	/**
	 * Update file icon based on file type, if the holder is still bound to the same entry.
	 */
	private void applyIcon(long torrentId, FileType fileType, String path, long albumId) {

		// The holder may have been rebound since this update was scheduled; updates for another id
		// are dropped.
		if (this.torrentId != torrentId) {
			return;
		}

		int resId = iconResFor(fileType);

		// An existing file at path wins over album art, which wins over the plain type icon. Both
		// loaders also receive the type icon id.
		if (FileUtils.fileExists(path)) {
			AlbumArtLoader.displayPath(iconView, path, resId);
		}
		else if (albumId != 0) {
			AlbumArtLoader.displayAlbumArt(iconView, albumId, resId);
		}
		else {
			iconView.setImageResource(resId);
		}
	}

	/**
	 * Ordinal to drawable resource ID for file type icons.
	 */
	private static int iconResFor(FileType fileType) {
		// Throws if FileType has more constants than ICON_RES_IDS has slots (11).
		return ICON_RES_IDS[fileType.ordinal()];
	}

	/**
	 * Update size/progress text, progress bar and percentage.
	 * Skips the update if nothing changed since the last call.
	 *
	 * @param context        The context
	 * @param item           The FileEntry containing progress and size info
	 */
	private void updateProgressText(@NonNull Context context, @NonNull FileEntry item, boolean isDownloaded, boolean showPercent) {

		long progress = item.getPosition();
		final long totalSize = item.getLength();

		boolean equals = (lastComplete == isDownloaded) && (lastProgress == progress) && (lastTotal == totalSize);

		// lastStatusText stays null until the first update, so the first call always draws.
		if ((lastStatusText != null) && equals) {
			return;
		}

		long size = totalSize;

		// Folders without a known length get the summed size of their children
		if ((!item.isIncludedFlag()) && (item.getLength() == 0)) {

			TorrentDatabase database = TorrentDatabase.getInstance();

			// Each non-null getInstance is paired with exactly one decRefCount.
			if (database != null) {
				size = sumSize(database, item);
				database.decRefCount();
			}
		}

		String totalText = FileSizeFormatter.formatFileSizeShort(context, size);
		String text = totalText;
		int progressPercent;

		if (!isDownloaded) {

			text = context.getString(AppResourceIds.size_progress, FileSizeFormatter.formatFileSizeShort(context, progress), totalText);

			// Avoids division by zero below.
			if (size == 0) {
				size = 1;
			}
			progress = Math.max(progress, 0);
			int max = 100;

			// Example: 512 of 2048 bytes gives 51200 / 2048 = 25.
			progressPercent = (int)((progress * max) / size);
			progressPercent = Math.max(progressPercent, 0);

			progressBar.setProgress(progressPercent);
			progressBar.setVisibility(View.VISIBLE);

			if (showPercent) {
				percentView.setVisibility(View.VISIBLE);
				percentView.setText(progressPercent + "%");
			}
			else {
				percentView.setVisibility(View.GONE);
			}
		}
		else {
			percentView.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
		}

		statusView.setText(text);

		// Stored for the unchanged check at the top of the next call.
		lastStatusText = text;
		lastComplete = isDownloaded;
		lastProgress = progress;
		lastTotal = size;
	}

	/**
	 * Recursive. Entries without the included flag are folders and sum their children; other
	 * entries return their own length. Example: children of 100 and 250 bytes plus an empty
	 * subfolder give 350.
	 */
	private long sumSize(@NonNull TorrentDatabase database, @NonNull FileEntry item) {

		if (!item.isIncludedFlag()) {

			long parentId = item.getId();
			long sum = 0;

			for (FileEntry entry: database.fileTable.getChildFiles(parentId)) {
				sum += sumSize(database, entry);
			}

			return sum;
		}

		return item.getLength();
	}

	/**
	 * Click handler for item card.
	 * Passes the click to the callback.
	 */
	private void onClick(View view) {
		notifyClick(false);
	}

	/**
	 * Long-click handler for item card.
	 * Passes the long click to the callback.
	 *
	 * @return false (the long click is not consumed)
	 */
	private boolean onLongClickItem(View view) {
		notifyClick(true);
		// Returning false leaves the long click unconsumed.
		return false;
	}

	/**
	 * Notify callback that item was clicked.
	 * Item view holder object is used as the extra parameter so caller may know who was clicked.
	 *
	 * @param longClick  Whether the item has been long-clicked
	 */
	private void notifyClick(boolean longClick) {

		ResultCallback callback = callbackRef.get();

		if (callback != null) {
			callback.onResult(this, longClick);
		}
	}

	/**
	 * Main binding method - called when item data changes.
	 * Updates UI with current progress, status, and configuration.
	 *
	 * @param entry The FileEntry model object with all item data
	 */
	private void bindTorrent(@Nullable FileEntry entry) {

		if (entry == null) {

			// Clearing torrentId turns pending icon updates for the previous entry into no-ops.
			torrentId = 0;
			return;
		}

		// Must be computed before torrentId is overwritten below. The name and the folder icon are
		// only set when the id changes.
		boolean needReq = (torrentId != entry.getId());
		Context context = itemView.getContext();
		TorrentDetailActivity activity;

		// Returns without updating torrentId, so the next bind still counts as a new entry.
		if ((!(context instanceof TorrentDetailActivity)) || (activity = ((TorrentDetailActivity)context)).isFinishing()) {
			return;
		}

		boolean hasSize = entry.hasSize();
		boolean isFolder = !entry.isIncludedFlag();
		boolean isDownloaded = entry.isComplete();
		boolean isPartial = entry.isPartial();
		boolean showPercent = isDownloaded || isPartial;

		torrentId = entry.getId();

		boolean darkTheme = ThemeColors.isDarkTheme(expandIcon.getContext());

		// Update expand arrow icon based on paused state and theme
		expandIcon.setImageResource(isPaused ? DrawableIds.expand_arrow_paused : darkTheme ? DrawableIds.expand_arrow_dark : DrawableIds.expand_arrow_light);
		expandIcon.setVisibility(showArrow ? View.VISIBLE : View.GONE);

		String fileName = entry.getPath();

		ThemeColors.setDisabledTextColors(nameView.getContext(), nameView);
		ThemeColors.setSecondaryTextColors(nameView.getContext(), statusView, itemCountView, etaView, percentView);

		Drawable drawable = ContextCompat.getDrawable(nameView.getContext(), darkTheme ? DrawableIds.progress_dark : DrawableIds.progress_light);

		progressBar.setProgressDrawable(drawable);

		// Set file name
		if (needReq) {
			nameView.setText(fileName);
		}

		if (isFolder) {

			// Show child item count
			itemCountView.setVisibility(View.VISIBLE);

			// Example: a count of 1 gives "· 1 item" and 3 gives "· 3 items".
			String itemCount = "· " + entry.getPieceCount();

			itemCount += (entry.getPieceCount() > 1) ? " items" : " item";

			itemCountView.setText(itemCount);

			if (needReq) {
				iconView.setImageResource(DrawableIds.icon_folder);
			}

			if (showPercent) {
				new ChildStateTask(this, torrentId).execute();
			}
		}
		else {

			itemCountView.setVisibility(View.GONE);
			pendingFlag = (hasSize && isDownloaded);

			new TorrentUpdateTask(this, entry).execute();
		}

		updateProgressText(context, entry, hasSize, showPercent);

		applyDimmed(showPercent);
	}

	/**
	 * Applies the icon now if the icon view is attached, otherwise keeps it
	 * until runPendingIcon is called.
	 */
	@MainThread
	public void scheduleIcon(long torrentId, FileType fileType, long albumId, String iconFile) {

		// Drops the request when there is no icon view or the holder now shows another entry.
		if ((iconView == null) || (this.torrentId != torrentId)) {
			return;
		}

		Runnable runnable = new IconUpdateRunnable(this, torrentId, fileType, iconFile, albumId);

		if (iconView.isAttachedToWindow()) {
			runnable.run();
		}
		else {
			// Only the latest pending update is kept; an earlier one is replaced.
			pendingRunnable = runnable;
		}
	}

	@Override
	@MainThread
	protected void onBind(@Nullable MediaSection item) {
		bindTorrent((FileEntry)item);
	}

	/**
	 * Update this ViewHolder configuration.
	 * Rebinds only if the item id is unchanged and some parameter differs from the previous state.
	 */
	@MainThread
	public void update(long itemId, long flags, boolean showSize, boolean isSelected, boolean hasParent, boolean isPaused) {

		// Compared before the fields are overwritten below, so it reflects the previous settings.
		boolean unchanged = (showArrow == hasParent) && (lastFlags == flags) &&
						  (this.showSize == showSize) && (this.showCheckbox == isSelected) &&
						  (isPaused == this.isPaused);

		// Store new values
		this.showArrow = hasParent;
		this.lastFlags = flags;
		this.showSize = showSize;
		this.showCheckbox = isSelected;
		this.isPaused = isPaused;

		// setItemId runs first, so a new id always registers a fresh request. Rebinding the same
		// id happens only when some setting changed.
		if (!setItemId(itemId) && !unchanged) {
			onBind(getItem());
		}
	}

	@MainThread
	public void runPendingIcon() {

		if (pendingRunnable != null) {

			// Cleared before running so each pending update runs at most once.
			Runnable active = pendingRunnable;

			pendingRunnable = null;
			active.run();
		}
	}

	public void markPending(long torrentId) {

		if ((torrentId == this.torrentId) && !pendingFlag) {
			pendingFlag = true;
		}
	}

	/**
	 * Populates the icon resource ID array, indexed by FileType ordinal.
	 */
	static {
		// Each index must match a FileType ordinal; reordering FileType changes which icon a type
		// gets.
		ICON_RES_IDS[0]  = DrawableIds.icon_file_generic;
		ICON_RES_IDS[1]  = DrawableIds.icon_file_audio;
		ICON_RES_IDS[2]  = DrawableIds.icon_file_image;
		ICON_RES_IDS[3]  = DrawableIds.icon_file_generic;
		ICON_RES_IDS[4]  = DrawableIds.icon_file_text;
		ICON_RES_IDS[5]  = DrawableIds.icon_file_xml;
		ICON_RES_IDS[6]  = DrawableIds.icon_file_html;
		ICON_RES_IDS[7]  = DrawableIds.icon_file_pdf;
		ICON_RES_IDS[8]  = DrawableIds.icon_file_doc;
		ICON_RES_IDS[9]  = DrawableIds.icon_file_archive;
		ICON_RES_IDS[10] = DrawableIds.icon_file_js;
	}
}
