/*
 * Removes a list of torrents one at a time through the core service while a dialog shows progress.
 * For each id, runInTransaction registers a RemoveTorrentMonitor and then blocks in 500 ms waits,
 * publishing progress after each wait. The waiting ends when the monitor reports an end state and
 * signals through cancelled2, or when the task is cancelled. The monitor writes messageRes and
 * failed, which onProgressUpdate reads to update the bar and the text. onSuccess runs the finish
 * callback if the activity still exists.
 */
package app.torrent.task;

import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.ads.request.InfoHash;
import app.ads.request.Logger2;
import app.ads.request.Taggable;
import app.base.AppResourceIds;
import app.base.LayoutIds;
import app.base.ResourceIds2;
import app.media.PlaybackState;
import app.media2.BooleanResultTask;
import app.media2.TorrentDatabase;
import app.util2.ViewUtils;
import com.brinodex.app.service.CoreServiceHandle;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

public final class RemoveTorrentsTask extends BooleanResultTask<AppCompatActivity> implements Taggable {
    /**
     * Separate from the task's own cancel flag. The monitor sets it when one torrent's removal
     * ends, and it is cleared before the next torrent starts.
     */
    private final AtomicBoolean cancelled2 = new AtomicBoolean();
    private AlertDialog dialog;
    private final boolean deleteData;
    @Nullable
    private final Runnable onFinish;
    private boolean failed;
    /**
     * Number of torrents fully handled; it drives the progress bar.
     */
    private int processed;
    @NonNull
    private final Collection<Long> torrentIds;
    @StringRes
    private
    int messageRes;

    public RemoveTorrentsTask(@NonNull AppCompatActivity activity, @NonNull Collection<Long> torrentIds, boolean deleteData, @Nullable Runnable runnable) {
        super(activity);
        this.onFinish = runnable;
        this.deleteData = deleteData;
        this.torrentIds = torrentIds;
    }

