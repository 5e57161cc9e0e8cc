// Stand-in for an internal class of the InMobi ads SDK (not served by any registry; name as the app's
// code uses it): just the members the app calls.
package com.inmobi.media;

public interface RenderListener {
    void onAdLoaded();

    void onAdImpression(ClickCallback callback);

    void onAdScreenDisplayed();

    void onAdScreenDismissed();

    void onFullScreenEntered();

    void onRenderComplete();

    void onAdClicked();

    void onLog(String log);
}
