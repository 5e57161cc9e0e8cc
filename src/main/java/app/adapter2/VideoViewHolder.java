/*
 * Binds one video row and drives its download controls, thumbnail and playback. The row holds
 * either a remote item that can be saved to local storage or a local file. bind picks the mode per
 * item, records per-item state (ids, paths, progress, enabled) that the click handlers and task
 * callbacks later read, and links the holder to any running thumbnail or video save task. Row taps
 * go through the activity runner to playDownloadedFile, while taps on the action image or status
 * text start a save via startDownload. Background tasks report back through postThumbnail,
 * postProgress and the static handle methods, and the thumbnail and progress callbacks ignore ids
 * no longer bound.
 */
package app.adapter2;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.request.AlbumArtLoader;
import app.ads.request.DownloadTask;
import app.ads.request.FileType;
import app.ads.request.FileUtils;
import app.ads.request.InfoHash;
import app.ads.request.StorageLocations;
import app.ads.request.WakeableWorkerThread;

import app.base.AppResourceIds;
import app.base.ResourceIds;
import app.base.ResourceIds2;

import app.http.HttpServer;
import app.media2.MediaEntity;

import app.util2.AppInfoHolder;
import app.util2.FileSizeFormatter;
import app.util2.Settings2;
import app.util2.ThemeColors;

import app.tasks.ThumbnailSaveTask;
import app.tasks.VideoSaveTask;

import app.callbacks.ListCallback;

import java.io.File;

public class VideoViewHolder extends RecyclerView.ViewHolder {
    /**
     * Sentinel id meaning nothing is bound; bind takes the clearing path for it, and the progress
     * and thumbnail callbacks ignore it.
     */
    private static final int NULL_ID = 0;
    /**
     * Progress code set when the video task reports it has stopped; onDownloadProgress treats it
     * like completion by clearing pendingPath.
     */
    private static final int MISSING_FILE = -1;
    /**
     * Progress code for a remote item with no video task and no file; startDownload only proceeds
     * while downloadProgress holds this value.
     */
    private static final int UNKNOWN_PROGRESS = -2;
    /**
     * Initial progress code and the value restored when a new item is bound, so the next
     * updateProgress call always differs and redraws the controls.
     */
    private static final int NOT_RUNNING = -3;

    private final Context context;

    /**
     * Bound to the looper of the thread that constructs the holder; postThumbnail uses it to move
     * worker-thread results there.
     */
    private final Handler handler = new Handler(Looper.myLooper());

    private final ImageView thumbnailView;
    private final ImageView checkView;
    private final TextView titleView;
    private final TextView durationView;
    private final ViewGroup actionContainer;
    private final ImageView actionButton;
    private final TextView statusText;
    private final ProgressBar progressBar;
    private final TextView percentText;
    private final ImageView unseenMarker;

    @NonNull
    private final ListCallback callbacks;

    /**
     * Path last passed to a thumbnail load; bind compares against it to skip reloading the same
     * image.
     */
    private String boundPath;
    /**
     * Path handed to playback: the item's hash, or for a tagged local item the absolute path under
     * the matching storage location.
     */
    private String localPath;
    /**
     * Name for the saved file in the Movies directory, set from the title when a remote item is
     * first bound.
     */
    private String fileName;
    /**
     * Mirror of itemView's enabled state; playDownloadedFile does nothing while it is false.
     */
    private boolean enabled;
    private String title;
    private String subtitle;
    /**
     * At most one action waits for the row to attach; a newer one replaces an older one.
     */
    private Runnable pendingAction;
    /**
     * Remote-mode flag captured when the item changes; it gates startDownload and is passed on to
     * playback.
     */
    private boolean autoPlay;
    private int downloadProgress = NOT_RUNNING;
    private int sourceType = -1;
    @NonNull
    private InfoHash downloadStatus = InfoHash.EMPTY;

    /**
     * Stream address to save from; it becomes null once a save starts or ends, which stops
     * startDownload from running twice.
     */
    public String pendingPath;
    /**
     * Id of the bound item, or NULL_ID; task callbacks compare against it to drop stale results
     * after the holder is reused.
     */
    public long boundId = NULL_ID;

