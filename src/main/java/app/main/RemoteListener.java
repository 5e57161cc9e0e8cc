/*
 * Callbacks from RemoteSheet: add the pending URL locally, or the sheet was hidden.
 */
package app.main;

import androidx.annotation.NonNull;

public interface RemoteListener
{
    void onAddLocal(@NonNull String pendingUrl);
    
    void onClosed();
}
