/*
 * Streams one file of a torrent to ExoPlayer as a DataSource, addressed by a torrent-scheme URI
 * built from the hash and file index. open() checks the requested range against the file's parts
 * from NativeBridge and fixes the byte count. read() clamps each request to what is left and
 * delegates to a PartReader, whose hooks wait a second per missing piece, report stalls and feed
 * buffering figures back to the factory. The factory creates one source per call and keeps shared
 * buffering counters, which setBuffering(true) and setBuffering(false) bracket to log throughput.
 */
package com.brinodex.app.playerservice;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ads.request.InfoHash;
import app.ads.request.Logger2;
import app.ads.request.Taggable;
import app.base.PartReader;
import app.http.ActionCallback;
import app.http.StallTracker;
import core.NativeBridge;

import com.brinodex.btlib.model.FileDesc;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class TorrentDataSource extends StallTracker implements DataSource, Taggable {
    private final PartReader pieceStream;
    @NonNull
    private final ActionCallback dataSourceListener;
    @NonNull
    private final InfoHash torrent;
    private final TransferListener transferListener;
    private final int fileIndex;
    private final Uri uri;

    private long position;
    private long rangeLength;
    private long bytesRead;

    private boolean opened;
    private DataSpec currentSpec;

    private TorrentDataSource(
            @NonNull TorrentDataSourceFactory factory,
            @NonNull ActionCallback dataSourceListener,
            @NonNull InfoHash torrent,
            int fileIndex,
            @Nullable TransferListener transferListener) {
        this.dataSourceListener = dataSourceListener;
        this.fileIndex = fileIndex;
        this.transferListener = transferListener;
        this.torrent = torrent;
        this.uri = buildUri(torrent, fileIndex);
        // The reader holds the factory only weakly, so its buffering updates are dropped once the
        // factory has been collected.
        this.pieceStream = new PartReader(torrent, this.uri.toString()) {
            private final WeakReference<TorrentDataSourceFactory> factoryRef = new WeakReference<>(factory);

            private void notifyBuffering(int percent) {
                TorrentDataSourceFactory mediaStream = factoryRef.get();
                if (mediaStream != null) {
                    mediaStream.updateBufferPercent(percent);
                }
            }

            // Waits on the reader's own monitor for up to one second; an interrupt restores the
            // thread's flag so shouldRetry can see it and stop.
            private synchronized void waitOneSecond() {
                try {
                    wait(TimeUnit.SECONDS.toMillis(1));
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
            }

            @Override
            protected void onBeforeRead(int piece, int length) {
                super.onBeforeRead(piece, length);
                // When resume(false) returns true, the arrival is logged and the factory's buffer
                // percent is lowered by one.
                if (TorrentDataSource.this.resume(false)) {
                    logInfo("got piece " + piece + " in " + tag);
                    notifyBuffering(-1);
                }
            }

            @Override
            protected boolean shouldRetry(int piece) {
                // A zero result from checkStalled logs the missing piece and raises the buffer
                // percent by one. Each retry waits up to a second, and retrying ends once the
                // thread is interrupted or the base policy refuses.
                long duration = TorrentDataSource.this.checkStalled(TorrentDataSource.this.uri.toString());
                if (duration == 0) {
                    logInfo("piece " + piece + " is not ready in " + tag);
                    notifyBuffering(+1);
                }
                waitOneSecond();
                return !Thread.currentThread().isInterrupted() && super.shouldRetry(piece);
            }

            @Override
            protected void onAfterRead(int piece, int bytesRead) {
                // Read bytes are counted for the factory's buffering figures and then advance
                // position and bytesRead through onBytesRead.
                TorrentDataSourceFactory mediaStream = factoryRef.get();
                super.onAfterRead(piece, bytesRead);
                if (mediaStream != null) {
                    mediaStream.addBufferedBytes(bytesRead);
                }
                onBytesRead(bytesRead);
            }
        };
    }

    public static Uri buildUri(@NonNull InfoHash torrent, int fileIndex) {
        // The opaque part is the torrent's text, a dash and the index, so each file of a torrent
        // gets its own URI.
        return Uri.fromParts("torrent", torrent + "-" + fileIndex, null);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        Uri requestUri = dataSpec.uri;
        boolean useRange = false;
        FileDesc fileDesc = NativeBridge.getFileDesc(torrent, fileIndex, useRange);
        String fullPath = requestUri.toString();
        // Only the URI built for this source is accepted, and the file must have a descriptor.
        if (fileDesc == null || !uri.equals(requestUri)) {
            throw new FileNotFoundException(fullPath); // file not found
        }

        // The start must lie in a part; e.g. a 1000-byte file opened at 400 with length -1 yields
        // 600 bytes, while with length 200 the end offset 600 must also lie in a part.
        long start = dataSpec.position;

        if (fileDesc.getPart(start) == null) {
            throw new IOException("no part at offset " + start + " in " + fullPath); // offset out of range
        }

        // Resolve the actual rangeLength; -1 means the rest of the file.
        long remaining = fileDesc.mFileSizeInBytes - start;
        long softRemaining = remaining;
        if (dataSpec.length != -1L) {
            softRemaining = dataSpec.length;
            if (fileDesc.getPart(start + softRemaining) == null) {
                throw new IOException("no part at offset " + start + ", size " + softRemaining + " in " + fullPath); // offset out of range
            }
        }

        // The fields are set under the lock because read(), close() and the reader hooks use them
        // too.
        synchronized (this) {
            opened = true;
            position = start;
            rangeLength = softRemaining;
            bytesRead = 0;
            this.currentSpec = dataSpec;
        }
        if (transferListener != null) {
            transferListener.onTransferStart(this, dataSpec, false);
        }

        return softRemaining;
    }

    @Override
    public void close() {
        // Counters are reset, and onTransferEnd is sent only when a spec is open, so a second
        // close() sends no extra event.
        synchronized (this) {
            opened = false;
            position = rangeLength = bytesRead = 0;
            if (transferListener != null && currentSpec != null) {
                transferListener.onTransferEnd(this, currentSpec, false);
            }
            currentSpec = null;
        }
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return DataSource.super.getResponseHeaders();
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
    }

    /**
     * These hooks give StallTracker the file index, stall listener and torrent hash it works with.
     */
    @Override
    protected int getIndex() {
        return fileIndex;
    }

    @Override
    protected ActionCallback getStallListener() {
        return dataSourceListener;
    }

    @Override
    protected InfoHash getTorrentHash() {
        return torrent;
    }

    /**
     * Advances both the read offset and the count within the opened range.
     */
    private void onBytesRead(int bytes) {
        synchronized (this) {
            position += bytes;
            bytesRead += bytes;
        }
    }

    private long getPosition() {
        synchronized (this) {
            return position;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // Returns -1 when closed or once the range is used up, and 0 for an empty range or bad
        // buffer arguments; e.g. rangeLength 600 with 550 already read clamps an 8192-byte request
        // to 50.
        synchronized (this) {
            if (!opened) {
                return -1;
            }
            long remaining = rangeLength;
            if (remaining == 0 || buffer == null || offset < 0 || length <= 0 || offset >= buffer.length) {
                return 0;
            }
            if (remaining - bytesRead <= 0) {
                return -1;
            }
            length = (int) Math.min(length, remaining - bytesRead);
        }
        // The descriptor is looked up on each read, so a file that is gone after open() fails the
        // read with FileNotFoundException.
        FileDesc fileDesc = NativeBridge.getFileDesc(torrent, fileIndex, false);
        if (fileDesc == null) {
            throw new FileNotFoundException(uri.toString()); // file does not exist
        }
        // The position is read outside the lock; it advances through onAfterRead while readPart
        // runs.
        int bytes = pieceStream.readPart(fileDesc, getPosition(), buffer, offset, length);

        // -4 is reported as no data read, other negative results are errors
        if (bytes == -4) {
            bytes = 0;
        } else if (bytes < 0) {
            throw pieceStream.createException(bytes);
        }
        // Only positive reads are reported to the transfer listener.
        if (bytes > 0 && transferListener != null) {
            transferListener.onBytesTransferred(this, currentSpec, false, bytes);
        }
        return bytes;
    }

    @Override
    public String tag() {
        return Logger2.tagOf(this);
    }

    /**
     * Creates a new source for each createDataSource() call, all sharing this factory's buffering
     * counters.
     */
    public static class TorrentDataSourceFactory implements DataSource.Factory, Taggable {
        private final int fileIndex;
        @NonNull
        private final ActionCallback dataSourceListener;
        @NonNull
        private final InfoHash torrent;
        private final TransferListener transferListener;
        @NonNull
        private final Runnable updateCallback;

        /**
         * Counters for the current buffering period: bufferStartTime 0 means none is running, and
         * addBufferedBytes ignores reads made outside one.
         */
        private int bufferCount;
        private long bufferStartTime;
        private long bufferedBytes;
        private int bufferPercent;

        public TorrentDataSourceFactory(
                @NonNull ActionCallback dataSourceListener,
                @NonNull InfoHash torrent,
                int fileIndex,
                @Nullable TransferListener transferListener,
                @NonNull Runnable updateCallback) {
            this.fileIndex = fileIndex;
            this.transferListener = transferListener;
            this.dataSourceListener = dataSourceListener;
            this.torrent = torrent;
            this.updateCallback = updateCallback;
        }

        private void addBufferedBytes(long length) {
            synchronized (this) {
                if (bufferStartTime != 0) {
                    bufferCount++;
                    bufferedBytes += length;
                }
            }
        }

        /**
         * Receives -1 when a piece arrives and +1 when one is missing; the value is floored at 0
         * (0 plus -1 stays 0), and updateCallback runs under the factory lock on every call.
         */
        private void updateBufferPercent(int delta) {
            synchronized (this) {
                bufferPercent += delta;
                if (bufferPercent < 0) {
                    bufferPercent = 0;
                }
                updateCallback.run();
            }
        }

        @Override
        public DataSource createDataSource() {
            return new TorrentDataSource(this, dataSourceListener, torrent, fileIndex, transferListener);
        }

        public void logMessage(String message) {
            Logger2.logDebug(this, message);
        }

        public int getBufferPercent() {
            synchronized (this) {
                return bufferPercent;
            }
        }

        /**
         * A second start keeps the first start time. Stopping logs bytes per second and average
         * bytes per read call, then clears the start time; e.g. 2000000 bytes over 4000 ms in 50
         * calls gives 500000 bytes/sec and 40000 bytes per call.
         */
        public void setBuffering(boolean buffering) {
            synchronized (this) {
                if (buffering) {
                    if (bufferStartTime == 0) {
                        bufferStartTime = System.currentTimeMillis();
                        bufferCount = 0;
                        bufferedBytes = 0;
                        logMessage("player buffering started");
                    }
                } else if (bufferStartTime != 0) {
                    long duration = System.currentTimeMillis() - bufferStartTime;
                    long speed;
                    // A zero duration or a zero call count yields 0 instead of dividing by zero.
                    if (duration == 0) {
                        speed = 0;
                    } else {
                        speed = bufferedBytes * 1000 / duration;
                    }
                    long pieceLength;
                    if (bufferCount == 0) {
                        pieceLength = 0;
                    } else {
                        pieceLength = bufferedBytes / bufferCount;
                    }
                    logMessage("player took " + duration + "ms to buffer " + bufferedBytes +
                            " bytes, " + speed + " bytes/sec, " + pieceLength + " bytes per call");
                    bufferStartTime = 0;
                }
            }
        }

        @Override
        public String tag() {
            return Logger2.tagOf(this);
        }
    }
}
