/*
 * Checks the byte helpers in Utils: integer conversion in both byte orders, filling a buffer from
 * a stream that returns short reads, hex parsing, and KSC5601 decoding that never splits a
 * two-byte character.
 */
package com.skt.skaf.l001f00006.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

public class UtilsTest {
    @Test
    public void intsAndBytesConvertBothWaysInEitherOrder() {
        // IntToBytes writes the low byte first and IntToBytesByBigEndian the high byte first; the
        // count gives how many bytes.
        assertArrayEquals(new byte[] {0x12, 0x34}, Utils.IntToBytesByBigEndian(2, 0x1234));
        assertArrayEquals(new byte[] {0x34, 0x12}, Utils.IntToBytes(2, 0x1234));

        byte[] b = new byte[4];
        // Writes 2 bytes at offset 1 and leaves both ends untouched. 0xFF80 reads back whole, so
        // bytes with the top bit set are taken as unsigned.
        Utils.IntToBytesByBigEndian(b, 1, 2, 0xFF80);
        assertArrayEquals(new byte[] {0, (byte) 0xFF, (byte) 0x80, 0}, b);
        assertEquals(0xFF80, Utils.BytesToIntByBigEndian(b, 1, 2));
        Utils.IntToBytes(b, 0, 2, 0x80FF);
        assertEquals(0x80FF, Utils.BytesToInt(b, 0, 2));
    }

    @Test
    public void inputStreamToByteArrayReadsOnWhenAReadGivesFewerBytes() throws Exception {
        // Returns at most one byte per read, so the helper must loop three times to fill the
        // requested 3.
        InputStream trickle = new ByteArrayInputStream(new byte[] {1, 2, 3}) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        assertArrayEquals(new byte[] {1, 2, 3}, Utils.inputStreamToByteArray(trickle, 3));
    }

    @Test
    public void parseHexStringReadsPairsAndCountsANonHexDigitAsZero() {
        // Seven digits give three bytes, with the unpaired 7 dropped; lower-case f reads as 15.
        assertArrayEquals(new byte[] {(byte) 0xD4, 0x10, 0x1F}, Utils.parseHexString("D4101f7"));
        // The space and the z each count as 0, so "1 " gives 0x10 and "zA" gives 0x0A.
        assertArrayEquals(new byte[] {0x10, 0x0A}, Utils.parseHexString("1 zA"));
    }

    @Test
    public void makeKSC5601StringDropsALastCharacterCutInHalf() {
        // Range 1..3 covers A, B and 0xB0, a lead byte whose second byte lies outside the range,
        // so it is dropped.
        byte[] cut = {0x58, 0x41, 0x42, (byte) 0xB0};
        assertEquals("AB", Utils.MakeKSC5601String(cut, 1, 3));
        // Here the two-byte character lies wholly inside the range, so decoding goes on to the
        // final B.
        byte[] whole = {0x41, (byte) 0xB0, (byte) 0xA1, 0x42};
        assertTrue(Utils.MakeKSC5601String(whole, 0, 4).endsWith("B"));
    }
}
