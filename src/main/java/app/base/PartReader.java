/*
 * Serves byte ranges of a torrent file from a 4096-byte cache filled through
 * NativeBridge.nativeRead. readPart finds the FilePart for a position and refills the cache when
 * the position falls outside [startPosition, endPosition). Otherwise it copies from the cached
 * bytes. Failures come back as negative codes, and reportError logs them only when a tag was
 * given. Subclasses hook in through onBeforeRead, onAfterRead and shouldRetry. After a refill,
 * later successful reads probe part index fileIndex + 1 with one-byte reads, at most every 100 ms,
 * until that probe stops returning -4.
 */
package app.base;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.ads.request.InfoHash;
import app.ads.request.Logger2;
import app.ads.request.Taggable;
import core.NativeBridge;

import com.brinodex.btlib.model.FileDesc;
import com.brinodex.btlib.model.FilePart;

import java.io.IOException;

public class PartReader implements Taggable {
    @NonNull
    protected final InfoHash storage;
    /**
     * Cache holding the bytes of the last native read; its length is also the size asked of
     * nativeRead.
     */
    private final byte[] buffer;
    protected final String tag;
    /**
     * endPosition and startPosition bound the cached range as a half-open interval. Both start at
     * -1, so the first read of any non-negative position counts as a miss and refills.
     */
    private long endPosition;
    private long startPosition;
    /**
     * retrying is set on every refill and cleared once a probe of the next part returns something
     * other than -4. retryDeadline is the earliest time of the next probe.
     */
    private boolean retrying;
    private long retryDeadline;

    public PartReader(@NonNull InfoHash storage, @NonNull String tag) {
        this.storage = storage;
        // An empty tag is kept as null, which makes errorMessage return null for every code, so
        // reportError logs nothing.
        this.tag = TextUtils.isEmpty(tag) ? null : tag;
        buffer = new byte[4096];
        endPosition = -1;
        startPosition = -1;
        retrying = false;
        retryDeadline = 0L;
    }

    /**
     * Maps a readPart error code to text, but only when a tag is set. Unlisted codes, including
     * -4, map to null.
     */
    private String errorMessage(int errorCode) {
        String result;
        if (tag != null) {
            switch (errorCode) {
                case -6:
                    result = "Invalid file position";
                    break;
                case -5:
                    result = "Timeout";
                    break;
                case -3:
                    result = "General failure";
                    break;
                // -2 & ~1 evaluates to -2, the invalid-parameter code that readPart returns.
                case -2 & ~1:
                    result = "Invalid parameter";
                    break;
                case -1:
                    result = "Invalid session";
                    break;
                default:
                    result = null;
                    break;
            }
        } else {
            result = null;
        }
        return result;
    }

    private void reportError(int fileIndex, int errorCode) {
        String errorText = errorMessage(errorCode);
        if (errorText != null) {
            logError(errorText + " error in " + tag);
        }
    }

    public void logInfo(String message) {
        Logger2.logDebug(this, message);
    }

    public void logError(String message) {
        Logger2.logError(this, message);
    }

    /**
     * @return exception with the same message as the one logged by reportError for this code
     */
    public IOException createException(int errorCode) {
        return new IOException(errorMessage(errorCode) + " error in " + tag);
    }

    protected void onBeforeRead(int fileIndex, int byteCount) {
    }

    /**
     * @return true if read from the same torrent is expected to succeed later
     */
    protected boolean shouldRetry(int fileIndex) {
        // With this default, a -4 from the native read is returned as -4. An override returning
        // false turns it into -5.
        return true;
    }

    /**
     * @param fileIndex index of file
     * @param byteCount number of read bytes
     */
    protected void onAfterRead(int fileIndex, int byteCount) {
    }

    /**
     * @return negative value indicates an error code: -2 when input has invalid params, -4  when
     * the part is not yet ready (retry can help), -5 when data can not be loaded, -6 when the
     * position has no part
     */
    public int readPart(
            @NonNull FileDesc fileDesc,
            long position,
            @NonNull byte[] buffer,
            int byteOffset,
            int byteCount
    ) {
        int result;
        // The offset must point inside the destination and the count must not be negative;
        // otherwise -2 is returned. An offset equal to buffer.length is rejected even when
        // byteCount is 0.
        if ((byteOffset >= 0) && (byteOffset < buffer.length) && (byteCount >= 0)) {
            FilePart part = fileDesc.getPart(position);
            if (part == null) {
                result = -6;
            } else {
                int fileIndex = part.index;
                // The count is clamped to the room left in the destination. For example, a length
                // of 10 with offset 7 and count 5 gives 3.
                int availableCount = buffer.length - byteOffset;
                byteCount = (byteCount > availableCount) ? availableCount : byteCount;
                boolean noError;
                // A cache miss starts a new retry window and reloads the cache, and the loaded
                // range is recorded as beginning at position.
                if ((position < startPosition) || (position >= endPosition)) {
                    retrying = true;
                    retryDeadline = System.currentTimeMillis() + 100;
                    int loadCount = NativeBridge.nativeRead(storage, fileIndex, this.buffer,
                            part.offset, this.buffer.length);
                    // Negative results other than -4 are stored as the range, so min(byteCount,
                    // loadCount) yields that negative code. The code then reaches the byteCount <
                    // 0 branch below and is logged.
                    if (loadCount == -4) {
                        byteCount = shouldRetry(fileIndex) ? -4 : -5;
                        noError = false;
                    } else {
                        startPosition = position;
                        endPosition = position + loadCount;
                        byteCount = (byteCount > loadCount) ? loadCount : byteCount;
                        noError = true;
                    }
                } else {
                    // On a hit, the count is trimmed at the cache end. For example, range [1000,
                    // 5096) with position 5000 and count 200 gives 96.
                    if ((position + byteCount) >= endPosition) {
                        byteCount = (int) (endPosition - position);
                    }
                    noError = true;
                }
                if (noError) {
                    onBeforeRead(fileIndex, byteCount);
                    // A negative count here can only be a native error code carried over from the
                    // miss branch. It is reported and returned unchanged, and no bytes are copied.
                    if (byteCount < 0) {
                        reportError(fileIndex, byteCount);
                        noError = false;
                    } else {
                        onAfterRead(fileIndex, byteCount);
                    }
                }
                if (noError) {
                    // Index into the cache: 0 right after a refill, otherwise the distance from
                    // startPosition.
                    int position1 = (int) (position - startPosition);
                    for (int index = 0; index < byteCount; ++index) {
                        buffer[byteOffset] = this.buffer[position1];
                        ++byteOffset;
                        ++position1;
                    }
                    // The probe only runs after a successful copy. Each -4 moves the deadline
                    // another 100 ms ahead, and any other result ends probing until the next miss.
                    if (retrying) {
                        long time = System.currentTimeMillis();
                        if (time > retryDeadline) {
                            int loadCount = NativeBridge.nativeRead(storage, fileIndex + 1,
                                    ONE_BYTE_BUFFER, 0, ONE_BYTE_BUFFER.length);
                            if (loadCount == -4) {
                                retryDeadline = time + 100L;
                            } else {
                                retrying = false;
                            }
                        }
                    }
                }
                // Either the number of bytes copied or a negative error code.
                result = byteCount;
            }
        } else {
            result = -2;
        }
        return result;
    }

    public void logTrace(String message) {
        Logger2.logWarn(this, message);
    }

    @Override
    public String tag() {
        return Logger2.tagOf(this);
    }

    /**
     * Shared by all instances as the target of the one-byte probe reads; its contents are never
     * read.
     */
    private static final byte[] ONE_BYTE_BUFFER = new byte[1];
}
