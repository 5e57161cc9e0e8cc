/*
 * Downloads one URL on a worker thread, either streaming it into a file at `path` or holding the
 * whole body in memory, and reports progress, completion or error to subclass hooks and a weakly
 * held listener. A network interceptor swaps each response body for a `ProgressBody` whose reads
 * feed `updateProgress`, so progress arrives on whatever thread reads the body. Per-task state
 * (`started`, `error`/`errorCode`, `progress`, `data`) is guarded by the task's own monitor, and
 * once the task has completed or failed, later progress, error and completion calls are ignored.
 * Non-empty keys are kept in a static registry, where registering a new task under a key shuts
 * down the task it replaces.
 */
package app.ads.request;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.safedk.android.internal.partials.OkHttpNetworkBridge;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

public class DownloadTask extends WakeableWorkerThread implements Taggable {
    /**
     * Registry of tasks by non-empty key; every access below locks this map itself.
     */
    private static final HashMap<String, DownloadTask> tasks = new HashMap<>();

    public final @Nullable String key;
    public final String url;
    /**
     * Blank means the body is read with `body.bytes()` into `data` instead of a file.
     */
    public final String path; // optional. if blank data will be stored to memory
    /**
     * Held weakly, so a collected listener silently stops receiving events; `getListener` returns
     * null then.
     */
    private WeakReference<DownloadListener> listener;
    /**
     * Last percentage reported, 0 to 100; `tryStart` forces 100 on completion.
     */
    private int progress;
    private boolean started;
    private @Nullable byte[] data;
    private @Nullable String error;
    private int errorCode;
    private FileOutputStream output;
    private @NonNull final OkHttpClient client;

    public interface DownloadListener {
        void onError(@NonNull DownloadTask task, int errorCode, @Nullable String error);
        void onComplete(@NonNull DownloadTask task);
        void onProgress(@NonNull DownloadTask task, int progress, long totalBytes, long contentLength);
    }

    private static class ProgressBody extends ResponseBody {
        @NonNull private final ResponseBody body;
        @Nullable private BufferedSource source;
        /**
         * Weak so a wrapped body still held by the HTTP stack does not keep the task reachable.
         */
        private final WeakReference<DownloadTask> taskRef;

        ProgressBody(@NonNull ResponseBody body, @NonNull WeakReference<DownloadTask> taskRef) {
            this.body = body;
            this.taskRef = taskRef;
        }

        @Override
        public long contentLength() {
            return this.body.contentLength();
        }

        @Nullable
        @Override
        public MediaType contentType() {
            return this.body.contentType();
        }

        @Override
        public BufferedSource source() {
            // The wrapped source is created once and reused, so `bytesRead` accumulates across
            // every read of this body.
            if (this.source == null)
                this.source = Okio.buffer(new ForwardingSource(OkHttpNetworkBridge.retrofitExceptionCatchingRequestBody_source(this.body)) {
                    private long bytesRead = 0;

                    @Override
                    public long read(Buffer sink, long byteCount) throws IOException {
                        // `super.read` returns -1 at end of stream; only positive counts are
                        // added, but progress is still pushed with the unchanged total.
                        long bytes = super.read(sink, byteCount);
                        DownloadTask task = ProgressBody.this.taskRef.get();
                        if (bytes > 0)
                            this.bytesRead += bytes;
                        if (task != null)
                            task.updateProgress(this.bytesRead, ProgressBody.this.body.contentLength());
                        return bytes;
                    }
                });
            return this.source;
        }
    }

    private static class NetworkInterceptor implements Interceptor {
        private final WeakReference<DownloadTask> taskRef;

        NetworkInterceptor(@NonNull DownloadTask task) {
            this.taskRef = new WeakReference<>(task);
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            // Installed as a network interceptor in the constructor, so this runs for each network
            // response and wraps any non-null body.
            Response response = chain.proceed(chain.request());
            ProgressBody body = null;
            ResponseBody rBody = response == null ? null : response.body();
            if (rBody != null)
                body = new ProgressBody(rBody, this.taskRef);
            return body == null ? response : response.newBuilder().body(body).build();
        }
    }

    /**
     * Building the client here ties the interceptor to this task; the task is registered under
     * `key` before the constructor returns, so it is visible to `getTask` straight away.
     */
    public DownloadTask(@Nullable String key, @NonNull String url, @Nullable String path) {
        super(DownloadTask.class.getSimpleName());
        this.key = key;
        this.path = path;
        this.url = url;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addNetworkInterceptor(new NetworkInterceptor(this));
        this.client = builder.build();
        registerTask(key, this);
    }

