/*
 * Runs a looper thread that waits for the torrent database, registers itself as a CoreService
 * callback and serves one PlaybackListener on this thread. run waits first and only then starts
 * the looper; onLooperPrepared creates the handler and queues onStateChanged ahead of other work.
 * postMessage and onProgress hand Bundles and positions to that handler, and both do nothing while
 * no handler exists. The handler and listener fields are shared across threads under this object's
 * lock, and both are cleared once the looper ends.
 */
package com.brinodex.app.playerservice;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.service.ServiceCallbackHelpers;

import com.brinodex.app.service.CoreService;
import com.brinodex.app.service.CoreServiceCallback;
import com.brinodex.app.service.CoreServiceHandle;

import app.ads.request.InfoHash;
import app.ads.request.MediaType2;

import app.media2.TorrentDatabase;

final class PlayerHandlerThread extends HandlerThread implements CoreServiceCallback {

    private class MessageHandler extends Handler {

        MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message m) {
            final Bundle  data = (Bundle) m.obj;
            // A message is acted on only while its handler is still the current one, so messages
            // left for a replaced or cleared handler are dropped, as are messages without a
            // Bundle.
            final PlaybackListener listener = data == null ? null : getListenerFor(this);

            if (listener != null) {
                listener.onCommand(data);
            }
        }
    }

    private static final String threadName = "z";

    @Nullable
    private MessageHandler handler;

    @Nullable
    private PlaybackListener listener;

    PlayerHandlerThread(@NonNull PlaybackListener listener) {
        super(threadName);
        this.listener = listener;
    }

    /**
     * Static entry that SeekCallbackRunnable uses to reach the private invokePosition.
     */
    public static void forwardPosition(PlaybackListener listener, long position) {
        invokePosition(listener, position);
    }

    private void clearListener() {
        synchronized (this) {
            this.listener = null;
        }
    }

    private PlaybackListener getListener() {
        synchronized (this) {
            return listener;
        }
    }

    private PlaybackListener getListenerFor(@NonNull MessageHandler handler) {
        synchronized (this) {
            return handler == this.handler ? listener : null;
        }
    }

    private MessageHandler getHandler() {
        synchronized (this) {
            return handler;
        }
    }

    private static void invokePosition(PlaybackListener listener, long position) {
        listener.onPosition(position);
    }

    private void setHandler(MessageHandler handler) {
        synchronized (this) {
            this.handler = handler;
        }
    }

    /**
     * Tries 100 times with a 100 ms wait each, so it gives up after roughly ten seconds if the
     * database never appears.
     */
    private boolean waitForService() {
        for (int i = 0; i < 100; i++) {
            if (tryWaitForService(100)) {
                return true;
            }
        }
        return false;
    }

    private boolean tryWaitForService(long waitMillis) {
        synchronized (this) {
            // A non-null instance is released at once with decRefCount, the same pairing
            // handleVideoAction uses; only its presence matters here.
            final TorrentDatabase db = TorrentDatabase.getInstance();
            if (db != null) {
                db.decRefCount();
                return true;
            }
            try {
                // wait releases this lock while sleeping; an interrupt just ends this try early
                // and counts as a miss.
                wait(waitMillis);
            } catch (InterruptedException ignored) {
            }
            return false;
        }
    }

    @Override
    public void setPaused(boolean paused) {
        ServiceCallbackHelpers.setPaused(this, paused);
    }

    @Override public void onError(String errorMessage) {
        ServiceCallbackHelpers.onError(this, errorMessage);
    }

    @Override public void onStarted() {
        ServiceCallbackHelpers.onStarted(this);
    }

    @Override public void onStopped() {
        ServiceCallbackHelpers.onStopped(this);
    }

    @Override public void onReady() {
        ServiceCallbackHelpers.onReady(this);
    }

    /**
     * Before the looper is prepared, and after run ends, there is no handler and the Bundle is
     * dropped.
     */
    void postMessage(@NonNull Bundle data) {
        final Handler h = getHandler();
        if (h != null) {
            final Message m = h.obtainMessage();
            m.obj = data;
            h.sendMessage(m);
        }
    }

    @Override public void onStateChanged(CoreService.LocalBinder service) {
        ServiceCallbackHelpers.onStateChanged(this, service);
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        final PlaybackListener localListener = getListener();
        // No handler is made once the listener has been cleared.
        final Looper looper = localListener == null ? null : getLooper();
        if (looper != null) {
            final MessageHandler handler = new MessageHandler(looper);
            setHandler(handler);
            final PlaybackListener l = localListener;
            final Runnable runnable = new ServiceStartRunnable(l);
            // Posted at the front so the listener's onStateChanged runs before anything already
            // queued on this looper.
            handler.postAtFrontOfQueue(runnable);
        }
    }

    @Override public void onProgress(long ms) {
        final Handler h = getHandler();
        // The position is wrapped in a SeekCallbackRunnable so onPosition runs on this thread
        // rather than on the caller's.
        final PlaybackListener l = h == null ? null : getListener();
        if (l != null) {
            final Runnable runnable = new SeekCallbackRunnable(l, ms);
            h.post(runnable);
        }
    }

    @Override
    public void run() {
        // The wait comes before super.run, so the looper and the handler exist only afterwards;
        // commands posted during the wait are dropped.
        if (waitForService()) {
            CoreServiceHandle.instance.addCallback(this);
        }
        super.run();
        // Runs after the looper quits. Removal is attempted even when addCallback was skipped, and
        // the listener and handler are then cleared so later posts do nothing.
        CoreServiceHandle.instance.removeCallback(this);
        clearListener();
        setHandler(null);
    }

    @Override public void onTorrentAdded(MediaType2 type) {
        ServiceCallbackHelpers.onTorrentAdded(this, type);
    }

    @Override public void onTorrentUpdated(InfoHash torrent) {
        ServiceCallbackHelpers.onTorrentUpdated(this, torrent);
    }

    @Override public void onFinished() {
        ServiceCallbackHelpers.onFinished(this);
    }
}
