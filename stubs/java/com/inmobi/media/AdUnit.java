// Stand-in for an internal class of the InMobi ads SDK (not served by any registry; name as the app's
// code uses it): just the members the app calls.
package com.inmobi.media;

import android.util.Log;

import com.inmobi.ads.InMobiAdRequestStatus;

import java.lang.ref.WeakReference;

/** An ad unit: its state, container, session and load callback; ad work itself is only logged. */
public class AdUnit {
    public interface Callback {
        void onAdRequestFailed(AdUnit unit, InMobiAdRequestStatus status);
    }

    private final Callback callback;
    private final Object container;
    private final AdSession adSession;
    private final long loadStartTime = System.currentTimeMillis();
    private byte state;

    public AdUnit(Callback callback, Object container, AdSession adSession) {
        this.callback = callback;
        this.container = container;
        this.adSession = adSession;
    }

    public Callback getCallback() {
        return callback;
    }

    public byte getState() {
        return state;
    }

    public void setState(int state) {
        this.state = (byte) state;
    }

    public Object getContainer() {
        return container;
    }

    public AdSession getAdSession() {
        return adSession;
    }

    public long getLoadStartTime() {
        return loadStartTime;
    }

    /** 0 when a container is there to render into, else 13 (as for a unit that is gone). */
    public short resolveErrorCode(Callback callback) {
        return (short) (container != null ? 0 : 13);
    }

    public void onComponentReady() {
        Log.d("InMobi", "component ready");
    }

    public void renderComponent() {
        Log.d("InMobi", "render component");
    }

    public void dispatchCallback(Callback callback) {
        Log.d("InMobi", "ad loaded");
    }

    public void reportError(WeakReference<Callback> callback, short error, InMobiAdRequestStatus status) {
        Callback target = callback.get();
        if (target != null)
            target.onAdRequestFailed(this, status);
    }
}
