/*
 * Describes one file inside a torrent: where its bytes sit in the torrent's byte stream, which
 * pieces they span, its name, folder and extension-based type, and its inclusion and padding
 * flags. The constructor derives name, folder and last-piece size from the raw values. getPart
 * maps a byte position inside the file to the piece that holds it, the offset within that piece
 * and how many of the file's bytes run on from there.
 */
package com.brinodex.btlib.model;

import androidx.annotation.NonNull;

import app.ads.request.FileType;

import java.io.File;

public final class FileDesc {
    public final String mFileExtension;
    public final FileType mFileType;
    public final int mIndex;
    public final boolean mIncluded;
    public final boolean mIsPadFile;
    public final int mLastPiece;
    // number of this file's bytes that fall into its last piece
    private final int mLastPartSize;

    @NonNull
    public final String mName;

    @NonNull
    public final String mPath;

    @NonNull
    public final String mPathName;

    public final int mFirstPiece;
    public final long mFileSizeInBytes;
    private final long mOffsetInTorrent;
    private final int mPieceSizeInBytes;

    public FileDesc(int index, @NonNull String pathName, @NonNull String fileExtension, long offsetInTorrent, long fileSizeInBytes, boolean included, boolean isPadFile, int firstPiece, int lastPiece, int pieceSizeInBytes) {
        // The path is split at the last separator, so with '/' as separator a/b/c.mkv gives the
        // name c.mkv and the path a/b; a path with no separator gets an empty folder.
        int lastIndexOf = pathName.lastIndexOf(File.separatorChar);
        boolean hasFolder = lastIndexOf >= 0;
        this.mIndex = index;
        this.mName = hasFolder ? pathName.substring(lastIndexOf + 1) : pathName;
        this.mPath = hasFolder ? pathName.substring(0, lastIndexOf) : "";
        this.mPathName = pathName;
        this.mFileExtension = fileExtension;
        this.mFileSizeInBytes = fileSizeInBytes;
        this.mFileType = FileType.fromUrl(fileExtension);
        this.mIncluded = included;
        this.mIsPadFile = isPadFile;
        this.mFirstPiece = firstPiece;
        this.mLastPiece = lastPiece;
        this.mOffsetInTorrent = offsetInTorrent;
        this.mPieceSizeInBytes = pieceSizeInBytes;
        // When the file spans several pieces, the tail is its end offset minus the start of the
        // last piece. For example, offset 10000, size 30000, piece size 16384 and last piece 2
        // give 40000 - 32768 = 7232. A file inside one piece keeps its whole size.
        this.mLastPartSize = lastPiece > firstPiece ? (int) ((offsetInTorrent + fileSizeInBytes) - ((long) lastPiece * pieceSizeInBytes)) : (int) fileSizeInBytes;
    }

    public int getPieceSize() {
        return this.mPieceSizeInBytes;
    }

    // Locates the piece that holds the given byte of this file; null when out of range.
    public FilePart getPart(long position) {
        int lastPiece;
        int pieceSize = this.mPieceSizeInBytes;
        if (pieceSize <= 0 || position < 0 || position >= this.mFileSizeInBytes) {
            return null;
        }
        long torrentPosition = position + this.mOffsetInTorrent;
        // With the same file, position 7000 gives torrent position 17000, piece 1 and offset 616,
        // and since piece 1 precedes the last piece the length is 16384 - 616 = 15768. Position
        // 25000 gives piece 2, offset 2232 and length 40000 - 35000 = 5000.
        int pieceIndex = (int) (torrentPosition / pieceSize);
        if (pieceIndex < this.mFirstPiece || pieceIndex > (lastPiece = this.mLastPiece)) {
            return null;
        }
        int pieceOffset = (int) (torrentPosition % pieceSize);
        // Before the last piece the part runs to that piece's end. In the last piece it runs to
        // the file's end.
        int partLength = pieceIndex < lastPiece ? pieceSize - pieceOffset : (int) ((this.mOffsetInTorrent + this.mFileSizeInBytes) - torrentPosition);
        if (partLength <= 0) {
            return null;
        }
        return new FilePart(position, pieceOffset, partLength, pieceIndex);
    }
}
