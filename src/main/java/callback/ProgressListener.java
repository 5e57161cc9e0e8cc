/*
 * Listener interface that receives one long position, in milliseconds, through onProgress.
 */
package callback;

public interface ProgressListener {
    void onProgress(long positionMs);
}