    /**
     * Shared by every thumbnail load, so any failure resets the image to the default.
     */
    private final AlbumArtLoader.ErrorCallback errorListener = new ErrorForwarder(this);

    public VideoViewHolder(@NonNull View itemView, @NonNull ListCallback callbacks) {
        super(itemView);

        context = itemView.getContext();
        this.callbacks = callbacks;

        thumbnailView = itemView.findViewById(ResourceIds2.thumbnailImage);
        checkView = itemView.findViewById(ResourceIds2.checkImage);
        titleView = itemView.findViewById(ResourceIds2.titleText);
        durationView = itemView.findViewById(ResourceIds2.infoText);
        actionContainer = itemView.findViewById(ResourceIds2.actionLayout);
        actionButton = actionContainer.findViewById(ResourceIds2.actionImage);
        statusText = actionContainer.findViewById(ResourceIds2.statusText);
        progressBar = itemView.findViewById(ResourceIds2.progressBar);
        percentText = itemView.findViewById(ResourceIds2.progressText);
        unseenMarker = itemView.findViewById(ResourceIds2.unseenMarker);

        // Starts from the default image so the row never shows an empty thumbnail before bind.
        resetThumbnail();

        // Row taps run playback through the activity callback rather than directly in the click
        // handler.
        itemView.setOnClickListener(v -> onRootClick(v));
        // The status text and the action image both end in requestDownload.
        statusText.setOnClickListener(new PlayClickListener(this));
        actionButton.setOnClickListener(new ActionClickListener(this));
    }

    /**
     * Runs and clears the action stored by runWhenAttached; clearing before running lets the
     * action store a new pending action without it being wiped.
     */
    @MainThread
    public void runPendingAction() {
        if (pendingAction != null) {
            Runnable r = pendingAction;
            pendingAction = null;
            r.run();
        }
    }

    /**
     * Called from a worker; the handler moves the work to its looper, where AttachedRunnable hands
     * the Entity built from id and path to runWhenAttached.
     */
    @WorkerThread
    public void postThumbnail(long id, @Nullable String path) {
        AttachedRunnable action = new AttachedRunnable(this, new Entity(this, id, path));
        handler.post(action);
    }

    /**
     * Queues a RefreshTask for the id and progress on the row view's message queue.
     */
    public void postProgress(long id, int progress) {
        itemView.post(new RefreshTask(this, id, progress));
    }

