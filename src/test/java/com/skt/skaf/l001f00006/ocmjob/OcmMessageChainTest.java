/*
 * Checks how OcmMessageChain splits a byte chain of OCM records, and where it stops. It stops at a
 * record whose numMesg is 0, or at a record whose declared length runs past the data, dropping
 * that record and the rest. record() builds one record with appID always 4; chain() joins records.
 */
package com.skt.skaf.l001f00006.ocmjob;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class OcmMessageChainTest {
    /** One record: appID, length (header and APDU), numMesg, header, APDU. */
    static byte[] record(int numMesg, int header, int... apdu) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The length counts the header and the APDU but not numMesg, hence apdu.length + 1.
        out.writeBytes(new byte[] {4, 0, (byte) (apdu.length + 1), (byte) numMesg, (byte) header});
        for (int b : apdu) {
            out.write(b);
        }
        return out.toByteArray();
    }

    static byte[] chain(byte[]... records) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] r : records) {
            out.writeBytes(r);
        }
        return out.toByteArray();
    }

    @Test
    public void recordsSplitAsWrittenWithTheContinueBitAndMessageId() {
        OcmMessageChain c = new OcmMessageChain(chain(record(2, 0x80, 0x00),
                record(1, 0xC5, 0x00, 0xA4, 0x04, 0x00, 0x01, 0xD4), record(0, 0x01)));

        assertEquals(3, c.getSize());
        assertEquals(4, c.getAppID(1));
        assertEquals(1, c.getNumMesg(1));
        assertArrayEquals(new byte[] {0x00, (byte) 0xA4, 0x04, 0x00, 0x01, (byte) 0xD4}, c.getCommand(1));
        // 0xC5 has its top bit set and 5 in its low bits, giving continue bit 1 and message ID 5;
        // 0x01 gives 0 and 1.
        assertEquals(1, c.getHeaderBit8(1));
        assertEquals(5, c.getHeaderMId(1));
        assertEquals(0, c.getHeaderBit8(2));
        assertEquals(1, c.getHeaderMId(2));
        assertArrayEquals(new byte[] {0x01}, c.getCommand(2));   // no APDU: the header stands for it
    }

    @Test
    public void numMesgZeroEndsTheChain() {
        // The second record is never read, though it is well formed.
        assertEquals(1, new OcmMessageChain(chain(record(0, 0x80, 0x00), record(0, 0x01, 0x01))).getSize());
    }

    @Test
    public void aShortOrOverlongRecordDropsTheRest() {
        // Declares 9 bytes after numMesg, but only 8 remain (3 of its own plus the 5 of the next
        // record), so it and everything after it are dropped.
        byte[] overlong = {4, 0, 9, 0, 0x04, 0x00, (byte) 0xA4};
        assertEquals(1, new OcmMessageChain(chain(record(2, 0x80, 0x00), overlong, record(0, 0x01))).getSize());
        assertEquals(1, new OcmMessageChain(chain(record(2, 0x80, 0x00), new byte[] {4, 0, 2, 1})).getSize());
    }
}
