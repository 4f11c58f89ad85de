/*
 * Stand-in for the phone's USIM behind its smartcard service (ISmartcard): a device, not rebuilt.
 * It holds a set of applet AIDs and answers as a card would: SELECT by AID, GlobalPlatform
 * INSTALL [for install] and DELETE change the set, any other APDU is accepted.
 */
package host;

import com.sktelecom.smartcard.ISmartcard;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

/**
 * Keeps the AIDs as upper-case hex in a TreeSet, so toString lists them sorted; every call is
 * synchronized, and getATR and transmit give -3 until connect.
 */
public class UsimCard extends ISmartcard.Stub {
    private static final int ERROR_NOT_CONNECT = -3;
    private static final byte[] ATR = {0x3B, (byte) 0x9F, (byte) 0x96, (byte) 0x80, 0x1F, (byte) 0xC7,
            (byte) 0x80, 0x31, (byte) 0xE0, 0x73, (byte) 0xFE, 0x21, 0x1B, 0x63};

    private final Set<String> mApplets = new TreeSet<String>();
    private boolean mConnected;

    /** Puts the given applets, and no others, on the card. */
    public synchronized void setApplets(String... aids) {
        mApplets.clear();
        for (String aid : aids) {
            if (aid.length() > 0) {
                mApplets.add(aid.toUpperCase());
            }
        }
    }

    public synchronized boolean hasApplet(String aid) {
        return mApplets.contains(aid.toUpperCase());
    }

    @Override
    public synchronized String toString() {
        return mApplets.toString();
    }

    @Override
    public synchronized int connect() {
        mConnected = true;
        return 0;
    }

    @Override
    public synchronized int disconnect() {
        mConnected = false;
        return 0;
    }

    @Override
    public synchronized int getATR(byte[] atr) {
        if (!mConnected) {
            return ERROR_NOT_CONNECT;
        }
        System.arraycopy(ATR, 0, atr, 0, ATR.length);
        return ATR.length;
    }

    @Override
    public synchronized int transmit(byte[] command, byte[] response) {
        if (!mConnected) {
            return ERROR_NOT_CONNECT;
        }
        int sw = 0x9000;
        int cla = command[0] & 0xFC, ins = command[1] & 0xFF, p1 = command[2] & 0xFF;
        byte[] data = command.length > 5
                ? Arrays.copyOfRange(command, 5, Math.min(command.length, 5 + (command[4] & 0xFF))) : new byte[0];
        if (cla == 0x00 && ins == 0xA4 && p1 == 0x04) {
            // Only the two status bytes come back, where a real card follows 9000 with its FCI
            // data.
            sw = mApplets.contains(hex(data)) ? 0x9000 : 0x6A82;
        } else if (cla == 0x80 && ins == 0xE6 && (p1 & 0x04) != 0) {
            // INSTALL [for install]: load file AID, module AID, then the application AID, each LV
            int i = 0;
            for (int field = 0; field < 2; field++) {
                i += 1 + (data[i] & 0xFF);
            }
            mApplets.add(hex(Arrays.copyOfRange(data, i + 1, i + 1 + (data[i] & 0xFF))));
        } else if (cla == 0x80 && ins == 0xE4) {
            // DELETE: tag 4F, length, AID
            String aid = hex(Arrays.copyOfRange(data, 2, 2 + (data[1] & 0xFF)));
            sw = data[0] == 0x4F && mApplets.remove(aid) ? 0x9000 : 0x6A88;
        }
        response[0] = (byte) (sw >> 8);
        response[1] = (byte) sw;
        return 2;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }
}
