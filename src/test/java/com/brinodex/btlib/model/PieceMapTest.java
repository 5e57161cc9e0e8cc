package com.brinodex.btlib.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PieceMapTest {
    @Test
    public void readsPiecesFromTheMostSignificantBitAndIgnoresBitsPastTheCount() {
        // pieces 0 and 10 held; the trailing bits of byte 1 beyond piece 11 are set but not counted
        PieceMap map = new PieceMap(12, new byte[] {(byte) 0x80, (byte) 0x2f});
        assertTrue(map.hasPiece(0));
        assertFalse(map.hasPiece(1));
        assertTrue(map.hasPiece(10));
        assertFalse(map.hasPiece(12));
        assertFalse(map.isEmpty());
        assertTrue(new PieceMap(4, new byte[] {0x0f}).isEmpty());
    }
}
