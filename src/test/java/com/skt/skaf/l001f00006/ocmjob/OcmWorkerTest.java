/*
 * Runs OcmWorker, a singleton bound to the phone's USIM service, over command chains and checks
 * the OCM result it builds. Each test prepares the phone so the bind resolves, loads a chain, and
 * pumps the main looper until the worker reports the job ended. Because the worker outlives each
 * test, setup resets it and clears the ended flag first.
 */
package com.skt.skaf.l001f00006.ocmjob;

import static com.skt.skaf.l001f00006.ocmjob.OcmMessageChainTest.chain;
import static com.skt.skaf.l001f00006.ocmjob.OcmMessageChainTest.record;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import host.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OcmWorkerTest {
    /**
     * An ISO 7816 SELECT by application ID for the one-byte ID D4 that setup puts on the card.
     */
    private static final int[] SELECT = {0x00, 0xA4, 0x04, 0x00, 0x01, 0xD4};
    private OcmWorker worker;

    @Before
    public void bindTheUsim() {
        new Phone().prepare();
        Phone.USIM.setApplets("D4");
        worker = OcmWorker.getInstance(RuntimeEnvironment.getApplication());
        worker.reset();
        worker.setJobEnded(false);
    }

    /**
     * Waits with no timeout, so a worker that never ends the job hangs the test.
     */
    private byte[] run(byte[] chain) throws InterruptedException {
        worker.setCommandChain(new OcmMessageChain(chain));
        while (!worker.isJobEnded()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return worker.getResult();
    }

    private static byte[] bytes(int... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int v : values) {
            out.write(v);
        }
        return out.toByteArray();
    }

    @Test
    public void openChannelApduAndCloseGiveTheirResultRecords() throws Exception {
        // The ATR is read first, on the test's own connection, because the first result record
        // carries it.
        byte[] atr = new byte[256];
        Phone.USIM.connect();
        int atrLength = Phone.USIM.getATR(atr);

        byte[] result = run(chain(record(2, 0x80, 0x00), record(1, 0x84, SELECT), record(0, 0x01, 0x01)));

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // The outer record has tag 2 and length 6 + ATR + 8 + 6, covering the three results. Each
        // result keeps its record's numMesg (2, 1, 0), then a header of 0x40 plus the message ID
        // (0, 4, 1), then 0x30. The data follows: the ATR, the SELECT's status 90 00, and nothing
        // for the close.
        expected.writeBytes(bytes(0x02, 0, 6 + atrLength + 8 + 6, 4, 0, atrLength + 2, 2, 0x40, 0x30));
        expected.writeBytes(Arrays.copyOf(atr, atrLength));
        expected.writeBytes(bytes(4, 0, 4, 1, 0x44, 0x30, 0x90, 0x00, 4, 0, 2, 0, 0x41, 0x30));
        assertArrayEquals(expected.toByteArray(), result);
    }

    @Test
    public void theCardCheckIsFalseOnceTheServiceIsGone() {
        // With the service gone, the check answers false even for the ID that is on the card. The
        // finally block rebinds because the singleton carries over to the other tests.
        worker.onServiceDisconnected(null);
        try {
            assertFalse(worker.isThereCard(new byte[] {(byte) 0xD4}));
        } finally {
            worker.onServiceConnected(null, Phone.USIM);       // bound again for the other tests
        }
    }

    @Test
    public void withoutAChannelAnApduGivesAnErrorRecordAndTheLastOneStops() throws Exception {
        // With no channel, both APDUs give 0x31 after the header where success gave 0x30. No
        // result follows the second record, whose header has its top bit clear, so the outer
        // length is 12 for two 6-byte records.
        Phone.USIM.disconnect();

        byte[] result = run(chain(record(2, 0x84, SELECT), record(1, 0x04, SELECT), record(0, 0x01, 0x01)));

        assertArrayEquals(bytes(0x02, 0, 12, 4, 0, 2, 2, 0x44, 0x31, 4, 0, 2, 1, 0x44, 0x31), result);
    }
}
