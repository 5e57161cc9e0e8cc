/*
 * Background task that runs work against the shared TorrentDatabase and holds its owner only
 * weakly. The result is null when no database instance exists. onLoaded always gets the result,
 * and onSuccess runs only for a non-null result that shouldNotify accepts.
 */
package app.media2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

public abstract class WeakOwnerTask<P, T> extends AsyncTask<Void, Void, T> {
	@NonNull
	protected final WeakReference<P> ownerRef;

	protected WeakOwnerTask(@NonNull final P owner) {
		ownerRef = new WeakReference<>(owner);
	}

	@Override
	protected void onPostExecute(@Nullable final T result) {
		super.onPostExecute(result);
		onLoaded(result);
		if (result != null && shouldNotify(result)) {
			onSuccess(result);
		}
	}

	@Override
	@Nullable
	protected T doInBackground(final Void... params) {
		T result = null;
		final TorrentDatabase db = TorrentDatabase.getInstance();
		if (db != null) {
			result = runInTransaction(db);
			db.decRefCount();
		}
		return result;
	}

	protected void onSuccess(@NonNull final T result) {
	}

	protected void onLoaded(@Nullable final T result) {
	}

	@Nullable
	protected abstract T runInTransaction(@NonNull TorrentDatabase db);

	protected boolean shouldNotify(@NonNull final T result) {
		return true;
	}
}
