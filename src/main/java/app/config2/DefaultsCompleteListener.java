/*
 * Completion listener for the setDefaultsAsync task. It carries the manager, the
 * FirebaseRemoteConfig instance and the fetch callback across that asynchronous step, so
 * RemoteConfigManager.handleDefaultsResult can either start fetchAndActivate or report failure.
 */
package app.config2;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.config.RemoteConfig;

public final class DefaultsCompleteListener implements OnCompleteListener<Void> {
    public final RemoteConfigManager manager;

    /**
     * Kept so that fetchAndActivate runs on the same instance the defaults were set on.
     */
    public final FirebaseRemoteConfig remoteConfig;

    public final RemoteConfig.FetchCallback callback;

    public DefaultsCompleteListener(RemoteConfigManager manager, FirebaseRemoteConfig remoteConfig, RemoteConfig.FetchCallback callback) {
        this.manager = manager;
        this.remoteConfig = remoteConfig;
        this.callback = callback;
    }

    @Override // com.google.android.gms.tasks.OnCompleteListener
    public final void onComplete(Task task) {
        RemoteConfigManager.handleDefaultsResult(this.manager, this.remoteConfig, this.callback, task);
    }
}
