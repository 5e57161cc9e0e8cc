/*
 * Receives the pro status result and the end of setup from SetupCallback.
 */
package app.main;

public interface SetupListener
{
    void onResult(boolean isPro);
    
    void onDone();
}