    private void notifyComplete() {
        // `tryStart` succeeds only once and only before any error, so `onStart` and `onComplete`
        // fire at most once per task.
        if (this.tryStart()) {
            onStart();
            DownloadListener listener = getListener();
            if (listener != null)
                listener.onComplete(this);
        }
    }

    private void notifyError(int errorCode, @Nullable String error) {
        // Only the first error is recorded and reported, because `setError` refuses once
        // `isStopped` or `started` is true.
        if (this.setError(errorCode, error)) {
            onError(errorCode, error);
            DownloadListener listener = getListener();
            if (listener != null)
                listener.onError(this, errorCode, error);
        }
    }

    private void updateProgress(long read, long length) {
        // Integer percentage; for example 512 of 2048 bytes gives 25. An unknown length (-1) or
        // zero bytes gives 0.
        int progress = (int) (read > 0 && length > 0 ? (100L * read / length) : 0);
        boolean update = false;
        synchronized (this) {
            if (!this.started && !this.isStopped()) {
                // Events fire only when the percentage rises, so many small reads inside the same
                // percent produce a single callback.
                if (progress > this.progress) {
                    update = true;
                }
                this.progress = progress;
            } else
                return;
        }
        if (update) {
            onProgress(progress, read, length);
            DownloadListener listener = this.getListener();
            if (listener != null)
                listener.onProgress(this, progress, read, length);
        }
    }

    /**
     * A null `task` unregisters the key. Registering a different task under the same key evicts
     * the previous one, which is shut down after the lock is released; re-registering the same
     * task does nothing.
     */
    private static void registerTask(@Nullable String key, @Nullable DownloadTask task) {
        if (!TextUtils.isEmpty(key)) {
            DownloadTask prev;
            synchronized (tasks) {
                prev = tasks.get(key);
                if (task == null)
                    tasks.remove(key);
                else if (!task.equals(prev))
                    tasks.put(key, task);
                else
                    prev = null;
            }
            if (prev != null)
                prev.shutdown();
        }
    }

    private boolean tryStart() {
        synchronized (this) {
            if (!this.started && !this.isStopped()) {
                this.started = true;
                // Setting 100 makes `getProgress` report a finished task as complete even if the
                // last progress event was lower.
                this.progress = 100; // for onStart event
            } else
                return false;
        }
        return true;
    }

    private synchronized void setData(@Nullable byte[] data) {
        this.data = data;
    }

    private boolean setError(int errorCode,  @Nullable String error) {
        synchronized (this) {
            if (!this.started && !this.isStopped()) {
                this.error = error;
                this.errorCode = errorCode;
            } else
                return false;
        }
        return true;
    }

    /**
     * Returns how many bytes were written: `length` capped at the array size, or 0 when there is
     * no data, no output stream or the write fails. A failed write reports the error while this
     * lock is still held.
     */
    private int writeChunk(@Nullable byte[] data, int length) {
        synchronized (this) {
            int size = data == null ? 0 : data.length;
            if (size > 0 && length > 0 && this.output != null) {
                if (length > size)
                    length = size;
                try {
                    this.output.write(data, 0, length);
                } catch (IOException e) {
                    this.notifyError(-1, e.toString());
                    length = 0;
                }
            } else
                length = 0;
        }
        return length;
    }

    private boolean isStopped() {
        // Not synchronized itself; every caller here holds the task's lock, except `doWork`, which
        // reaches it only through synchronized methods. A call to `notifyError` with code 0 and an
        // empty message leaves this false.
        return this.errorCode != 0 || !TextUtils.isEmpty(this.error);
    }

    protected void onStart() {
    }

    protected void onError(int errorCode, @Nullable String error) {
    }

    protected void onProgress(int progress, long totalBytes, long contentLength) {
    }

    /**
     * Each task is shut down while the registry lock is held, then the map is emptied.
     */
    public static void cancelAll() {
        synchronized (tasks) {
            for (DownloadTask task : tasks.values())
                if (task != null)
                    task.shutdown();
            tasks.clear();
        }
    }

