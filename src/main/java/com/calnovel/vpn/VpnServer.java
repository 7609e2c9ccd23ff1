/*
 * Holds one server's connection details as public fields and converts them to and from a JSON
 * string with ten keys, so a server can be saved as text and rebuilt. duration and do_ping are not
 * in that string, so a rebuilt server starts as not pinged and with do_ping false.
 */
package com.calnovel.vpn;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A VPN or sock server. toStringObject and fromString carry every stored field through the
 * string sets that DataStorage keeps in preferences.
 */
public class VpnServer {
    public String id;
    public String mName;
    public String mAddress;
    public int port;
    public int protocol;
    public String mCountry;
    public int mPack;
    public String mNote;
    /**
     * Above zero marks a sock server: VpnConnector then binds the daemon to this local port
     * instead of the port chosen in the settings.
     */
    public int localport;
    public String password;

    /** Last ping in ms; -1 timeout, -2 failed, -3 not pinged yet. */
    public int duration = -3;
    public boolean do_ping = false;

    public VpnServer(String id, String mName, String mAddress, int port, int protocol, String mCountry, int mPack, String mNote, int localport, String password) {
        this.id = id;
        this.mName = mName;
        this.mAddress = mAddress;
        this.port = port;
        this.protocol = protocol;
        this.mCountry = mCountry;
        this.mPack = mPack;
        this.mNote = mNote;
        this.localport = localport;
        this.password = password;
    }

    public String toStringObject() throws JSONException {
        return new JSONObject()
                .put("id", id).put("name", mName).put("address", mAddress)
                .put("port", port).put("protocol", protocol).put("country", mCountry)
                .put("pack", mPack).put("note", mNote)
                .put("localport", localport).put("password", password)
                .toString();
    }

    /**
     * getString and getInt throw JSONException when a key is missing or has the wrong type, so a
     * string that lacks any of the ten keys is rejected rather than half filled.
     */
    public static VpnServer fromString(String s) throws JSONException {
        JSONObject o = new JSONObject(s);
        return new VpnServer(o.getString("id"), o.getString("name"), o.getString("address"),
                o.getInt("port"), o.getInt("protocol"), o.getString("country"), o.getInt("pack"),
                o.getString("note"), o.getInt("localport"), o.getString("password"));
    }
}
