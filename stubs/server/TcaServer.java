/*
 * Stand-in for the TCA server that commands the phone (not rebuilt): plain JDK, on 127.0.0.1.
 * HTTP on the port given at start and HTTPS on 443 (HttpsSocket always connects there), with a
 * self-signed key that keytool makes in target/tca-server.p12; the phone trusts it through
 * javax.net.ssl.trustStore. It drives one USIM job per session, computed from what the phone
 * sends, in the TCM bytes that TCMessage, OcmMessageChain and OcmWorker read and write:
 *   INIT -> progress on, progress step, OCM chain (open channel, SELECT the applet, close)
 *   SELECT's status -> the applet already as wanted ends the job; else a yes/no question
 *   no -> ends the job; yes -> progress step, update platform, OCM chain (INSTALL or DELETE)
 *   its status -> last progress step, success or failure, progress off, termination flag 1
 * The return URL given at start (or none) goes back with the termination flag.
 *
 *   java stubs/server/TcaServer.java HTTP_PORT [RETURN_URL]
 */
package server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Each accepted connection runs on its own thread, which reads HTTP requests and hands each body
 * to answer. answer picks the Session by request path, and an unknown path makes a new Session
 * with a fresh /tca/sessionN URL, so the phone's next post to that URL continues the same job.
 * Session keeps its state and sequence number, and Message packs its commands and OCM chain into
 * the REQUEST bytes sent back.
 */
public class TcaServer {
    public static final String KEYSTORE = "target/tca-server.p12";
    public static final String KEYSTORE_PASSWORD = "changeit";
    private static final Charset EUC_KR = Charset.forName("EUC-KR");

    private static final int REQUEST = 3, RESPONSE = 4;
    private static final int DISPLAY = 0x80, PROGRESS = 0x81, PROGRESS_STEP = 0x82, DISPLAY_YN = 0x83,
            UPDATE_PLATFORM = 0x20;
    private static final int OPEN_CHANNEL = 0, CLOSE_CHANNEL = 1, CASE3_APDU = 4, CONTINUE = 0x80;

