package com.brinodex.btlib.model;

/**
 * Where one byte of a file lies in the torrent: the piece (index), the offset in that piece, and
 * how many of the file's bytes follow it in the piece (length).
 */
public final class FilePart {
    public final long position;
    public final int offset;
    public final int length;
    public final int index;

    public FilePart(long position, int offset, int length, int index) {
        this.position = position;
        this.offset = offset;
        this.length = length;
        this.index = index;
    }
}
