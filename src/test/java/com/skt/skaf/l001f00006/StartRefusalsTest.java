/*
 * Checks what MainActivity's start refuses. A line number that fails lookup, or no network, gives
 * an exit dialog and result 0; a malformed launch finishes at once with result 0.
 */
package com.skt.skaf.l001f00006;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What onCreate refuses before any job starts; no server is reached. */
@RunWith(RobolectricTestRunner.class)
public class StartRefusalsTest {
    /**
     * A well-formed URL on loopback, so only the condition under test makes the start fail.
     */
    private static final String URL = "http://127.0.0.1:9/INIT";
    private static final String JOB = "D4100000030001-0105-INSTALL-1";

    /**
     * Launches a well-formed app job, lets Phone press through the dialog and returns its text.
     * The activity must finish within ten seconds with result 0.
     */
    private static String exitDialog(Phone phone) throws Exception {
        phone.launch(Phone.fromApp(JOB, URL));
        assertEquals(0, phone.run(10000));
        return phone.dialogs.get(0);
    }

    @Test
    public void noLineNumberOrNoNetworkGivesItsExitDialog() throws Exception {
        Phone shortNumber = new Phone();
        // Ten digits, one fewer than Phone's default, counts as a failed number lookup.
        shortNumber.lineNumber = "0101234567";
        assertEquals("알림: 전화번호 조회에 실패하였습니다. 프로그램을 종료합니다.", exitDialog(shortNumber));

        Phone offline = new Phone();
        offline.network = false;
        assertEquals("알림: 네트워크를 사용할 수 없습니다. 네트워크 접속 환경을 확인하여 주세요.", exitDialog(offline));
    }

    @Test
    public void aMalformedLaunchFinishesWithResultZero() throws Exception {
        // Each launch must already be finishing right after setup, with result 0, without
        // Phone.run pumping the looper.
        Intent[] launches = {
            Phone.fromApp("D41000000300-INSTALL", URL),                              // two parts
            Phone.fromApp(JOB, null),                                                 // no URL
            new Intent(Intent.ACTION_VIEW, Uri.parse("tcx://JOB_DESCRIPTION=" + JOB)), // unknown scheme
            new Intent(Intent.ACTION_VIEW, Uri.parse("tca://JOB_DESCRIPTION=" + JOB)),  // one part
        };
        for (Intent launch : launches) {
            MainActivity activity = new Phone().launch(launch);
            assertTrue(launch.toString(), activity.isFinishing());
            assertEquals(0, shadowOf(activity).getResultCode());
        }
    }
}
