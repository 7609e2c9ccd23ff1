package de.blinkt.openvpn.api;

import android.content.Intent;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Stand-in for the remote API of the OpenVPN for Android app, the service HomeFragment can bind
 * to. That app is not part of this project; only the members HomeFragment calls are here.
 */
public interface IOpenVPNAPIService extends IInterface {
    String DESCRIPTOR = "de.blinkt.openvpn.api.IOpenVPNAPIService";

    List<APIVpnProfile> getProfiles() throws RemoteException;

    void startProfile(String profileUUID) throws RemoteException;

    void startVPN(String inlineProfile) throws RemoteException;

    APIVpnProfile addNewVPNProfile(String name, boolean userEditable, String config) throws RemoteException;

    Intent prepare(String packageName) throws RemoteException;

    Intent prepareVPNService() throws RemoteException;

    void registerStatusCallback(IOpenVPNStatusCallback callback) throws RemoteException;

    abstract class Stub {
        /** The service's own interface when it runs in this process, else null. */
        public static IOpenVPNAPIService asInterface(IBinder binder) {
            return binder == null ? null : (IOpenVPNAPIService) binder.queryLocalInterface(DESCRIPTOR);
        }
    }
}
