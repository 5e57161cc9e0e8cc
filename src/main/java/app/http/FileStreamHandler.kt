/*
 * Answers an HTTP request whose path starts with "play" by streaming one file of a torrent, named
 * by the last path segment, back over the socket. serve reads the request and turns the returned
 * code into a reply. handleRequest parses the hash and file index, looks up the file description,
 * then calls prepareHeaders and then streamFile. prepareHeaders fills the range, length and
 * timeout fields that streamFile and writeChunk then read and update, so those fields hold the
 * state of one request. ThrottledReader keeps waiting for missing data until the stall timeout
 * passes.
 */
package app.http

import app.base.PartReader
import com.brinodex.btlib.model.FileDesc
import core.NativeBridge
import app.ads.request.FileType
import app.ads.request.InfoHash
import app.ads.request.Logger2
import java.net.Socket
import java.util.concurrent.TimeUnit

/**
 * Serves the contents of a torrent file in reply to HTTP "play" requests.
 */
internal class FileStreamHandler : StreamHandler() {
    /**
     * Reused for every chunk: each readPart fills at most 8 KiB, and writeChunk sends from the
     * start of it.
     */
    private val buffer = ByteArray(8 * 1024)

    /**
     * Set by prepareHeaders and true only when headers were written, which lets handleRequest tell
     * a failure during streaming (-2) from one before any reply (500).
     */
    private var canServeRange = false
    private var isPartial = false
    private var hasContentLength = false

    /**
     * Byte counters reset by prepareHeaders; they drive the periodic open check and the progress
     * log in writeChunk.
     */
    private var bytesSinceLog = 0
    private var bytesSinceFlush = 0
    /**
     * fileSize, contentLength, rangeEnd and currentOffset describe the requested range; bytesSent
     * caps the loop in streamFile at contentLength.
     */
    private var fileSize = 0L
    private var contentLength = 0L
    private var rangeEnd = 0L
    private var currentOffset = 0L
    private var timeoutMillis = 0L
    private var bytesSent = 0L

    override fun serve(server: HttpServer, clientSocket: Socket, connectionId: Int) {
        val tag = FileStreamHandler::class.java.simpleName + " #" + connectionId
        ReplyWriter.buildReply(tag, clientSocket) { writer ->
            val errorCode = RequestReader.handle(tag, clientSocket) { request ->
                val requires = request.pathSegments()

                // Only paths with at least two segments whose first is "play" are served; anything
                // else gets 403 without touching the file.
                if (requires == null || requires.size <= 1 || requires[0] != "play") {
                    403
                } else {
                    val result = handleRequest(writer, request, server, clientSocket)
                    Logger2.printInfo(tag, "finished playing")
                    writer.isOpen
                    result
                }
            }

            // -1 and -2 write no status line, since for -2 the headers and possibly part of the
            // body are already out; any other code that is not 200 gets a bare status reply.
            when (errorCode) {
                200 -> {
                    // OK.
                }
                -1 -> {
                    Logger2.printDebug(tag, "client terminated")
                }
                -2 -> {
                    Logger2.printWarn(tag, "error during started play request")
                }
                else -> {
                    writer.writeStatus(errorCode)
                }
            }
        }
    }

    /**
     * Streams the requested file and returns an HTTP status code,
     * or -2 when streaming failed after the headers were written.
     */
    private fun handleRequest(
            writer: ReplyWriter,
            request: ParsedRequest,
            server: HttpServer,
            socket: Socket
    ): Int {
        // The last segment has the form hash, dash, index, optional extension: for "HASH-3.mp4",
        // hashLength is the dash position and the file index is 3.
        val filePath = request.pathSegments()?.lastOrNull()
        if (!filePath.isNullOrEmpty()) {
            val hashLength = filePath.indexOf('-')
            // A missing dash (-1) or a dash at position 0 means there is no hash, so the request
            // falls through to 403.
            val infoHash = if (hashLength > 0) {
                InfoHash.fromHexString(filePath.substring(0, hashLength))
            } else {
                null
            }
            if (infoHash != null) {
                val fileIndex = getFileIndex(filePath, hashLength)
                if (fileIndex != null) {
                    val desc = NativeBridge.getFileDesc(infoHash, fileIndex, false)
                    if (desc != null) {
                        // register and unregister bracket both steps, and unregister runs on
                        // success and on failure; streamFile runs only when prepareHeaders
                        // returned true.
                        register(server, infoHash, fileIndex)
                        val success = prepareHeaders(writer, request, desc) && streamFile(writer, socket, infoHash, desc)
                        unregister(server)
                        return if (success) {
                            200
                        } else if (canServeRange) {
                            -2
                        } else {
                            500
                        }
                    }
                }
            }
        }

        return 403
    }