    /** What the server received and sent, one line a message, as it logs them. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    private final String mReturnUrl;
    private final Map<String, Session> mSessions = new HashMap<String, Session>();
    private final List<ServerSocket> mListeners = new ArrayList<ServerSocket>();
    private int mNextSession = 1;

    public TcaServer(String returnUrl) {
        mReturnUrl = returnUrl;
    }

    public static void main(String[] args) throws Exception {
        TcaServer server = new TcaServer(args.length > 1 ? args[1] : null);
        server.listen(Integer.parseInt(args[0]), false);
        server.listen(443, true);
    }

    /** Starts answering on 127.0.0.1:port (0 picks a free port); gives the port. */
    public synchronized int listen(int port, final boolean ssl) throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        final ServerSocket listener = ssl
                ? sslContext().getServerSocketFactory().createServerSocket(port, 50, local)
                : new ServerSocket(port, 50, local);
        mListeners.add(listener);
        say("listening on " + (ssl ? "https" : "http") + "://127.0.0.1:" + listener.getLocalPort());
        Thread acceptor = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    final Socket socket = listener.accept();
                    new Thread(() -> serve(socket, ssl)).start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        acceptor.start();
        return listener.getLocalPort();
    }

    public synchronized void stop() throws IOException {
        for (ServerSocket listener : mListeners) {
            listener.close();
        }
    }

    public static SSLContext sslContext() throws Exception {
        File store = new File(KEYSTORE);
        if (!store.exists()) {
            store.getAbsoluteFile().getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "tca", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", KEYSTORE, "-storepass", KEYSTORE_PASSWORD).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, KEYSTORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** One connection, kept alive for as many requests as the phone sends on it. */
    private void serve(Socket socket, boolean ssl) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String requestLine;
            // The connection is held until the client closes it; unlike an HTTP/1.1 server, a
            // Connection: close header does not end it after the reply.
            while ((requestLine = readLine(in)) != null) {
                int length = 0;
                // Only Content-Length sets the body size; a chunked body, which HTTP/1.1 servers
                // must accept, is not decoded and would be read as the next request.
                for (String header; (header = readLine(in)) != null && header.length() > 0; ) {
                    if (header.toLowerCase().startsWith("content-length:")) {
                        length = Integer.parseInt(header.substring(15).trim());
                    }
                }
                byte[] body = in.readNBytes(length);
                String path = requestLine.split(" ")[1];
                byte[] reply = answer(ssl ? "https://127.0.0.1" : "http://127.0.0.1:" + s.getLocalPort(), path, body);
                // headers and body in one write, as a server sends them
                out.write(concat(("HTTP/1.1 200 OK\r\nContent-Type: application/x-skt-swap-content\r\nContent-Length: "
                        + reply.length + "\r\n\r\n").getBytes("US-ASCII"), reply));
                out.flush();
            }
        } catch (Exception e) {
            say("connection ended: " + e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                return line.size() > 0 ? line.toString("US-ASCII") : null;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("US-ASCII");
    }

    private byte[] answer(String base, String path, byte[] body) {
        int type = body[3];
        int sequence = u16(body, 6);
        int at = 14 + u16(body, 10);
        int extEnd = at + u16(body, at - 2);
        Session session;
        synchronized (this) {
            session = mSessions.get(path);
            if (session == null) {
                path = "/tca/session" + mNextSession++;
                session = new Session(base + path);
                mSessions.put(path, session);
            }
        }
        if (type != RESPONSE) {
            Map<Integer, String> ext = new HashMap<Integer, String>();
            for (int i = at; i < extEnd; i += 3 + u16(body, i + 1)) {
                ext.put((int) body[i], new String(body, i + 3, u16(body, i + 1), EUC_KR));
            }
            say("recv INIT type=" + type + " seq=" + sequence + " job=" + ext.get(1) + " issuer=" + ext.get(4)
                    + " challenge=" + ext.containsKey(2));
            return session.start(ext.get(1));
        }
        Results results = new Results(body, extEnd, u16(body, 4));
        say("recv RESPONSE seq=" + sequence + " results=" + results.lines);
        return session.next(results);
    }

    private void say(String line) {
        log.add(line);
        System.out.println("[TcaServer] " + line);
    }

    private static int u16(byte[] b, int i) {
        return ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /** The results of one RESPONSE: the yes/no answer and the status word of each APDU. */
    private static class Results {
        final List<String> lines = new ArrayList<String>();
        final List<Integer> statusWords = new ArrayList<Integer>();
        int answer = -1;

        Results(byte[] b, int i, int end) {
            while (i < end) {
                int module = b[i], moduleEnd = i + 3 + u16(b, i + 1);
                for (i += 3; i < moduleEnd; ) {
                    if (module == 1) {        // internal command: type, length, data
                        int cmd = b[i] & 0xFF, len = u16(b, i + 1);
                        if (cmd == DISPLAY_YN) {
                            answer = b[i + 3];
                        }
                        lines.add(String.format("cmd %02X%s", cmd, len > 0 ? " data " + b[i + 3] : ""));
                        i += 3 + len;
                    } else {                  // OCM record: app, length, numMesg, then length bytes: header, code, data
                        int len = u16(b, i + 1), id = b[i + 4] & 0x3F, code = b[i + 5];
                        boolean apdu = id >= CASE3_APDU && code == 0x30 && len >= 4;
                        if (apdu) {
                            statusWords.add(u16(b, i + 2 + len));
                        }
                        lines.add(String.format("ocm id %02X code %02X", id, code)
                                + (apdu ? String.format(" sw %04X", statusWords.get(statusWords.size() - 1)) : ""));
                        i += 4 + len;
                    }
                }
            }
        }

        int lastStatus() {
            return statusWords.isEmpty() ? -1 : statusWords.get(statusWords.size() - 1);
        }
    }

    /** One job, keyed by the return URL it hands out. */
    private class Session {
        final String mUrl;
        int mSequence, mState;
        boolean mInstall;
        String mAid;
        String mWhat;

        Session(String url) {
            mUrl = url;
        }

        byte[] start(String job) {
            // the description reaches the server as "<AID><2 chars>-<operation>-<last part>"
            String[] parts = job.split("-");
            mAid = parts[0].substring(0, parts[0].length() - 2).toUpperCase();
            mInstall = parts[1].equals("INSTALL");
            mWhat = mInstall ? "설치" : "삭제";
            Message m = new Message();
            m.progressOn("USIM 애플릿 " + mWhat, "USIM 확인", "애플릿 " + mWhat, "완료");
            m.progressStep(0, 10);
            m.ocm(select());
            mState = 1;
            return send(m, false);
        }

        byte[] next(Results results) {
            Message m = new Message();
            if (mState == 1) {
                boolean present = results.lastStatus() == 0x9000;
                if (present == mInstall) {
                    return finish(m, "이미 " + mWhat + "된 애플릿입니다.");
                }
                m.display(DISPLAY_YN, "애플릿을 " + mWhat + "하시겠습니까?");
                mState = 2;
            } else if (mState == 2) {
                if (results.answer != 1) {
                    return finish(m, "작업이 취소되었습니다.");
                }
                m.progressStep(1, 50);
                m.updatePlatform();
                m.ocm(mInstall ? install() : delete());
                mState = 3;
            } else {
                boolean done = results.lastStatus() == 0x9000;
                m.progressStep(2, 100);
                return finish(m, done ? "애플릿 " + mWhat + "가 완료되었습니다." : "애플릿 " + mWhat + "에 실패하였습니다.");
            }
            return send(m, false);
        }

        private byte[] finish(Message m, String text) {
            m.display(DISPLAY, text);
            m.progressOff();
            mState = 4;
            return send(m, true);
        }

        private byte[] send(Message m, boolean last) {
            String url = last ? mReturnUrl : mUrl;
            byte[] bytes = m.build(++mSequence, last, url);
            say("send REQUEST seq=" + mSequence + " commands=" + m.lines + " termination=" + (last ? 1 : 0)
                    + " retUrl=" + url);
            return bytes;
        }

        private byte[][] select() {
            byte[] aid = hex(mAid);
            return new byte[][] {concat(new byte[] {0x00, (byte) 0xA4, 0x04, 0x00, (byte) aid.length}, aid)};
        }

        private byte[][] install() {
            byte[] aid = hex(mAid);
            byte[] loadFile = Arrays.copyOf(aid, aid.length - 1);
            byte[] data = concat(lv(loadFile), lv(aid), lv(aid), new byte[] {0x01, 0x00, 0x02, (byte) 0xC9, 0x00, 0x00});
            return new byte[][] {concat(new byte[] {(byte) 0x80, (byte) 0xE6, 0x0C, 0x00, (byte) data.length}, data)};
        }

        private byte[][] delete() {
            byte[] data = concat(new byte[] {0x4F}, lv(hex(mAid)));
            return new byte[][] {concat(new byte[] {(byte) 0x80, (byte) 0xE4, 0x00, 0x00, (byte) data.length}, data)};
        }
    }

    private static byte[] lv(byte[] value) {
        return concat(new byte[] {(byte) value.length}, value);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    /** A REQUEST: the internal commands in module 1, then at most one OCM module. */
    private static class Message {
        final List<String> lines = new ArrayList<String>();
        final ByteArrayOutputStream internal = new ByteArrayOutputStream();
        byte[] ocm;

        void command(int type, byte[] data, String line) {
            internal.write(type);
            internal.writeBytes(new byte[] {(byte) (data.length >> 8), (byte) data.length});
            internal.writeBytes(data);
            lines.add(line);
        }

        void progressOn(String title, String... items) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.writeBytes(new byte[] {1, 0, (byte) items.length});
            for (String item : items) {
                byte[] b = item.getBytes(EUC_KR);
                data.writeBytes(new byte[] {(byte) (b.length >> 8), (byte) b.length});
                data.writeBytes(b);
            }
            data.writeBytes(title.getBytes(EUC_KR));
            command(PROGRESS, data.toByteArray(), "progress on " + title + " " + Arrays.asList(items));
        }

        /** Progress off: flag 0, without the rest that progress on carries. */
        void progressOff() {
            command(PROGRESS, new byte[] {0}, "progress off");
        }

        void progressStep(int item, int percent) {
            command(PROGRESS_STEP, new byte[] {(byte) item, (byte) percent}, "progress step " + item + " " + percent + "%");
        }

        void display(int type, String text) {
            command(type, concat(new byte[] {0}, text.getBytes(EUC_KR)),
                    (type == DISPLAY ? "display " : "display yes/no ") + text);
        }

        void updatePlatform() {
            command(UPDATE_PLATFORM, new byte[] {0, 1, 0, 0}, "update platform");
        }

        /** An OCM chain: open channel, the APDUs, close channel; numMesg counts down to 0. */
        void ocm(byte[][] apdus) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int count = apdus.length + 2;
            record(out, count - 1, CONTINUE | OPEN_CHANNEL, new byte[] {0x00});
            for (int i = 0; i < apdus.length; i++) {
                record(out, count - 2 - i, CONTINUE | CASE3_APDU, apdus[i]);
            }
            record(out, 0, CLOSE_CHANNEL, new byte[] {0x01});
            ocm = out.toByteArray();
            lines.add("OCM open channel, " + apdus.length + " APDU, close channel");
        }

        private static void record(ByteArrayOutputStream out, int numMesg, int header, byte[] apdu) {
            int len = apdu.length + 1;
            out.writeBytes(new byte[] {0, (byte) (len >> 8), (byte) len, (byte) numMesg, (byte) header});
            out.writeBytes(apdu);
        }

        byte[] build(int sequence, boolean last, String retUrl) {
            byte[] url = retUrl == null ? new byte[0] : retUrl.getBytes(EUC_KR);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (internal.size() > 0) {
                body.write(1);
                body.writeBytes(new byte[] {(byte) (internal.size() >> 8), (byte) internal.size()});
                body.writeBytes(internal.toByteArray());
            }
            if (ocm != null) {
                body.write(2);
                body.writeBytes(new byte[] {(byte) (ocm.length >> 8), (byte) ocm.length});
                body.writeBytes(ocm);
            }
            int length = 14 + url.length + body.size();
            return concat(new byte[] {0x31, 0, 0, REQUEST, (byte) (length >> 8), (byte) length,
                    (byte) (sequence >> 8), (byte) sequence, 0, (byte) (last ? 1 : 0),
                    (byte) (url.length >> 8), (byte) url.length}, url, new byte[] {0, 0}, body.toByteArray());
        }
    }
}