    /**
     * Shuts the task down, then removes its key only if the key still maps to this very task, so a
     * newer task registered under the same key keeps its place.
     */
    private static void removeTask(@NonNull DownloadTask task) {
        String key = task.key;
        task.shutdown();
        if (!TextUtils.isEmpty(key))
            synchronized (tasks) {
                if (tasks.get(key) == task)
                    tasks.remove(key);
            }
    }

    @Nullable
    public static DownloadTask getTask(@Nullable String key) {
        if (TextUtils.isEmpty(key))
            return null;
        synchronized (tasks) {
            return tasks.get(key);
        }
    }

    @Nullable
    private DownloadListener getListener() {
        synchronized (this) {
            return this.listener == null ? null : this.listener.get();
        }
    }

    public int getProgress() {
        synchronized (this) {
            return this.progress;
        }
    }

    public boolean checkStopped() {
        synchronized (this) {
            return this.isStopped();
        }
    }

    @Override
    protected void doWork() {
        // Starts true and is cleared by any failure or stop; it decides at the end between
        // completing and deleting the output file.
        boolean ok = true;
        if (TextUtils.isEmpty(this.url)) {
            this.notifyError(0, "download url expected");
            return;
        }
        boolean fileOutput = !TextUtils.isEmpty(this.path);
        if (fileOutput) {
            try {
                // throws FileNotFoundException
                this.output = new FileOutputStream(this.path);
            } catch (FileNotFoundException ignore) {
            }
            // The constructor either succeeds or throws, so a null stream here means the open
            // failed.
            if (this.output == null) {
                this.notifyError(0, "failed to open output file " + this.path);
                return;
            }
        }
        Request request = new Request.Builder().url(this.url).build();
        // The response is closed by try-with-resources before the output file is flushed and
        // closed below.
        try (Response response = this.client.newCall(request).execute()) {
            if (response == null) {
                ok = false;
                this.notifyError(0, "failed");
            } else if (!response.isSuccessful()) {
                ok = false;
                // The HTTP status code becomes the error code, for example 404 with its reason
                // phrase.
                this.notifyError(response.code(), response.message());
            } else try {
                ResponseBody body = response.body();
                if (body != null) {
                    if (fileOutput) {
                        byte[] buffer = new byte[8192];
                        InputStream stream = body.byteStream();
                        // A null stream makes the loop below never run; `ok` stays true and the
                        // task completes with an empty file.
                        int read = stream == null ? -1 : 0;
                        while (ok && read >= 0) {
                            // Checked before every 8192-byte read, so a stopped worker ends the
                            // download with `ok` false but with no error reported; the partial
                            // file is still deleted.
                            if (!this.isRunning())
                                ok = false;
                            else {
                                read = stream.read(buffer);
                                if (read > 0) {
                                    int wrote = this.writeChunk(buffer, read);
                                    // A short write means `writeChunk` failed or had no open
                                    // output; the count it did write is reported in the message.
                                    if (wrote < read) {
                                        this.notifyError(0, "saved only " + wrote + " of " + read + " bytes received");
                                        ok = false;
                                    }
                                }
                            }
                        }
                    } else
                        this.setData(body.bytes());
                }
            } catch (IOException e) {
                // ok becomes false, so the partial file is deleted below.
                ok = false;
                this.notifyError(-1, e.toString());
            }
        } catch (IOException e) {
            ok = false;
            this.notifyError(-1, e.toString());
        }
        // Flush and close run on every path once the file was opened, including after errors, so
        // the stream is released before a failed file is deleted.
        if (fileOutput) {
            try {
                this.output.flush();
            } catch (IOException e) {
                this.notifyError(-1, e.toString());
                ok = false;
            }
            try {
                this.output.close();
            } catch (IOException e) {
                this.notifyError(-1, e.toString());
                ok = false;
            }
        }
        // A successful response with a null body still completes, leaving `data` null in memory
        // mode.
        if (ok)
            this.notifyComplete();
        else if (fileOutput)
            FileUtils.deleteFile(this.path);
    }

    public boolean isStarted() {
        synchronized (this) {
            return this.started;
        }
    }

    @Override
    public String tag() {
        return Logger2.tagOf(this);
    }

    public void cancel() {
        removeTask(this);
    }

    /**
     * Null until a memory-mode download has read its body; file-mode downloads never set it.
     */
    @Nullable
    public byte[] getData() {
        synchronized (this) {
            return this.data;
        }
    }
}
