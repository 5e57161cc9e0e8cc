/*
 * Listener interface whose three no-argument methods each signal a different playback state.
 */
package callback;

public interface PlaybackListener {
    void onStarted();
    void onFinished();
    void onWaiting();
}
