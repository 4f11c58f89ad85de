/*
 * Stand-in for the device's smartcard service interface (no registry serves it), written in the
 * shape an AIDL interface takes, with only the members the app calls. The service itself is the
 * phone's: stubs/host/.../UsimCard.java plays it under Robolectric.
 */
package com.sktelecom.smartcard;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Declares the app's four card calls and a self-registering Stub; unlike an AIDL-generated Stub it
 * has no onTransact or Proxy, so only in-process callers reach it.
 */
public interface ISmartcard extends IInterface {
    /** Opens a channel to the USIM: the channel number, or a negative error code. */
    int connect() throws RemoteException;

    /** Closes the channel: 0, or a negative error code. */
    int disconnect() throws RemoteException;

    /** Sends one APDU: the length of the reply written into response, or a negative error code. */
    int transmit(byte[] command, byte[] response) throws RemoteException;

    /** Writes the card's ATR into atr: its length, or a negative error code. */
    int getATR(byte[] atr) throws RemoteException;

    abstract class Stub extends Binder implements ISmartcard {
        private static final String DESCRIPTOR = "com.sktelecom.smartcard.ISmartcard";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service's binder as the interface; only a service in this process is reached. */
        public static ISmartcard asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            return (ISmartcard) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
