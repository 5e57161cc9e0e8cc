/*
 * Moves a torrent's files to a new destination through the core service and shows each stage in a
 * dialog. onPreExecute opens the dialog. runInTransaction registers a move monitor and then
 * blocks, waking at least every 500 ms to publish progress, until the monitor marks the move done.
 * The monitor callback stores the latest message resource and the failure flag in fields that
 * onProgressUpdate reads to fill the dialog. The result is true unless a FAILED state arrived.
 */
package app.torrent.task;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.brinodex.app.service.CoreServiceHandle;
import com.brinodex.app.torrent.activity.TorrentDetailActivity;

import app.media2.BooleanResultTask;
import app.media2.TorrentDatabase;
import com.brinodex.app.R;
import app.base.LayoutIds;
import app.base.ResourceIds2;
import app.util2.ViewUtils;
import app.ads.request.InfoHash;
import app.ads.request.Logger2;
import app.ads.request.Taggable;

import java.util.concurrent.atomic.AtomicBoolean;

public class MoveTorrentTask extends BooleanResultTask<TorrentDetailActivity> implements Taggable {
    @NonNull
    private final String destination;

    private final long torrentId;
    /**
     * Set once the move finishes or fails. The polling loop in runInTransaction ends only when
     * this becomes true.
     */
    private final AtomicBoolean done = new AtomicBoolean();

    private AlertDialog dialog;
    /**
     * Set by the monitor on FAILED. It decides both the task result and whether onProgressUpdate
     * shows the error title.
     */
    private boolean moveFailed;
    @StringRes
    private int messageRes;

    public MoveTorrentTask(@NonNull TorrentDetailActivity owner,
                           long torrentId,
                           @NonNull String destination) {
        super(owner);

        this.destination = destination;
        this.torrentId = torrentId;
    }

    /**
     * Waits on this object's monitor for up to 500 ms, and markDone's notifyAll ends the wait
     * early. An interrupt only prints its stack trace, so the caller simply loops again.
     */
    private synchronized void waitBriefly() {
        try {
            wait(500L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void startMove() {
        final CoreServiceHandle.MoveFilesMonitor moveMonitor =
                new CoreServiceHandle.MoveFilesMonitor(torrentId, destination) {
                    private MoveFilesState lastState;

                    @Override
                    public void onMoveState(@NonNull MoveFilesState state,
                                            @NonNull InfoHash infoHash,
                                            @NonNull String path) {
                        // A state is handled only when its ordinal is lower than that of the last
                        // handled state. A repeat of the same state, or a state with a higher
                        // ordinal, returns here and changes nothing.
                        if (lastState != null) {
                            if (lastState.ordinal() <= state.ordinal())
                                return;
                        }

                        lastState = state;

                        boolean markDone = false;
                        // Stays zero for any state not listed below, and then nothing is
                        // published.
                        int messageRes = 0;
                        switch (state) {
                            case SCANNING:
                                logInfo("scanning media for torrent #" + getTorrentId());
                                messageRes = R.string.move_scanning;
                                break;

                            case STARTED:
                                logInfo("started to move torrent #" + getTorrentId() +
                                        " @" + infoHash);
                                messageRes = R.string.move_started;
                                break;

                            case FAILED:
                                logError("failed to move torrent #" + getTorrentId() +
                                        " @" + infoHash + " to " + getDestination() +
                                        " - " + path);
                                messageRes = R.string.move_failed;
                                // FAILED both records the failure and ends the wait in
                                // runInTransaction.
                                moveFailed = markDone = true;
                                break;

                            case FINISHED:
                                logInfo("finished moving torrent #" + getTorrentId() +
                                        " @" + infoHash + " to " + getDestination());
                                messageRes = R.string.move_finished;
                                markDone = true;
                                break;
                        }

                        if (messageRes != 0) {
                            MoveTorrentTask.this.messageRes = messageRes;
                            publishProgress();
                        }

                        if (markDone) markDone();
                    }
                };

        // The monitor receives states only after it is added to the service handle.
        CoreServiceHandle.instance.addMoveFilesMonitor(moveMonitor);
    }

    /**
     * Synchronized because notifyAll needs this object's monitor. It wakes the thread sleeping in
     * waitBriefly.
     */
    private synchronized void markDone() {
        done.set(true);
        notifyAll();
    }

    public void logInfo(final String message) {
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
     * Shows the progress dialog that onProgressUpdate fills in; it stays until the user closes it.
     */
    @Override
    protected void onPreExecute() {
        final TorrentDetailActivity activity = ownerRef.get();
        if (activity != null) {
            dialog = new AlertDialog.Builder(activity)
                    .setView(LayoutIds.taskProgress)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            final ProgressBar scanIndicator = dialog.findViewById(ResourceIds2.progressBar);
            if (scanIndicator != null) scanIndicator.setIndeterminate(true);
        }
    }

    @Override
    protected void onProgressUpdate(final Void... values) {
        super.onProgressUpdate(values);
        // Nothing is shown until the dialog exists and the first message has arrived.
        if (dialog == null || messageRes == 0) return;

        final TorrentDetailActivity activity = ownerRef.get();
        if (activity == null) return;

        // On failure the message goes to the error title; otherwise it replaces the progress text.
        if (moveFailed) {
            final TextView errorTitle = dialog.findViewById(ResourceIds2.errorTitle);

            if (ViewUtils.setTextResource(errorTitle, messageRes)) {
                if (errorTitle != null) errorTitle.setVisibility(View.VISIBLE);
            }
        } else {
            final TextView progressMessage =
                    dialog.findViewById(ResourceIds2.progressMessage);
            ViewUtils.setTextResource(progressMessage, messageRes);
        }

        // The spinner is hidden once the move has ended either way. It keeps spinning during
        // SCANNING and STARTED.
        if (moveFailed || done.get()) {
            final ProgressBar scanIndicator = dialog.findViewById(ResourceIds2.progressBar);
            if (scanIndicator != null) {
                scanIndicator.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Nullable
    @Override
    protected Boolean runInTransaction(@NonNull TorrentDatabase db) {
        startMove();

        publishProgress();

        // done is checked before each wait, so a move that already ended skips the loop. The
        // publish after each wait pushes any message the monitor set in the meantime.
        while (!done.get()) {
            waitBriefly();
            publishProgress();
        }

        // One last publish after done, so the finished or failed message and the hidden spinner
        // reach the dialog.
        publishProgress();

        return !moveFailed;
    }
}
