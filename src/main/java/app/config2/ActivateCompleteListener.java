/*
 * Final step of the remote config fetch chain: when the fetchAndActivate task completes, it passes
 * the manager, the stored task, the callback and the completed task to
 * RemoteConfigManager.handleActivateResult, which reports success or failure to the callback.
 */
package app.config2;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.config.RemoteConfig;

public final class ActivateCompleteListener implements OnCompleteListener<Boolean> {
    public final RemoteConfigManager manager;

    public final Task task;

    public final RemoteConfig.FetchCallback callback;

    public ActivateCompleteListener(RemoteConfigManager manager, Task task, RemoteConfig.FetchCallback callback) {
        this.manager = manager;
        this.task = task;
        this.callback = callback;
    }

    @Override // com.google.android.gms.tasks.OnCompleteListener
    public final void onComplete(Task task) {
        RemoteConfigManager.handleActivateResult(this.manager, this.task, this.callback, task);
    }
}
