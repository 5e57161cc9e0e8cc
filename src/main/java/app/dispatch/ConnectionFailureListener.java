/*
 * Receives Google Play services connection failures and hands the ConnectionResult straight to the
 * static t6_2.a; it holds no state of its own.
 */
package app.dispatch;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.inmobi.media.t6_2;

public final class ConnectionFailureListener implements GoogleApiClient.OnConnectionFailedListener {
    @Override
    public final void onConnectionFailed(ConnectionResult connectionResult) {
        t6_2.a(connectionResult);
    }
}
