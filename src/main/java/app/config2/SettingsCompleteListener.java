/*
 * Completion listener for the setConfigSettingsAsync task started by RemoteConfigManager.fetch. It
 * holds the manager, Context, FirebaseRemoteConfig instance and callback until the task ends, then
 * hands them with the finished task to handleSettingsResult, which sets the defaults or reports
 * failure.
 */
package app.config2;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.config.RemoteConfig;

public final class SettingsCompleteListener implements OnCompleteListener<Void> {
    public final RemoteConfigManager manager;

    /**
     * Needed in the next step to read the XML default entries.
     */
    public final Context context;

    public final FirebaseRemoteConfig remoteConfig;

    public final RemoteConfig.FetchCallback callback;

    public SettingsCompleteListener(RemoteConfigManager manager, Context context, FirebaseRemoteConfig remoteConfig, RemoteConfig.FetchCallback callback) {
        this.manager = manager;
        this.context = context;
        this.remoteConfig = remoteConfig;
        this.callback = callback;
    }

    @Override // com.google.android.gms.tasks.OnCompleteListener
    public final void onComplete(Task task) {
        RemoteConfigManager.handleSettingsResult(this.manager, this.context, this.remoteConfig, this.callback, task);
    }
}
