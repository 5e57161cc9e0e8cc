/*
 * Shows the selected torrent, or one of its files, in a FileList header with name, size, status,
 * progress and play state. Its footer buttons start downloads or remove the selected files.
 * TorrentSelector events feed onTorrentSelected and onTorrentChanged, which store the record and
 * refresh the header, and file picks arrive through onFileSelected. Registration follows the
 * lifecycle: the service callback in onCreateView, the selector listener in onViewCreated and the
 * file list listener in onStart, all removed in onDestroyView. When the service reports its
 * binder, a connection listener is attached that sets the file list's remote status from the
 * connection state.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brinodex.app.service.CoreService;
import com.brinodex.app.service.CoreServiceCallback;
import com.brinodex.app.service.CoreServiceHandle;
import com.brinodex.app.torrent.activity.TorrentDetailActivity;
import com.brinodex.app.torrent.view.FileList;

import java.util.Iterator;

import app.ads.request.InfoHash;
import app.ads.request.Logger2;
import app.ads.request.MediaType2;
import app.ads.request.Taggable;
import app.base.AppResourceIds;
import app.base.LayoutIds;
import app.base.ListenerHelper;
import app.base.ResourceIds;
import app.base.ResourceIds2;
import app.base.TorrentSelector;
import app.media.MediaLibrary;
import app.media2.BaseMediaRecord;
import app.media2.FileEntry;
import app.media2.TorrentDatabase;
import app.media2.TorrentEntity;
import app.picker.ConnectionListener;
import app.picker.ConnectionState;
import app.service.ServiceCallbackHelpers;
import app.torrent.task.FileThumbnailTask;
import app.torrent.task.ItemThumbnailTask;
import app.util2.FileSizeFormatter;
import app.util2.ThemeColors;
import callbacks.SelectionListener;
import ui.SelectionStore;

public class TorrentFilesFragment extends Fragment implements Taggable, TorrentSelector.Listener, SelectionListener, View.OnClickListener {
	/**
	 * Set in onCreateView and nulled in onDestroyView. The connection listener checks it for null
	 * because it can fire after teardown.
	 */
	private FileList fileList;
	private RelativeLayout deselectAllButton;
	private RelativeLayout selectAllButton;
	private LinearLayout actionLayout;
	private LinearLayout selectionLayout;
	private TextView titleText;
	private ImageView iconImage;
	@Nullable
	private TorrentEntity torrent;
	private boolean wasCompleted;

	private void showFileList() {
		fileList.setVisibility(View.VISIBLE);
	}

	/**
	 * A file with a size shows only its total length. Otherwise the downloadedOfTotalSize string
	 * receives the short-formatted position and total length. The update is skipped without a
	 * context or before the list exists.
	 */
	private void updateSizeText(FileEntry file) {
		final Context context = getContext();
		if (context == null) {
			return;
		}
		FileList fileList = getFileList();
		if (fileList == null) {
		} else {
			if (file.hasSize()) {
				fileList.getHeaderSizeText().setText(FileSizeFormatter.formatFileSizeShort(getContext(), file.getLength()));
			} else {
				fileList.getHeaderSizeText().setText(context.getString(AppResourceIds.downloadedOfTotalSize, FileSizeFormatter.formatFileSizeShort(context, file.getPosition()), FileSizeFormatter.formatFileSizeShort(context, file.getLength())));
			}
		}
	}

	/**
	 * Uses the same two forms as updateSizeText, applied to the torrent's position and length.
	 */
	private void updateTorrentSizeText(TorrentEntity torrent) {
		final Context context = getContext();
		if (context == null) {
			return;
		}
		if (torrent.hasSize()) {
			getFileList().getHeaderSizeText().setText(FileSizeFormatter.formatFileSizeShort(context, torrent.getLength()));
		} else {
			getFileList().getHeaderSizeText().setText(context.getString(AppResourceIds.downloadedOfTotalSize, FileSizeFormatter.formatFileSizeShort(context, torrent.getPosition()), FileSizeFormatter.formatFileSizeShort(context, torrent.getLength())));
		}
	}

	/**
	 * Picks the status by priority: completed, then incomplete with a size, then paused. Only an
	 * incomplete, sizeless, unpaused torrent falls through to its ETA value. That ETA is written
	 * at once when getKind is nonzero and the ETA is not -1.
	 */
	private void updateStatusText(TorrentEntity torrent) {
		int resId = 0;
		int statusValue = 0;
		if (torrent.isComplete()) {
			resId = AppResourceIds.statusCompleted;
		} else {
			if (torrent.hasSize() && !torrent.isComplete()) {
				resId = AppResourceIds.statusIncomplete;
			} else {
				if (torrent.isPaused()) {
					resId = AppResourceIds.statusPaused;
				} else {
					statusValue = torrent.getEta();
					if (torrent.getKind() != 0 && statusValue != -1) {
						final Context context = getContext();
						if (context != null) {
							getFileList().getHeaderStatusText().setText(FileSizeFormatter.formatElapsed(context, statusValue));
						}
					}
				}
			}
		}
		FileList fileList = getFileList();
		if (fileList == null) {
		} else {
			// A fixed status string wins over the numeric status value
			if (resId != 0) {
				fileList.getHeaderStatusText().setText(resId);
			} else {
				// A zero value leaves whatever status text was already shown.
				if (statusValue != 0) {
					final Context context = getContext();
					if (context != null) {
						fileList.getHeaderStatusText().setText(FileSizeFormatter.formatElapsed(context, statusValue));
					}
				}
			}
		}
	}

	/**
	 * The same percent drives both the bar and the percentFormat text. For example, 42 sets the
	 * bar to 42 and formats the string with 42.
	 */
	private void updateProgress(TorrentEntity torrent) {
		int percent = torrent.getPercent();
		getFileList().getProgressBar().setProgress(percent);
		getFileList().getPercentText().setText(getResources().getString(AppResourceIds.percentFormat, percent));
	}

	/**
	 * Three cases. A selected, complete torrent with a size is started and shown as playing. An
	 * unselected, incomplete torrent with a size is stopped and shown as not playing. Anything
	 * else only sets the playing flag, true for an incomplete torrent that is not paused, with no
	 * service call.
	 */
	private void updatePlayState(TorrentEntity torrent) {
		// The store is queried with the id's decimal string, so entries must be kept in that
		// string form to match.
		if (SelectionStore.getInstance().getIds().contains(String.valueOf(torrent.getId())) && torrent.isComplete() && torrent.hasSize()) {
			CoreServiceHandle.instance.resumeTorrent(torrent.getId());
			getFileList().setPlaying(true);
		} else {
			if (!SelectionStore.getInstance().getIds().contains(String.valueOf(torrent.getId())) && !torrent.isComplete() && torrent.hasSize()) {
				getFileList().setPlaying(false);
				CoreServiceHandle.instance.pauseTorrent(torrent.getId());
			} else {
				// Example: an incomplete, unpaused torrent that is either selected or has no size
				// shows as playing, with no service call.
				getFileList().setPlaying(!torrent.isComplete() && !torrent.isPaused());
			}
		}
	}

	@Override
	public void onSelectionChanged(TorrentEntity torrent, FileEntry selectedFile, long[] selectedIds) {
		ListenerHelper.notifySelection(this, torrent, selectedFile, selectedIds);
	}

	@Override
	public void onFileSelected(TorrentEntity torrent, long fileId) {
		TorrentDatabase database = TorrentDatabase.getInstance();
		if (database == null) {
			return;
		}
		FileEntry file = database.fileTable.findById(fileId);
		if (file == null) {
		} else {
			FileList fileList = getFileList();
			fileList.getHeaderName().setText(file.getPath());
			updateSizeText(file);
			fileList.getHeaderStatusText().setText("");
			new FileThumbnailTask(this, file).execute(new Void[0]);
		}
	}

	@Override
	public void onTitleUpdate(String title, boolean isDark) {
		TorrentDetailActivity activity = getDetailActivity();
		if (activity == null) {
		} else {
			activity.setTitleText(title);
			activity.setStatusBarStyle(isDark);
		}
	}

	@Nullable
	public TorrentDetailActivity getDetailActivity() {
		return (TorrentDetailActivity) getActivity();
	}

	public FileList getFileList() {
		return fileList;
	}

	/**
	 * Walks the current torrent's file ids in order. Each non-streamable file goes to
	 * openSavedItem and the walk continues. The first file whose media id equals the torrent's
	 * getFileId goes to openFileEntry and the walk stops. Example: with ids a, b, c, where a is
	 * non-streamable and b matches, a is opened as saved, b is opened, and c is never reached.
	 * Missing files are skipped.
	 */
	public void refreshTorrentFiles() {
		if (torrent != null) {
			TorrentDatabase db = TorrentDatabase.getInstance();
			if (db != null) {
				long mediaUuid = torrent.getFileId();
				Iterator<Long> it = db.fileTable.getFileIds(torrent.getId()).iterator();
				while (true) {
					if (!it.hasNext()) {
						break;
					}
					long fileId = it.next();
					FileEntry file = db.fileTable.findById(fileId);
					if (file != null && !file.getFileType().streamable) {
						MediaLibrary.getInstance().getPlayerControls().openSavedItem(torrent, file);
						continue;
					}
					if (file != null && file.getMediaId() == mediaUuid) {
						MediaLibrary.getInstance().getPlayerControls().openFileEntry(getDetailActivity(), torrent, file);
						break;
					}
				}
			}
		}
	}

	/**
	 * Makes the same choice as refreshTorrentFiles for a single file: non-streamable files go to
	 * openSavedItem and others to openFileEntry. Nothing happens without a current torrent or with
	 * a null file.
	 */
	public void openFileItem(FileEntry file) {
		if (torrent != null) {
			if (file != null && !file.getFileType().streamable) {
				MediaLibrary.getInstance().getPlayerControls().openSavedItem(torrent, file);
			} else {
				if (file != null) {
					MediaLibrary.getInstance().getPlayerControls().openFileEntry(getDetailActivity(), torrent, file);
				}
			}
		}
	}

	/**
	 * Enables select-all when the list has open files and deselect-all when it has selected files.
	 * The action row and title are enabled when a selection is pending, and an icon alpha of 0.5
	 * marks the action as disabled.
	 */
	public void updateButtonStates() {
		selectAllButton.setEnabled(fileList.hasOpenFiles());
		deselectAllButton.setEnabled(fileList.hasSelectedFiles());
		actionLayout.setEnabled(fileList.hasPendingSelection());
		titleText.setEnabled(fileList.hasPendingSelection());
		iconImage.setAlpha(fileList.hasPendingSelection() ? 1.0f : 0.5f);
	}

	/**
	 * False disables every control regardless of the list state; true gives the same result as
	 * updateButtonStates.
	 */
	public void setControlsEnabled(boolean isEnabled) {
		if (!isEnabled) {
			selectAllButton.setEnabled(false);
			deselectAllButton.setEnabled(false);
			actionLayout.setEnabled(false);
			titleText.setEnabled(false);
			iconImage.setAlpha(0.5f);
		} else {
			selectAllButton.setEnabled(fileList.hasOpenFiles());
			deselectAllButton.setEnabled(fileList.hasSelectedFiles());
			actionLayout.setEnabled(fileList.hasPendingSelection());
			titleText.setEnabled(fileList.hasPendingSelection());
			iconImage.setAlpha(fileList.hasPendingSelection() ? 1.0f : 0.5f);
		}
	}

	/**
	 * A torrent with a size uses the action layout, and every other case, including no torrent,
	 * uses the selection layout. The unused layout is always hidden; 0 and 8 are View.VISIBLE and
	 * View.GONE.
	 */
	public void setFooterVisible(boolean visible) {
		BaseMediaRecord record = torrent;
		if (record != null && record.hasSize()) {
			actionLayout.setVisibility(visible ? 0 : 8);
			selectionLayout.setVisibility(8);
		} else {
			selectionLayout.setVisibility(visible ? 0 : 8);
			actionLayout.setVisibility(8);
		}
	}

	@Override
	public void onTitleReset() {
		TorrentDetailActivity torrentDetailActivity = getDetailActivity();
		if (torrentDetailActivity == null) {
		} else {
			torrentDetailActivity.setStatusBarStyle(true);
		}
	}

	@Override
	public void onTorrentSelected(@NonNull TorrentEntity record) {
		boolean completed = record.isComplete();
		if (completed != wasCompleted) {
			wasCompleted = completed;
		}
		torrent = record;
		FileList fileList = getFileList();
		if (fileList != null && fileList.getHeaderName() != null && record.getRank() == 1) {
			fileList.getHeaderName().setText(record.getName());
			updateTorrentSizeText(record);
			updateStatusText(record);
			updateProgress(record);
			updatePlayState(record);
		}
	}

	@Override
	public void onTorrentIdsChanged(long[] ids) {
		ListenerHelper.notifyTorrentIds(this, ids);
	}

	@Override
	public void onTreeUpdated(long torrentId) {
		ListenerHelper.notifyTorrentId(this, torrentId);
	}

	@Override
	public void onTorrentChanged(@Nullable TorrentEntity record) {
		wasCompleted = record != null && record.isComplete();
		torrent = record;
		FileList fileList = getFileList();
		if (fileList != null && record != null && fileList.getHeaderName() != null && record.getRank() == 1) {
			fileList.getHeaderName().setText(record.getName());
			updateTorrentSizeText(record);
			updateStatusText(record);
			updateProgress(record);
			new ItemThumbnailTask(this, record).execute(new Void[0]);
			updatePlayState(record);
		}
	}

	@Override
	public void onClick(View view) {
		int elementId = view.getId();
		final TorrentDetailActivity activity = getDetailActivity();
		if (activity == null) {
		} else {
			if (elementId == ResourceIds2.deselectAllButton) {
				fileList.startSelectedDownload(true);
				selectionLayout.setVisibility(View.GONE);
				activity.updateSelectionUi(true, 0, false);
			} else {
				if (elementId == ResourceIds2.selectAllButton) {
					fileList.startSelectedDownload(false);
					selectionLayout.setVisibility(View.GONE);
					activity.updateSelectionUi(true, 0, false);
				} else {
					if (elementId == ResourceIds2.actionLayout) {
						fileList.removeSelectedFiles();
						actionLayout.setVisibility(View.GONE);
						activity.updateSelectionUi(true, 0, false);
					}
				}
			}
		}
	}

	@Override
	@Nullable
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(LayoutIds.torrentFilesFragment, parent, false);
		fileList = view.findViewById(ResourceIds2.fileList);
		fileList.attachFragment(this, savedInstanceState);
		fileList.setUpdateTitleListener(this);
		selectionLayout = view.findViewById(ResourceIds2.selectionLayout);
		selectAllButton = view.findViewById(ResourceIds2.selectAllButton);
		selectAllButton.setEnabled(false);
		deselectAllButton = view.findViewById(ResourceIds2.deselectAllButton);
		deselectAllButton.setEnabled(false);
		actionLayout = view.findViewById(ResourceIds2.actionLayout);
		actionLayout.setEnabled(false);
		titleText = view.findViewById(ResourceIds2.titleText);
		iconImage = view.findViewById(ResourceIds2.iconImage);
		titleText.setEnabled(false);
		iconImage.setAlpha(0.5f);
		selectAllButton.setOnClickListener(this);
		deselectAllButton.setOnClickListener(this);
		actionLayout.setOnClickListener(this);
		CoreServiceHandle.instance.addCallback(coreListener);
		showFileList();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		TorrentSelector selector = TorrentSelector.getInstance();
		if (selector != null) {
			selector.removeListener(this);
		}
		final CoreServiceHandle serviceHandle = CoreServiceHandle.instance;
		serviceHandle.removeCallback(coreListener);
		serviceHandle.removeListener(connectionListener);
		fileList.unregisterListener();
		fileList = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		boolean isDark = ThemeColors.isDarkTheme(getContext());
		selectAllButton.setBackgroundResource(isDark ? ResourceIds.resSelectAllDark : ResourceIds.resSelectAllLight);
		deselectAllButton.setBackgroundResource(isDark ? ResourceIds.resDeselectAllDark : ResourceIds.resDeselectAllLight);
		actionLayout.setBackgroundResource(isDark ? ResourceIds.resActionDark : ResourceIds.resActionLight);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (fileList != null) {
			fileList.registerListener();
		}
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		TorrentSelector selector = TorrentSelector.getInstance();
		if (selector != null) {
			selector.addListener(this);
		}
	}

	@Override
	public String tag() {
		return Logger2.tagOf(this);
	}

	/**
	 * Sets the file list's remote status to true only for CONNECTED and to false for any other
	 * state. It is skipped once onDestroyView has nulled fileList.
	 */
	private final ConnectionListener connectionListener = new ConnectionListener() {
		@Override
		public void onStateChanged(@NonNull ConnectionState state, @Nullable String message) {
			boolean connected = ConnectionState.CONNECTED.equals(state);
			if (fileList != null) {
				fileList.setRemoteStatus(connected);
			}
		}

		@Override
		public void onMessage(String message) {
			ConnectionListener.super.onMessage(message);
		}
	};

	/**
	 * Forwards each service event to ServiceCallbackHelpers, except onStateChanged, which attaches
	 * connectionListener to the binder on the main thread.
	 */
	private final CoreServiceCallback coreListener = new CoreServiceCallback() {
		@Override
		public void setPaused(boolean paused) {
			ServiceCallbackHelpers.setPaused(this, paused);
		}

		@Override
		public void onError(String message) {
			ServiceCallbackHelpers.onError(this, message);
		}

		@Override
		public void onStarted() {
			ServiceCallbackHelpers.onStarted(this);
		}

		@Override
		public void onStopped() {
			ServiceCallbackHelpers.onStopped(this);
		}

		@Override
		public void onReady() {
			ServiceCallbackHelpers.onReady(this);
		}

		@Override
		@MainThread
		public void onStateChanged(@NonNull CoreService.LocalBinder binder) {
			binder.addMonitor(connectionListener);
		}

		@Override
		public void onProgress(long bytes) {
			ServiceCallbackHelpers.onProgress(this, bytes);
		}

		@Override
		public void onTorrentAdded(MediaType2 mediaType2) {
			ServiceCallbackHelpers.onTorrentAdded(this, mediaType2);
		}

		@Override
		public void onTorrentUpdated(InfoHash infoHash) {
			ServiceCallbackHelpers.onTorrentUpdated(this, infoHash);
		}

		@Override
		public void onFinished() {
			ServiceCallbackHelpers.onFinished(this);
		}
	};
}
