/*
 * Relays core-service callbacks to MainController, posting work that touches the screen onto the
 * UI thread through the activity; several callbacks hand this object to static helpers instead.
 * When the binder arrives, the controller's connection listener and, if present, the remote login
 * manager are added as monitors before a UI refresh is posted. resumeAdIfReady shares the
 * pendingRefresh flag with MainController: after initialization it destroys the ad controller at
 * once, and before it sets the flag so setPlayerVisible(false) performs the destroy later.
 */
package app.main;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ads.request.InfoHash;
import app.ads.request.MediaType2;
import app.service.ServiceCallbackHelpers;
import app.ui.BannerController;

import com.brinodex.app.service.CoreService;
import com.brinodex.app.service.CoreServiceCallback;

class ServiceCallback implements CoreServiceCallback {

    final MainController owner;

    ServiceCallback(MainController owner) {
        this.owner = owner;
    }

    void refreshUiFromService() {
        owner.refreshUi();
    }

    void handleServiceEvent(MediaType2 event) {
        owner.onServiceEvent(event);
    }

    @Override
    public void setPaused(boolean paused) {
        ServiceCallbackHelpers.setPaused(this, paused);
    }

    @Override
    public void onError(@NonNull String error) {
        owner.host.showLongMessage(error);
    }

    @Override
    public void onStarted() {
        ServiceCallbackHelpers.onStarted(this);
    }

    @Override
    @MainThread
    public void onStopped() {
        // Skips the notice when the activity is already finishing.
        if (!owner.host.getActivity().isFinishing()) {
            owner.host.showTimedNotice();
        }
    }

    @Override
    public void onReady() {
        ServiceCallbackHelpers.onReady(this);
    }

    @Override
    @MainThread
    public void onStateChanged(@NonNull CoreService.LocalBinder binder) {
        binder.addMonitor(owner.taskListener);
        if (owner.dispatchExternalResult != null) {
            binder.addMonitor(owner.dispatchExternalResult);
        }
        runOnUi(new RefreshUiRunnable(this));
    }

    @Override
    public void onProgress(long totalDownloadSpeed) {
        ServiceCallbackHelpers.onProgress(this, totalDownloadSpeed);
    }

    @Override
    public void onTorrentAdded(final @NonNull MediaType2 removed) {
        runOnUi(new TargetStateRunnable(this, removed));
    }

    /**
     * Example: an update that arrives before onInitialized sets pendingRefresh to true; the next
     * setPlayerVisible(false) clears it and destroys the banner controller.
     */
    void resumeAdIfReady() {
        if (owner.initialized) {
            owner.pendingRefresh = false;
            final BannerController adController = owner.getAdController();
            if (adController != null) {
                adController.destroy();
            }
        } else {
            owner.pendingRefresh = true;
        }
    }

    private void runOnUi(@NonNull Runnable runnable) {
        owner.host.getActivity().runOnUiThread(runnable);
    }

    @Override
    public void onTorrentUpdated(@Nullable InfoHash updated) {
        runOnUi(new ResumeAdRunnable(this));
        owner.host.refresh();
    }

    @Override
    public void onFinished() {
        ServiceCallbackHelpers.onFinished(this);
    }
}
