/*
 * Abstract base for an action on one file: the constructor stores the context, callback and
 * completion runnable, copies four extras from the Intent into final fields, and subclasses do the
 * work in handle(FileDesc).
 */
package app.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import app.ads.request.InfoHash;
import app.http.ActionCallback;

import com.brinodex.btlib.model.FileDesc;

public abstract class FileActionTask {
    public final int position;
    public final boolean initialFlag;
    public final InfoHash parcel;
    public final Uri uri;
    @NonNull
    public final Context context;
    @NonNull
    public final ActionCallback listener;
    @NonNull
    public final Runnable onDone;

    protected FileActionTask(@NonNull Context context, @NonNull Intent intent,
                             @NonNull ActionCallback listener, @NonNull Runnable onDone) {
        this.context = context;
        this.listener = listener;
        this.onDone = onDone;

        // Absent extras give -1 for position, false for initialFlag and null for parcel and uri;
        // all four are read once here, so later changes to the Intent are not seen.
        position = intent.getIntExtra(PlayerExtras.EXTRA_FILE_INDEX, -1);
        initialFlag = intent.getBooleanExtra(PlayerExtras.EXTRA_SKIP_FILE, false);
        parcel = intent.getParcelableExtra(PlayerExtras.EXTRA_FILE);
        uri = intent.getParcelableExtra(PlayerExtras.EXTRA_URI);
    }

    public abstract void handle(@NonNull FileDesc fileDesc);
}
