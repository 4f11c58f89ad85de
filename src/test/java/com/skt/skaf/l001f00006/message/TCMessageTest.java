/*
 * Checks TCMessage's byte layout in both directions: building the INIT and response messages, and
 * parsing a request into a MessageHeader and MessageBody entries. Each message starts with 12
 * fixed bytes, a URL whose length sits in the two bytes before it, and two more bytes. Bytes 4–5
 * hold the total length, 6–7 the sequence and 8–9 the termination flag. Module records follow,
 * each a tag, two length bytes and content; inside module 1, every command is again a tag, two
 * length bytes and data. The fourth byte is 2 for INIT, 3 in the requests built here and 4 in
 * responses.
 */
package com.skt.skaf.l001f00006.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TCMessageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Integers go in as single bytes (only the low 8 bits are written) and strings as their EUC-KR
     * bytes, so Korean text takes two bytes per character.
     */
    private static byte[] bytes(Object... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof String) {
                out.writeBytes(((String) part).getBytes("EUC-KR"));
            } else {
                out.write((Integer) part);
            }
        }
        return out.toByteArray();
    }

    @Test
    public void theInitMessageCarriesJobChallengeAndIssuerCode() throws Exception {
        // The serial ends in 12345, and the five fixed challenge bytes checked below are 1 to 5.
        shadowOf(context.getSystemService(TelephonyManager.class)).setSimSerialNumber("8982050000012345");
        TCMessage init = new TCMessage(context);
        init.initResponseMessage((byte) 2, 0, "http://h/INIT", "AB01-INSTALL-1", "05");
        init.build();
        byte[] b = init.getBytes();

        // Total 62 = 27 header bytes (12 fixed, the 13-byte URL, body length 35) + 35 body bytes.
        // The body is the job field (tag 1, 3 + 14), the challenge head (tag 2, length 10), and
        // after the 47 bytes compared here, ten challenge bytes and the issuer field (tag 4, 3 +
        // 2).
        assertArrayEquals(bytes(0x31, 0, 0, 2, 0, 62, 0, 0, 0, 0, 0, 13, "http://h/INIT", 0, 35,
                1, 0, 14, "AB01-INSTALL-1", 2, 0, 10), Arrays.copyOf(b, 47));
        // The first five challenge bytes are not fixed by this test, so only their range of 0 to 9
        // is checked.
        for (int i = 47; i < 52; i++) {
            assertTrue(b[i] >= 0 && b[i] <= 9);
        }
        assertArrayEquals(bytes(1, 2, 3, 4, 5, 4, 0, 2, "05"), Arrays.copyOfRange(b, 52, 62));
    }

    @Test
    public void aRequestParsesEachInternalCommandTheOcmModuleAndAFinalProgressOff() throws Exception {
        // Sequence 7, termination flag 1, URL length 8. Module 1 holds five commands in 14 + 5 + 8
        // + 7 + 8 = 42 bytes, counting the display text as four EUC-KR bytes. Then come a 3-byte
        // OCM module and a module holding only progress off, for 22 + 45 + 6 + 7 = 80 in total.
        byte[] request = bytes(0x31, 0, 0, 3, 0, 80, 0, 7, 0, 1, 0, 8, "http://r", 0, 0,
                1, 0, 42,
                0x81, 0, 11, 1, 0, 2, 0, 1, "a", 0, 2, "bc", "T",   // progress on
                0x82, 0, 2, 1, 50,                                  // progress step
                0x80, 0, 5, 0, "확인",                               // display
                0x83, 0, 4, 0, "Go?",                               // display yes/no
                0x20, 0, 5, 1, 1, 2, 3, 9,                          // update platform
                2, 0, 3, 0xAA, 0xBB, 0xCC,                          // OCM module
                1, 0, 4, 0x81, 0, 1, 0);                            // progress off, last byte
        TCMessage message = new TCMessage(context, request);
        MessageHeader header = message.getMessageHeader();
        MessageBody[] body = message.getMessageBodies();

        assertEquals(7, header.sequence);
        assertEquals(1, header.terminationFlag);
        assertEquals("http://r", header.retUrl);
        // Seven bodies: one per command in module 1, one for the whole OCM module and one for the
        // closing progress off.
        assertEquals(7, body.length);
        assertEquals(TCMessage.COMMAND_CONTROL_DISPLAY_SYS, body[0].cmdType);
        assertEquals("T", body[0].jobTitle);
        assertArrayEquals(new String[] {"a", "bc"}, body[0].strScheduledItem);
        assertEquals(1, body[1].currItemPosition);
        assertEquals(50, body[1].currItemStatus);
        assertEquals("확인", body[2].displayString);
        assertEquals(TCMessage.COMMAND_DISPLAY_YN, body[3].cmdType);
        assertEquals("Go?", body[3].displayString);
        assertArrayEquals(new byte[] {1, 2, 3}, body[4].appVer);
        assertArrayEquals(new byte[] {9}, body[4].appIdx);
        // The OCM module's content is kept whole as the command. The second module record gets
        // moduleNum 1 and the third gets 2.
        assertEquals(TCMessage.COMMAND_OCM, body[5].cmdType);
        assertArrayEquals(bytes(0xAA, 0xBB, 0xCC), body[5].command);
        assertEquals(1, body[5].moduleNum);
        assertEquals(TCMessage.COMMAND_CONTROL_DISPLAY_SYS, body[6].cmdType);
        // Progress on and progress off share tag 0x81. The one-byte form holding 0 is the one
        // parsed as the terminate flag.
        assertEquals(TCMessage.FLAG_DISPLAY_TERMINATE, body[6].flag);
        assertEquals(2, body[6].moduleNum);
    }

    @Test
    public void aCommandAfterProgressOffOrAnUnknownCommandParsesFromItsOwnOffset() throws Exception {
        // 33 = 14 header bytes + 3-byte module head + 16 bytes of commands (4 + 6 + 6).
        byte[] request = bytes(0x31, 0, 0, 3, 0, 33, 0, 1, 0, 0, 0, 0, 0, 0,
                1, 0, 16,
                0x81, 0, 1, 0,                                      // progress off
                0x84, 0, 3, 0, 4, 8,                                // display input: not handled here
                0x80, 0, 3, 0, "OK");                               // display
        MessageBody[] body = new TCMessage(context, request).getMessageBodies();

        // The unhandled 0x84 command still yields a body, and the display after it is read from
        // the offset its declared length gives.
        assertEquals(3, body.length);
        assertEquals(TCMessage.COMMAND_DISPLAY, body[2].cmdType);
        assertEquals("OK", body[2].displayString);
    }

    @Test
    public void aResponseLaysOutItsResultsByModuleAndStartsAnewAfterReset() throws Exception {
        TCMessage response = new TCMessage(context);
        // A value of -1 writes a command result with no data (tag, 0, 0), while any other value
        // adds one data byte. Results appended together share a module record tagged 1, the OCM
        // bytes are appended as given, and the result appended after them sits in a new record
        // tagged 1.
        response.initResponseMessage(9, null);
        response.appendMsgResult(0, (byte) 1, TCMessage.COMMAND_CONTROL_DISPLAY_SYS, (byte) -1, null);
        response.appendMsgResult(0, (byte) 1, TCMessage.COMMAND_DISPLAY_YN, (byte) 1, null);
        response.appendMsgResultOCM(bytes(2, 0, 6, 0, 0, 2, 0, 0x41, 0x30));
        response.appendMsgResult(2, (byte) 1, TCMessage.COMMAND_UPDATE_PLATFORM, (byte) -1, null);
        response.build();

        // 39 = 14 header bytes + (3 + 7) for the first record + 9 OCM bytes + (3 + 3) for the last
        // record.
        assertArrayEquals(bytes(0x31, 0, 0, 4, 0, 39, 0, 9, 0, 0, 0, 0, 0, 0,
                1, 0, 7, 0x81, 0, 0, 0x83, 0, 1, 1,
                2, 0, 6, 0, 0, 2, 0, 0x41, 0x30,
                1, 0, 3, 0x20, 0, 0), response.getBytes());

        // After reset only the new result is written: 14 + 3 + 3 = 20, with sequence 10.
        response.reset();
        response.initResponseMessage(10, null);
        response.appendMsgResult(2, (byte) 1, TCMessage.COMMAND_DISPLAY, (byte) -1, null);
        response.build();
        assertArrayEquals(bytes(0x31, 0, 0, 4, 0, 20, 0, 10, 0, 0, 0, 0, 0, 0, 1, 0, 3, 0x80, 0, 0),
                response.getBytes());
    }
}