    private fun getFileIndex(filePath: String, hashLength: Int): Int? {
        try {
            // Takes the text after the dash up to the first dot; anything that is not a number
            // throws, yields null, and the request gets 403.
            return filePath.substring(hashLength + 1).substringBefore('.').toInt()
        } catch (e: Exception) {
            // Malformed request.
            return null
        }
    }

    /**
     * Loops while file is streaming, waiting for new pieces on demand.
     * Returns true when there are no errors. Otherwise, consider the stream broken.
     */
    private fun streamFile(writer: ReplyWriter, socket: Socket, infoHash: InfoHash, desc: FileDesc): Boolean {
        // Streams from currentOffset to rangeEnd for a range request, or to fileSize otherwise,
        // and stops early once contentLength bytes are sent, either socket side is shut, or the
        // handler is stopped.
        val reader = ThrottledReader(infoHash, tag())
        var fileOffset = currentOffset
        val endOffset = if (isPartial) rangeEnd else fileSize
        var success = !isStopped

        while (success && fileOffset < endOffset && bytesSent < contentLength && !socket.isOutputShutdown && !socket.isInputShutdown) {
            var numRead = reader.readPart(desc, fileOffset, buffer, 0, buffer.size)
            // A result of -4 keeps the loop going without writing, while any other negative value
            // ends it as a failure; a result of zero just loops again.
            if (numRead < 0) {
                success = numRead == -4
            } else if (numRead > 0) {
                val availSize = endOffset - fileOffset
                // Clamps the last read to the end of the range: 8192 bytes read with only 100 left
                // means only 100 are written.
                if (numRead > availSize) {
                    numRead = availSize.toInt()
                }
                fileOffset += numRead

                success = writeChunk(writer, numRead)
            }

            // Might have become stopped.
            if (success) {
                success = !isStopped
            }
        }

        return success
    }

    /**
     * Returns true for good.
     */
    private fun writeChunk(writer: ReplyWriter, numRead: Int): Boolean {
        writer.write(buffer, 0, numRead)
        bytesSent += numRead

        bytesSinceFlush += numRead
        bytesSinceLog += numRead
        // Every 128 KiB sent (two times 64K), it checks writer.isOpen, and a closed writer ends
        // the stream as a failure.
        var success = if (bytesSinceFlush >= /*64K*/0x10000 * 2) {
            bytesSinceFlush = 0
            writer.isOpen
        } else true

        if (success) {
            // Logs progress once per MiB, reporting the whole megabytes sent so far.
            if (bytesSinceLog >= /*1M*/0x100000) {
                bytesSinceLog = 0
                logMessage("replied with ${bytesSent / 0x100000}MB so far")
            }
        }

        return success
    }

    /**
     * Hooks the part reader so each retry waits in short sleeps until the handler has been stalled
     * longer than timeoutMillis.
     */
    private inner class ThrottledReader(infoHash: InfoHash, private val readerTag: String) : PartReader(infoHash, readerTag) {
        override fun onBeforeRead(partIndex: Int, partCount: Int) {
            this@FileStreamHandler.resume(false)

            super.onBeforeRead(partIndex, partCount)
        }

        override fun shouldRetry(delayMillis: Int): Boolean {
            // Keep waiting for data until the stream has stalled for longer than the timeout.
            if (this@FileStreamHandler.checkStalled(readerTag) < timeoutMillis) {
                sleepUnlessStopped(/*50ms*/50)
                return super.shouldRetry(delayMillis)
            }

            // Once the stall passes timeoutMillis, resume(true) is called and returning false
            // stops further retries.
            logTrace("stalled too long; aborting request")
            this@FileStreamHandler.resume(true)
            return false
        }
    }