    /**
     * A null item or an id of NULL_ID clears the row; autoPlay treats the item as remote with save
     * controls; otherwise it is a local file. Any id other than NULL_ID implies a non-null item,
     * so the later branches read item directly. Per-item state is reset only when the id changes,
     * so rebinding the same item keeps its progress and autoPlay flag.
     */
    public void bind(@Nullable MediaEntity item, boolean autoPlay, boolean notPlaying, boolean paused, boolean detail) {

        String downloadResult;
        int progress;

        int visibility;
        boolean enabled;
        // Flag to track whether the item changed significantly (i.e., different ID)
        boolean itemChanged = false;
        boolean hasItem = (item != null);

        // Title text from item, or empty if null
        downloadResult = hasItem ? item.getMediaName() : "";

        // Get item ID to compare against current one
        final long newId = hasItem ? item.getId() : NULL_ID;

        // If the item changed (i.e., a different video is now being displayed), mark as changed
        if (newId != this.boundId)
            itemChanged = true;

        // The subtitle is kept only for playback and is not shown in this row.
        subtitle = hasItem ? item.getTitle() : "";
        titleView.setText(downloadResult);
        // Determine whether the item id is in the stored list
        boolean done = isListed(newId);

        // Hide the unseen marker for listed items
        unseenMarker.setVisibility(done ? View.GONE : View.VISIBLE);

        // The info text shows getCreated passed through the short size formatter.
        if (hasItem)
            durationView.setText(FileSizeFormatter.formatFileSizeShort(context, item.getCreated()));

        // The check icon's visibility follows paused, and its image follows detail or, failing
        // that, the current theme.
        if (paused)
            checkView.setVisibility(View.VISIBLE);
        else
            checkView.setVisibility(View.GONE);

        if (detail)
            checkView.setImageResource(ResourceIds.checkedIcon);
        else if (ThemeColors.isDarkTheme(checkView.getContext()))
            checkView.setImageResource(ResourceIds.uncheckedIconDark);
        else
            checkView.setImageResource(ResourceIds.uncheckedIcon);

        // Text colors are set on every bind regardless of mode, all resolved from the check view's
        // context.
        ThemeColors.setDisabledTextColors(checkView.getContext(), titleView);
        ThemeColors.setSecondaryTextColors(checkView.getContext(), durationView,
                statusText, percentText);

        // Only on a new id: capture the item's sequence and state for the stream address, reset
        // progress to NOT_RUNNING so updateProgress redraws, and take the autoPlay flag.
        if (itemChanged) {
            this.sourceType = hasItem ? item.getSequence() : -1;
            this.downloadStatus = hasItem ? item.getState() : InfoHash.EMPTY;
            boundId = newId;
            this.downloadProgress = NOT_RUNNING;
            this.autoPlay = autoPlay;
        }

        if (newId == NULL_ID) {
            pendingPath = null;
            boundId = newId;
            localPath = "";

            resetThumbnail();

            // Nothing bound: hide the download controls and disable the item
            enabled = false;
            visibility = View.GONE;
        } else if (autoPlay) {
            DownloadTask thumbTask, videoTask;
            // Save tasks are looked up by id, with a T prefix for the thumbnail and V for the
            // video, so tasks for this id are found whichever holder started them.
            thumbTask = DownloadTask.getTask("T" + newId);
            videoTask = DownloadTask.getTask("V" + newId);

            localPath = item.getHash();
            title = item.getMediaName();

            // Without a video task, done means a file exists at the hash path. With one, done
            // follows isStarted(), and a task not yet started gets this holder attached.
            if (videoTask == null) {
                downloadResult = localPath;

                done = FileUtils.fileExists(downloadResult);
            } else {
                done = videoTask.isStarted();
                if (!done) {
                    ((VideoSaveTask) videoTask).attach(this);
                }
            }

            // A thumbnail task that has not started is attached to this holder too.
            if (thumbTask != null && !thumbTask.isStarted()) {
                ((ThumbnailSaveTask) thumbTask).attach(this);
            }

            // Show the download controls
            visibility = View.VISIBLE;

            // Enable the view if requested or if the video is ready
            enabled = notPlaying || done;

            // The thumbnail and stream address are worked out only when the id changes, so
            // rebinding the same item does not restart loads.
            if (itemChanged) {
                // Generate the expected cached thumbnail path
                File coverFile = FileUtils.buildCoverFile(itemView.getContext(),
                        AppInfoHolder.isDebugMode(), FileType.VIDEO, newId);
                // Check if the thumbnail file exists
                boolean thumbnailExist = FileUtils.exists(coverFile);
                String absolutePath = coverFile == null ? null : coverFile.getAbsolutePath();

                // Use absolute path if the file exists, otherwise fallback to empty string
                String thumbnailPath = thumbnailExist ? absolutePath : "";
                // The video is saved from the torrent's stream on the local HTTP server.
                Uri source = HttpServer.makeUri(downloadStatus, FileType.getExtension(title), sourceType);
                // A null URI leaves pendingPath null, which keeps startDownload from running.
                pendingPath = source == null ? null : source.toString();
                fileName = title;

                // Update thumbnail only if path changed
                if (!thumbnailPath.equals(boundPath)) {
                    // Reached only when the path differs from boundPath; thumbnailPath is empty
                    // whenever the cover file is absent, so a missing cover shows the default
                    // image.
                    if (thumbnailPath.isEmpty()) {
                        // No path at all, reset thumbnail
                        resetThumbnail();
                    } else if (thumbnailExist) {
                        // Valid cached thumbnail exists, show it
                        showThumbnail(thumbnailPath);
                    } else {
                        // Path is set but the file was not found, fallback
                        resetThumbnail();
                        if (coverFile == null) {
                            // No cover file: load the path asynchronously
                            boundPath = thumbnailPath;
                            AlbumArtLoader.displayKeyWithCallback(thumbnailView, thumbnailPath,
                                    ResourceIds.defaultThumbnail, errorListener);
                        } else {
                            // File-based thumbnail: schedule download task
                            if (thumbTask == null) {
                                // Save thumbnail asynchronously
                                new ThumbnailSaveTask(this, thumbnailPath, coverFile).start();
                            }
                        }
                    }
                }
            }

            // Progress code from the task state. For example, no task and no file gives
            // UNKNOWN_PROGRESS (-2), which shows the download icon and allows startDownload, while
            // a running task at 40 shows the bar at 40%.
            if (done) {
                progress = 100;
            } else {
                if (videoTask == null) {
                    // If download isn't running, show unknown progress
                    progress = UNKNOWN_PROGRESS;
                } else if (videoTask.checkStopped()) {
                    // Download is explicitly stopped
                    progress = MISSING_FILE;
                } else {
                    // Download is active, get actual progress percentage
                    progress = videoTask.getProgress();
                }
            }
            // Update progress in UI
            updateProgress(progress);
        } else {
            // Get the raw file path from the item
            localPath = item.getHash();
            title = item.getMediaName();

            // Retrieve any tag associated with the file
            String tag = item.getTag();
            // A tagged path is relative to a storage location whose uuid matches the tag. Only the
            // first matching location is tried, and the path is replaced only if the file exists
            // there.
            if (!tag.isEmpty()) {
                // Walk through the known storage locations
                for (StorageLocations.StorageLocation location : StorageLocations.getLocations()) {
                    // If the file has a matching storage tag (ignore case)
                    if (tag.equalsIgnoreCase(location.uuid)) {
                        // Reconstruct the full file path as File object
                        final File f = new File(location.dir, localPath);
                        // If the file exists at that location
                        if (FileUtils.exists(f)) {
                            // Update localPath to the absolute path for playback
                            localPath = f.getAbsolutePath();
                        }
                        // Stop at the first matching location
                        break;
                    }
                }
            }

            // Local items load the thumbnail from getLocalPath, while playback uses localPath.
            showThumbnail(item.getLocalPath());
            visibility = View.GONE;
            enabled = notPlaying;
        }

        // The action area goes INVISIBLE rather than GONE, so it keeps its space in the row; the
        // info text takes the opposite state.
        actionContainer.setVisibility(visibility == View.GONE ? View.INVISIBLE : View.VISIBLE);
        durationView.setVisibility(visibility == View.GONE ? View.VISIBLE : View.INVISIBLE);
        // setEnabled is called only on a new id or an actual change of the flag.
        if (itemChanged || this.enabled != enabled) {
            this.enabled = enabled;
            itemView.setEnabled(enabled);
        }
    }

