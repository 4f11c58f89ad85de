/*
 * Runs MainActivity end to end under Robolectric, once for each way it can be launched. host.Phone
 * plays the phone, and either a TcaServer or a one-shot socket plays the server. Each test sets
 * the USIM's applets, starts its server before building the launch Intent (the Intent carries the
 * server's URL), and lets Phone.run pump the main looper and press dialog buttons until the
 * activity finishes. It then checks the result code, the card, the server log, the dialogs and any
 * Intent started at the end. Servers are kept in fields so stopServer can close whatever a test
 * opened.
 */
package com.skt.skaf.l001f00006;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.Phone;
import server.TcaServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each job from its start: the app launched as its callers do, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Application ID of the applet the jobs install or delete. The job strings append suffixes to
     * it, and the server log shows it with "01" added.
     */
    private static final String AID = "D4100000030001";
    /**
     * Return URL the server hands back; the web and WAP launches are expected to open it at the
     * end.
     */
    private static final String DONE = "http://127.0.0.1/done";

    /**
     * A fresh Phone for each test, since JUnit creates a new instance of the class per test
     * method.
     */
    private final Phone phone = new Phone();
    private TcaServer server;
    private ServerSocket oneReply;

    /**
     * Port 0 lets the system pick a free port, which listen returns; false means plain HTTP.
     */
    private String serve(String returnUrl) throws Exception {
        server = new TcaServer(returnUrl);
        return "http://127.0.0.1:" + server.listen(0, false) + "/INIT";
    }

    /** A server that reads one request and answers it with these bytes (HTTPS on 443); gives its INIT URL. */
    private String answerOnce(boolean ssl, String status, byte[] body) throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        // HTTPS takes the fixed port 443 because the URL built below names no port for it; plain
        // HTTP takes any free port.
        ServerSocket listener = ssl ? TcaServer.sslContext().getServerSocketFactory().createServerSocket(443, 50, local)
                : new ServerSocket(0, 50, local);
        // Kept in a field so stopServer can close it, which ends the accept thread if no request
        // ever arrives.
        oneReply = listener;
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        // Content-Length tells the client where the body ends without waiting for the connection
        // to close.
        reply.writeBytes(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
        reply.writeBytes(body);
        new Thread(() -> {
            try (Socket s = listener.accept()) {
                InputStream in = s.getInputStream();
                StringBuilder head = new StringBuilder();
                // Reads the request head byte by byte, ignoring carriage returns, until a blank
                // line or the end of the stream.
                for (int c; !head.toString().replace("\r", "").endsWith("\n\n") && (c = in.read()) >= 0; ) {
                    head.append((char) c);
                }
                // Drains any declared request body before replying, so the client has finished
                // sending; with no Content-Length nothing more is read.
                Matcher length = Pattern.compile("(?i)content-length: *(\\d+)").matcher(head);
                in.readNBytes(length.find() ? Integer.parseInt(length.group(1)) : 0);
                s.getOutputStream().write(reply.toByteArray());
            } catch (IOException e) {
                // closed by stopServer()
            }
        }).start();
        return (ssl ? "https://127.0.0.1" : "http://127.0.0.1:" + listener.getLocalPort()) + "/INIT";
    }

    /**
     * Stops both kinds of server. Closing the one-shot listener makes a blocked accept throw, and
     * the thread swallows that exception.
     */
    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.stop();
        }
        if (oneReply != null) {
            oneReply.close();
        }
    }

    /**
     * Takes the next Intent the application started and removes it from Robolectric's queue.
     */
    private Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * App launch with a four-part job string. The log shows the "-0105-" part as "01" after the ID
     * plus issuer 05. The second dialog is the completion notice, and the progress view ends at
     * step 100.
     */
    @Test
    public void installFromAppOverHttpPutsTheAppletOnTheUsim() throws Exception {
        Phone.USIM.setApplets();
        phone.launch(Phone.fromApp(AID + "-0105-INSTALL-1", serve(null)));

        assertEquals(Activity.RESULT_OK, phone.run(60000));
        assertTrue(Phone.USIM.hasApplet(AID));
        // get(1) is the server's second log line; passing the whole log as the message shows it if
        // the check fails.
        assertTrue(server.log.toString(), server.log.get(1).contains("job=D410000003000101-INSTALL-1 issuer=05"));
        assertEquals("알 림: 애플릿 설치가 완료되었습니다.", phone.dialogs.get(1));
        DisplaySysView progress = (DisplaySysView) phone.controller.get().findViewById(R.id.displaysys_view);
        assertEquals("완료", progress.getText());
        assertEquals(100, progress.getmStep());
    }

    /**
     * A TCA_APP_ACTION launch carries "job|url" as bytes. Its three-part job string gives issuer
     * 00 in the log, unlike the app launch above.
     */
    @Test
    public void deleteByAppActionRemovesTheAppletAndGivesTheCardCheck() throws Exception {
        Phone.USIM.setApplets(AID);
        phone.launch(Phone.fromAppAction(AID + "01-DELETE-1", serve(null)));

        assertEquals(Activity.RESULT_OK, phone.run(60000));
        assertFalse(Phone.USIM.hasApplet(AID));
        assertTrue(server.log.get(1).contains("job=D410000003000101-DELETE-1 issuer=00"));
    }

    @Test
    public void webLaunchOverHttpsOpensTheReturnUrl() throws Exception {
        Phone.USIM.setApplets();
        server = new TcaServer(DONE);
        server.listen(443, true);
        phone.launch(Phone.fromWeb(AID + "01-INSTALL-1", "https://127.0.0.1/INIT"));

        phone.run(60000);
        assertTrue(Phone.USIM.hasApplet(AID));
        assertTrue(server.log.get(1).contains("job=D410000003000101-INSTALL-1 issuer=00"));
        Intent browser = started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(DONE), browser.getData());
    }

    /**
     * The WAP launch reads the job and URL from the pouch file, which must be gone afterwards. The
     * return URL goes back to the WAP browser as a byte extra.
     */
    @Test
    public void wapLaunchReadsThePouchAndGoesBackToTheWapBrowser() throws Exception {
        Phone.USIM.setApplets(AID);
        phone.launch(Phone.fromWap(AID + "01-DELETE-1", serve(DONE)));

        phone.run(60000);
        assertFalse(Phone.POUCH.exists());
        assertFalse(Phone.USIM.hasApplet(AID));
        Intent wap = started();
        assertEquals("WAM_GO_ACTION", wap.getAction());
        assertEquals(Phone.WAP_PACKAGE, wap.getComponent().getPackageName());
        assertArrayEquals(DONE.getBytes(), wap.getByteArrayExtra("com.skt.skaf.COL.URI"));
    }

    @Test
    public void answeringNoCancelsTheJob() throws Exception {
        Phone.USIM.setApplets();
        // Pressing No on the yes/no question sends the server sequence 2 with a result for command
        // 0x83 (the yes/no display) carrying 0, and nothing is installed.
        phone.answerYes = false;
        phone.launch(Phone.fromApp(AID + "-0105-INSTALL-1", serve(null)));

        phone.run(60000);
        assertFalse(Phone.USIM.hasApplet(AID));
        assertTrue(server.log.toString(), server.log.contains("recv RESPONSE seq=2 results=[cmd 83 data 0]"));
        assertEquals("알 림: 작업이 취소되었습니다.", phone.dialogs.get(1));
    }

    @Test
    public void theSpinnerShowsWhileTheFirstMessageIsUnderWayAndAnErrorCancels() throws Exception {
        ServerSocket silent = new ServerSocket(0);       // takes the request, never answers
        MainActivity activity = phone.launch(Phone.fromApp(AID + "-0105-INSTALL-1",
                "http://127.0.0.1:" + silent.getLocalPort() + "/INIT"));

        // While the first request waits, both views are in place, the network spinner shows, and
        // Back does not finish the activity.
        assertTrue(activity.findViewById(R.id.default_view) instanceof DefaultView);
        assertTrue(activity.findViewById(R.id.displaysys_view) instanceof DisplaySysView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.netprogress_view).getVisibility());
        assertEquals(480, TCAView.mBmBg.getWidth());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // Closing the socket makes the pending request fail. That shows the communication error as
        // the first dialog and cancels.
        silent.close();
        assertEquals(Activity.RESULT_CANCELED, phone.run(60000));
        assertEquals("에러: 서버와의 통신중 오류가 발생하였습니다.", phone.dialogs.get(0));
    }

    @Test
    public void anErrorStatusOverHttpOrHttpsGivesTheErrorDialogAndCancels() throws Exception {
        byte[] page = "Internal Server Error".getBytes();
        phone.launch(Phone.fromApp(AID + "-0105-INSTALL-1", answerOnce(false, "500 Internal Server Error", page)));
        assertEquals(Activity.RESULT_CANCELED, phone.run(60000));
        assertEquals("에러: 서버와의 통신중 오류가 발생하였습니다.", phone.dialogs.get(0));
        // Closed here because the next answerOnce overwrites oneReply, and stopServer would then
        // close only the second listener.
        oneReply.close();

        // A second Phone, since the first one's activity has finished. Over HTTPS the same 500
        // status gives a different error text, ending in -1.
        Phone overHttps = new Phone();
        overHttps.launch(Phone.fromApp(AID + "-0105-INSTALL-1", answerOnce(true, "500 Internal Server Error", page)));
        assertEquals(Activity.RESULT_CANCELED, overHttps.run(60000));
        assertEquals("에러: 네트워크 에러 발생!-1", overHttps.dialogs.get(0));
    }

    @Test
    public void anAppJobTheServerEndsBeforeAnyCardCommandGivesResultZero() throws Exception {
        // Encoded as EUC-KR so the text reads back as the dialog checked below.
        byte[] text = "지원하지 않는 작업입니다.".getBytes("EUC-KR");
        ByteArrayOutputStream end = new ByteArrayOutputStream();    // display, termination flag, no return URL
        // 21 is the bytes before the text: a 14-byte header, a 3-byte module head, then the
        // display command's tag, two length bytes and one more byte. The module length 4 + text
        // and the command length 1 + text count the same way.
        end.writeBytes(new byte[] {0x31, 0, 0, 3, 0, (byte) (21 + text.length), 0, 1, 0, 1, 0, 0, 0, 0,
                1, 0, (byte) (4 + text.length), (byte) 0x80, 0, (byte) (1 + text.length), 0});
        end.writeBytes(text);
        phone.launch(Phone.fromApp(AID + "-0105-INSTALL-1", answerOnce(false, "200 OK", end.toByteArray())));

        // 0 is the same value as Activity.RESULT_CANCELED.
        assertEquals(0, phone.run(60000));
        assertEquals("알 림: 지원하지 않는 작업입니다.", phone.dialogs.get(0));
    }

    @Test
    public void leavingTheScreenStopsTheWorkAndComingBackGoesOn() throws Exception {
        Phone.USIM.setApplets();
        MainActivity activity = phone.launch(Phone.fromApp(AID + "-0105-INSTALL-1", serve(null)));
        while (server.log.size() < 3) {
            Thread.sleep(20);           // the server has answered INIT
        }

        // Pausing must hold the job. After about four seconds of looper turns (200 × 20 ms) the
        // log still has three lines, so no further message went out, and the result code read
        // meanwhile is RESULT_CANCELED.
        phone.controller.pause();
        for (int i = 0; i < 200; i++) {          // longer than the first message's OCM chain takes
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(3, server.log.size());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        // On resume the job carries on and finishes with RESULT_OK and the applet on the card.
        phone.controller.resume();
        assertEquals(Activity.RESULT_OK, phone.run(60000));
        assertTrue(Phone.USIM.hasApplet(AID));
    }
}