    /**
     * Writes the response headers for the requested range.
     * Returns false when the range can't be served.
     */
    private fun prepareHeaders(writer: ReplyWriter, request: ParsedRequest, desc: FileDesc): Boolean {
        // A timeout of zero from the request means the 30 s default; any other value is clamped to
        // 1 s to 2 min, so 300 s becomes 120000 ms.
        timeoutMillis = TimeUnit.SECONDS.toMillis(request.timeoutSeconds())
                .takeIf { it != 0L }?.coerceIn(minTimeoutMillis..maxTimeoutMillis) ?: defaultTimeoutMillis

        // Example: with fileSize 1000 and a range starting at 200 with no length, contentLength is
        // 800, rangeEnd is 1000, currentOffset is 200, and the header reads 200-999/1000. Without
        // a range, startOffset is 0 and the whole file is sent.
        isPartial = request.rangeStart() != null
        var length = request.rangeLength()
        // A negative start is raised to 0.
        val startOffset = request.rangeStart()?.coerceAtLeast(0) ?: 0L
        hasContentLength = true
        fileSize = desc.mFileSizeInBytes.also {
            contentLength = it
        }

        if (isPartial) {
            if (length != null && length > 0) {
                contentLength = length
            } else {
                contentLength -= startOffset
                length = contentLength
            }
        } else {
            length = fileSize - startOffset
        }

        rangeEnd = startOffset + length
        currentOffset = if (isPartial && startOffset > 0) startOffset else 0

        // A range starting or ending past the file gets 416 and no body.
        if (isPartial && (startOffset >= fileSize || rangeEnd > fileSize)) {
            hasContentLength = false
            contentLength = 0
        }
        // Empty files write no headers, so handleRequest returns 500.
        canServeRange = fileSize > 0 && (rangeEnd <= fileSize || !hasContentLength)
        if (canServeRange) {
            // A file extension with no known type is sent as generic binary data.
            val mime = FileType.lookupMime(desc.mFileExtension) ?: "application/octet-stream"
            if (isPartial) {
                if (hasContentLength) {
                    // Content-Range names the last byte sent, so its end is inclusive.
                    writer.writeRangeHeader(startOffset, rangeEnd - 1, fileSize)
                } else {
                    writer.writeUnsatisfiableRangeHeaders(fileSize)
                }
            } else {
                writer.writeOkStatus()
            }

            writer.writeLine("Accept-Ranges: bytes")

            writer.writeLine("Content-Type: $mime")

            if (hasContentLength) {
                writer.writeLine("Content-Length: $contentLength")
            }

            // Finalize.
            writer.writeNewLine()
            // Counters restart only when headers go out, so streamFile counts bytesSent against
            // this request's contentLength.
            bytesSinceLog = 0
            bytesSinceFlush = 0
            bytesSent = 0
        }
        return canServeRange
    }

    /**
     * Sleeps in slices of at most 100 ms and checks isStopped before each one, so a stop or an
     * interrupt cuts the wait short; the 50 ms retry wait is a single slice.
     */
    private fun sleepUnlessStopped(delayMillis: Long) {
        var remaining = delayMillis
        val chunkMillis = minOf(100, remaining)
        while (remaining > 0) {
            if (isStopped) {
                break
            }

            try {
                Thread.sleep(chunkMillis)
            } catch (e: InterruptedException) {
                break
            }

            remaining -= chunkMillis
        }
    }

    /**
     * Bounds for timeoutMillis: a requested timeout is clamped between 1 s and 2 min, and 30 s is
     * used when the request gives zero.
     */
    private companion object {
        private val minTimeoutMillis = TimeUnit.SECONDS.toMillis(1)
        private val defaultTimeoutMillis = TimeUnit.SECONDS.toMillis(15 * 2)
        private val maxTimeoutMillis = TimeUnit.MINUTES.toMillis(2)
    }
}