    private void requestDownload() {
        startDownload();
    }

    /**
     * Needs enabled and a file existing at localPath, otherwise the callback is told the file is
     * missing; it passes on all the per-item fields captured by bind.
     */
    private void playDownloadedFile() {
        if (enabled) {
            String path = localPath;
            if (new File(path).exists()) {
                callbacks.onPlayMedia(title, path, autoPlay, downloadStatus, sourceType,
                        boundId, subtitle, false);
            } else {
                callbacks.onFileMissing();
            }
        }
    }

    /**
     * An empty path first resets to the default image, then is still recorded in boundPath and
     * passed to the loader with the same default.
     */
    private void showThumbnail(@Nullable String save) {
        if (TextUtils.isEmpty(save)) {
            resetThumbnail();
        }
        boundPath = save;
        AlbumArtLoader.displayPathWithCallback(thumbnailView, save, ResourceIds.defaultThumbnail, errorListener);
    }

    /**
     * Starts a save only in remote mode, with a stream address, and while progress is
     * UNKNOWN_PROGRESS; a running, finished or stopped task, or an earlier click, fails one of
     * these checks.
     */
    private void startDownload() {
        if (autoPlay && pendingPath != null && downloadProgress == UNKNOWN_PROGRESS) {
            // The file goes into the public Movies directory under fileName; nothing happens if
            // that directory is not writable.
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            if (StorageLocations.isWritable(dir)) {
                File file = new File(dir, fileName);
                WakeableWorkerThread task = new VideoSaveTask(this, file.getAbsolutePath());
                // Setting progress to 0 before starting also blocks a second start, and
                // pendingPath is cleared before the library refresh.
                updateProgress(0);
                task.start();
                pendingPath = null;
                callbacks.onLibraryRefresh();
            }
        }
    }