    /**
     * Waits on this object's monitor, so the notifyAll in signalCancel ends the wait early. An
     * interrupt is only printed, and the caller's loop continues.
     */
    private synchronized void pauseBriefly() {
        try {
            wait(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private synchronized void signalCancel() {
        cancelled2.set(true);
        notifyAll();
    }

    private boolean removeTorrent(@NonNull TorrentDatabase db, long torrentId) {
        boolean hasTorrent;
        // A torrent missing from the table makes this method return false after setting the
        // finished message, which ends the caller's loop with a false result.
        if(db.torrentTable.findById(torrentId) !=null){hasTorrent = true;}else{hasTorrent = false;}
        if (hasTorrent) {
            messageRes = 0;
            CoreServiceHandle.RemoveTorrentMonitor monitor = new CoreServiceHandle.RemoveTorrentMonitor(torrentId, deleteData) {
                private RemoveTorrentState previousState;

                @Override
                public void onStateChanged(@NonNull RemoveTorrentState state, @NonNull InfoHash hash, @NonNull String message) {
                    boolean disableBack;
                    RemoveTorrentState oldState = this.previousState;
                    // A state is acted on only when it is the first one seen or its ordinal is
                    // lower than that of the last one. Repeated states and states with a higher
                    // ordinal are dropped.
                    if (oldState != null && oldState.ordinal() <= state.ordinal()) {
                        return;
                    }
                    this.previousState = state;
                    int resourceId = 0;
                    switch (state) {
                        case STARTED:
                            RemoveTorrentsTask.this.logInfo("started to remove torrent #" + getTorrentId() + " @" + hash);
                            resourceId = AppResourceIds.removeStarted;
                            disableBack = false;
                            break;
                        case SCANNING:
                            RemoveTorrentsTask.this.logInfo("scanning media for torrent #" + getTorrentId());
                            resourceId = AppResourceIds.scanningMedia;
                            disableBack = false;
                            break;
                        // Tells the core service the scan is over, then falls through to share the
                        // finished message and the end signal.
                        case SCAN_FINISHED:
                            CoreServiceHandle.instance.finishScan(getTorrentId());
                            // falls through
                        case FINISHED:
                            RemoveTorrentsTask.this.logInfo("finished removing torrent #" + getTorrentId() + " @" + hash);
                            resourceId = AppResourceIds.removeFinished;
                            disableBack = true;
                            break;
                        default:
                            disableBack = false;
                            break;
                        // Sets failed, so onProgressUpdate shows the error text and keeps the bar
                        // visible.
                        case FAILED:
                            RemoveTorrentsTask.this.logError("failed to remove torrent #" + getTorrentId() + " @" + hash + " - " + message);
                            resourceId = AppResourceIds.removeFailed;
                            RemoveTorrentsTask.this.failed = true;
                            disableBack = true;
                            break;
                    }
                    if (resourceId != 0) {
                        RemoveTorrentsTask.this.messageRes = resourceId;
                        RemoveTorrentsTask.this.publishProgress();
                    }
                    // Only the end states wake the waiting loop; STARTED and SCANNING only update
                    // the message.
                    if (disableBack) {
                        RemoveTorrentsTask.this.signalCancel();
                    }
                }
            };
            // This only registers the monitor: returning true means events are awaited, not that
            // removal is done.
            CoreServiceHandle.instance.addMonitor(monitor);
            return true;
        }
        messageRes = AppResourceIds.removeFinished;
        return false;
    }

    @Override
    protected void onSuccess(@NonNull Boolean success) {
        super.onSuccess(success);
        PlaybackState.repeatEnabled = true;
        // The callback is skipped once the activity is gone.
        if (onFinish != null) {
            if (ownerRef.get() != null) {
                onFinish.run();
            }
        }
    }

    public void logInfo(String message) {
        Logger2.logDebug(this, message);
    }

    public void logError(String message) {
        Logger2.logError(this, message);
    }

    @Override
    public String tag() {
        return Logger2.tagOf(this);
    }

    /**
     * Shows the progress dialog that onProgressUpdate fills in, its bar sized to the torrent count.
     */
    @Override
    protected void onPreExecute() {
        final AppCompatActivity activity = ownerRef.get();
        if (activity != null) {
            dialog = new AlertDialog.Builder(activity)
                    .setView(LayoutIds.removeProgress)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            final ProgressBar bar = dialog.findViewById(ResourceIds2.progressBar);
            if (bar != null) bar.setMax(torrentIds.size());
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        boolean remove;
        super.onProgressUpdate(values);
        if ((dialog == null ? null : ownerRef.get()) != null) {
            // The current torrent counts as the last once processed reaches the size minus one.
            // With 3 torrents and processed at 2, lastItem is true and the bar is filled to 3.
            boolean lastItem = processed + 1 >= torrentIds.size();
             remove =
                    lastItem && !failed;
            ProgressBar progressBar = (ProgressBar) dialog.findViewById(ResourceIds2.progressBar);
            if (progressBar != null) {
                progressBar.setProgress(lastItem ? torrentIds.size() : processed);
                // 4 and 0 are View.INVISIBLE and View.VISIBLE, so the bar hides only on the last
                // torrent when nothing has failed.
                progressBar.setVisibility(remove ? 4 : 0);
            }
            // After a failure only the error text is updated; the status text keeps its last
            // message.
            if (failed) {
                TextView textView = (TextView) dialog.findViewById(ResourceIds2.errorText);
                if (textView != null && ViewUtils.setTextResource(textView, messageRes)) {
                    textView.setVisibility(0);
                    return;
                }
                return;
            }
            ViewUtils.setTextResource((TextView) dialog.findViewById(ResourceIds2.statusText), messageRes);
        }
    }

    @Override
    @NonNull
    protected Boolean runInTransaction(@NonNull TorrentDatabase db) {
        boolean removed = true;
        for (Long l : this.torrentIds) {
            long torrentId = l;
            // Cancelling the task stops before the next torrent; a vanished activity ends the loop
            // with false.
            if (isCancelled()) {
                break;
            } else if (ownerRef.get() == null) {
                removed = false;
            } else {
                publishProgress();
                removed = removeTorrent(db, torrentId);
                if (removed) {
                    while (!(isCancelled() || cancelled2.get())) {
                        pauseBriefly();
                        publishProgress();
                    }
                    // Reset so that the next torrent waits for its own end signal.
                    cancelled2.set(false);
                }
            }
            if (!removed) {
                break;
            }
            this.processed++;
        }
        // Final update after the loop. An empty id list skips the loop and returns true.
        publishProgress();
        return removed;
    }
}
