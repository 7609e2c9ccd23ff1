package de.blinkt.openvpn.api;

/**
 * Stand-in for the remote API of the OpenVPN for Android app (a separate app that this one may
 * bind to): a VPN profile as that API lists it. Only the members HomeFragment uses.
 */
public class APIVpnProfile {
    public final String mUUID;
    public final String mName;

    public APIVpnProfile(String uuid, String name) {
        mUUID = uuid;
        mName = name;
    }
}