    /**
     * The setting holds ids joined by commas and matching is exact string equality, so "12,40"
     * lists 40 but "12, 40" does not; an empty setting lists nothing.
     */
    private boolean isListed(long id) {
        String ids = Settings2.videoSeeList.get(context);
        if (TextUtils.isEmpty(ids))
            return false;
        String[] values = ids.split(",");
        for (String i : values) {
            if (i.equals(String.valueOf(id))) {
                return true;
            }
        }
        return false;
    }

    private void resetThumbnail() {
        thumbnailView.setImageResource(ResourceIds.defaultThumbnail);
    }

    /**
     * Redraws only when the value changes. Negative codes show the download icon and label with
     * the bar hidden, 0 to 99 show the downloading icon with bar and percent, and 100 or more show
     * the downloaded icon. For example, 42 sets the bar to 42 and formats 42 into the percent
     * string.
     */
    private void updateProgress(int value) {

        if (value != this.downloadProgress) {
            this.downloadProgress = value;

            final int icon;
            final int text;
            final boolean show;

            if (value < 0) {
                icon = ResourceIds.downloadIcon;
                text = AppResourceIds.downloadLabel;
                show = false;
            } else if (value < 100) {
                icon = ResourceIds.downloadingIcon;
                text = AppResourceIds.downloadingLabel;
                show = true;
            } else {
                icon = ResourceIds.downloadedIcon;
                text = AppResourceIds.downloadedLabel;
                show = false;
            }

            actionButton.setImageResource(icon);
            statusText.setText(text);

            if (show) {
                progressBar.setProgress(value);
                percentText.setText(itemView.getResources().getString(AppResourceIds.progressPercent, value));
                progressBar.setVisibility(View.VISIBLE);
                percentText.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.INVISIBLE);
                percentText.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Any load failure falls back to the default image; the exception itself is not used.
     */
    private void onLoadError(Exception e) {
        resetThumbnail();
    }

    /**
     * Playback is routed through the activity callback as a PlayRunnable, which ends in
     * playDownloadedFile.
     */
    private void onRootClick(View v) {
        callbacks.runOnActivity(new PlayRunnable(this));
    }

    private void onPlayButtonClick(View v) {
        requestDownload();
    }

    private void onStatusClick(View v) {
        requestDownload();
    }

    /**
     * Ignores results for an id that is no longer bound, or when nothing is bound.
     */
    private void onThumbnailReady(long id, String path) {
        if (id == boundId && boundId != NULL_ID)
            showThumbnail(path);
    }

    /**
     * Runs the action now if the row is attached; otherwise stores it for runPendingAction,
     * replacing any earlier one.
     */
    private void runWhenAttached(Runnable r) {
        if (itemView != null) {
            if (itemView.isAttachedToWindow()) {
                r.run();
            } else {
                pendingAction = r;
            }
        }
    }

    /**
     * Stale ids are ignored; a value of 100 or MISSING_FILE ends the save, so pendingPath is
     * cleared and the library is refreshed.
     */
    private void onDownloadProgress(long id, int progress) {
        if (id == boundId && boundId != NULL_ID) {
            updateProgress(progress);
            if (progress == 100 || progress == MISSING_FILE) {
                pendingPath = null;
                callbacks.onLibraryRefresh();
            }
        }
    }

    /**
     * These static bridges let the listener, runnable and callback classes reach the private
     * handlers.
     */
    public static void handlePlayButtonClick(VideoViewHolder holder, View view) {
        holder.onPlayButtonClick(view);
    }

    public static void handleThumbnailReady(VideoViewHolder holder, long id, String path) {
        holder.onThumbnailReady(id, path);
    }

    public static void handlePlayRequest(VideoViewHolder receiver) {
        receiver.playDownloadedFile();
    }

    public static void handleStatusClick(VideoViewHolder holder, View view) {
        holder.onStatusClick(view);
    }

    public static void handleDownloadProgress(VideoViewHolder holder, long id, int progress) {
        holder.onDownloadProgress(id, progress);
    }

    public static void handleAttachedRunnable(VideoViewHolder view, Runnable r) {
        view.runWhenAttached(r);
    }

    public static void handleLoadError(VideoViewHolder holder, Exception e) {
        holder.onLoadError(e);
    }
}
