package de.blinkt.openvpn.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the remote API of the OpenVPN for Android app: the status callback that app calls.
 * Only the members HomeFragment uses.
 */
public interface IOpenVPNStatusCallback extends IInterface {
    void newStatus(String uuid, String state, String message, String level) throws RemoteException;

    abstract class Stub extends Binder implements IOpenVPNStatusCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
