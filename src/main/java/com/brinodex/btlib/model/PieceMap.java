/*
 * Read-only record of which pieces of a torrent are present, held as a bitfield with piece 0 in
 * the most significant bit of byte 0. Set bits are counted once at construction, so isEmpty is a
 * field check while hasPiece reads a single bit. The given array is stored as passed.
 */
package com.brinodex.btlib.model;

import androidx.annotation.NonNull;

public class PieceMap {
    // BIT_MASKS[n] selects bit n of a byte, counted from the most significant bit
    private static final byte[] BIT_MASKS = new byte[8];
    private final int haveCount;

    @NonNull
    private final byte[] bitfield;

    public final int pieceCount;

    static {
        int mask = 1;
        // Masks are filled from the low end: index 7 gets 1, index 6 gets 2, and so on up to index
        // 0, which gets 0x80.
        for (int bit = 7; bit >= 0; bit--) {
            BIT_MASKS[bit] = (byte) mask;
            mask <<= 1;
        }
    }

    private PieceMap(int haveCount, int pieceCount, @NonNull byte[] bitfield) {
        this.haveCount = haveCount;
        this.bitfield = bitfield;
        this.pieceCount = pieceCount;
    }

    public PieceMap(int pieceCount, @NonNull byte[] bitfield) {
        this(countSetBits(bitfield, pieceCount), pieceCount, bitfield);
    }

    private static int countSetBitsInByte(byte value, int bitCount) {
        int bit = 0;
        if (value == 0) {
            return 0;
        }
        int count = 0;
        while (bit < bitCount) {
            // ~0x7f keeps bit 7 plus the sign-extended upper bits, so the result equals -128
            // exactly when bit 7 is set. The left shift then brings the next bit to the top.
            if ((value & ~0x7f) == -128) {
                count++;
            }
            value = (byte) (value << 1);
            bit++;
        }
        return count;
    }

    private static int countSetBits(@NonNull byte[] bits, int bitCount) {
        int count = 0;
        for (byte value : bits) {
            // Only the first bitCount bits are counted, so padding in the last byte is ignored: 10
            // pieces over bytes 0xFF, 0xFF give 8 + 2 = 10.
            int bitsInByte = bitCount >= 8 ? 8 : bitCount;
            count += countSetBitsInByte(value, bitsInByte);
            bitCount -= bitsInByte;
        }
        return count;
    }

    public boolean hasPiece(int piece) {
        if (piece < 0 || piece >= this.pieceCount) {
            return false;
        }
        // For example, piece 9 reads byte 1 with mask 0x40.
        int byteIndex = piece >> 3;
        byte[] bits = this.bitfield;
        if (byteIndex >= bits.length) {
            return false;
        }
        byte mask = BIT_MASKS[piece & 7];
        return (bits[byteIndex] & mask) == mask;
    }

    public boolean isEmpty() {
        return this.haveCount == 0;
    }
}
