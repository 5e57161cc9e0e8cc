// Stand-in for an internal class of the InMobi ads SDK (not served by any registry; name as the app's
// code uses it): just the members the app calls.
package com.inmobi.media;

/** An ad container: its render listener, state, session and load start time. */
public class Component {
    private final RenderListener renderListener;
    private int state;
    private AdSession adSession;
    private long loadStartTime;
    private boolean destroyed;

    public Component(RenderListener renderListener) {
        this.renderListener = renderListener;
    }

    public RenderListener getRenderListener() {
        return renderListener;
    }

    public int getState() {
        return state;
    }

    public AdSession getAdSession() {
        return adSession;
    }

    public void setAdSession(AdSession adSession) {
        this.adSession = adSession;
    }

    public long getLoadStartTime() {
        return loadStartTime;
    }

    public void setLoadStartTime(long loadStartTime) {
        this.loadStartTime = loadStartTime;
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
