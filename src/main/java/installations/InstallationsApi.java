/*
 * Declares asynchronous lookups of an installation id and of a token, taking a refresh flag.
 */
package installations;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;

public interface InstallationsApi {
    @NonNull
    Task<String> getId();
    @NonNull
    Task<com.google.firebase.installations.InstallationTokenResult> fetchToken(boolean refresh);
}
