/*
 * Background task that fetches one JSON document listing two server groups, decrypts each entry's
 * fields with MCrypt and hands them to DataStorage, then prunes stored servers whose ids the feed
 * no longer lists. All work happens in doInBackground. onPreExecute clears http_ok, and it becomes
 * true only after both groups are stored, pruned and saved. A fetch failure returns before storage
 * is touched, while a bad single entry is logged and skipped.
 */
package com.bralevex.vpn.activities;

import android.os.AsyncTask;
import android.util.Log;

import com.calnovel.vpn.CommonUtils;
import com.calnovel.vpn.DataStorage;
import com.calnovel.vpn.MCrypt;
import com.calnovel.vpn.VpnServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class LoadAllServers extends AsyncTask<String, String, String> {
    /**
     * Stays false unless the whole refresh, including pruning and both saves, finishes without
     * throwing.
     */
    boolean http_ok = false;

    private DataStorage dataStorage;

    public LoadAllServers(DataStorage dataStorage) {
        this.dataStorage = dataStorage;
    }

    // tags_sock
    private static final String TAG_PACK = "svpack";
    private static final String TAG_PORT = "svport";
    private static final String TAG_LOCALPORT = "localport";
    private static final String TAG_PASSWORD = "password";
    private static final String TAG_SERVERS2 = "servers2";

    // JSON Node names
    private static final String TAG_SUCCESS = "success";
    private static final String TAG_SERVERS = "servers";

    private static final String TAG_ID = "id";
    private static final String TAG_COUNTRY = "country";
    private static final String TAG_NAME = "svname";
    private static final String TAG_IP = "svip";
    private static final String TAG_DNS = "svdns";
    private static final String TAG_PROTOCOL = "svprotocol";
    private static final String TAG_NOTE = "svnote";

    public static final String url_all_servers = "https://www.servers.example/api/get_servers.php";

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        http_ok = false;
    }

    /**
     * Downloads the VPN and sock server lists and stores them, dropping servers no longer listed.
     */
    @Override
    protected String doInBackground(String... args) {
        JSONObject json;
        try {
            json = CommonUtils.getJSONObjectFromURL(url_all_servers);
            Log.d("url_all_servers", url_all_servers);
        } catch (Exception e) {
            // A network or parse failure ends the task here, leaving stored servers and the
            // last-update time untouched.
            return null;
        }

        // Check for success tag
        try {
            // Only the servers key is checked here. A missing servers2 array makes the
            // getJSONArray call below throw; the outer catch logs it, so nothing is pruned or
            // saved.
            if (json.has(TAG_SUCCESS) && (json.has(TAG_SERVERS))) {
                int success = json.getInt(TAG_SUCCESS);
                if (success == 1) {
                    Log.d("doInBackground", "LoadAllServersGetting Array of Products:");
                    JSONArray servers = json.getJSONArray(TAG_SERVERS);
                    JSONArray servers2 = json.getJSONArray(TAG_SERVERS2);
                    JSONObject s;

                    MCrypt mCrypt = new MCrypt();
                    List<String> Vpn_idList = new ArrayList<String>();
                    for (int i = 0; i < servers.length(); i++) {
                        try {
                            s = servers.getJSONObject(i);
                            Log.d("LoadAllServer:11", s.toString());
                            // Storing each json item in variable
                            String id = new String(mCrypt.decrypt(s.getString(TAG_ID)));
                            String name = new String(mCrypt.decrypt(s.getString(TAG_NAME)));
                            String dns = new String(mCrypt.decrypt(s.getString(TAG_DNS)));
                            String country = new String(mCrypt.decrypt(s.getString(TAG_COUNTRY)));
                            String pack = new String(mCrypt.decrypt(s.getString(TAG_PACK)));
                            String port = new String(mCrypt.decrypt(s.getString(TAG_PORT)));
                            String protocol = new String(mCrypt.decrypt(s.getString(TAG_PROTOCOL)));
                            // The note is read as plain text rather than decrypted. It stays empty
                            // when the key is absent, because getString throws for a missing name.
                            String note = "";
                            try {
                                note = s.getString(TAG_NOTE);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            int port_num = Integer.parseInt(port);
                            int protocol_num = Integer.parseInt(protocol);
                            // The id is recorded only after both numbers parse. An entry with,
                            // say, port "abc" is therefore skipped, and its stored copy counts as
                            // gone and is pruned below.
                            Vpn_idList.add(id);
                            dataStorage.updateVpnServer(id, name, dns, port_num, protocol_num, country, Integer.valueOf(pack), note);
                        } catch (Exception ex) {
                            Log.e("xnvpn", ex.getMessage() + "");
                        }
                    }

                    //SockServers2
                    List<String> Sock_idList = new ArrayList<String>();
                    JSONObject s2;

                    for (int i = 0; i < servers2.length(); i++) {
                        try {
                            s2 = servers2.getJSONObject(i);
                            // Storing each json item in variable
                            String id = new String(mCrypt.decrypt(s2.getString(TAG_ID)));
                            String name = new String(mCrypt.decrypt(s2.getString(TAG_NAME)));
                            // This group takes its address from the svip key instead of svdns, and
                            // is always stored with protocol 1.
                            String dns = new String(mCrypt.decrypt(s2.getString(TAG_IP)));
                            String country = new String(mCrypt.decrypt(s2.getString(TAG_COUNTRY)));
                            String pack = new String(mCrypt.decrypt(s2.getString(TAG_PACK)));
                            String port = new String(mCrypt.decrypt(s2.getString(TAG_PORT)));
                            String localport = new String(mCrypt.decrypt(s2.getString(TAG_LOCALPORT)));
                            String password = new String(mCrypt.decrypt(s2.getString(TAG_PASSWORD)));

                            // Unlike the first loop, the id is recorded before the numbers are
                            // parsed in the call below. An entry with a bad port is skipped, but
                            // its existing stored copy survives pruning.
                            Sock_idList.add(id);
                            dataStorage.updateSockServer(id, name, dns, Integer.valueOf(port), 1, country, Integer.valueOf(localport), password, Integer.valueOf(pack));
                        } catch (Exception ex) {
                            Log.e("xnvpn", ex.getMessage() + "");
                        }
                    }

                    // Ids are gathered first because removing keys while iterating the key set
                    // would throw ConcurrentModificationException. Example: stored ids {a, b, c}
                    // with feed ids {b, c, d} gives keyToRemove {a}.
                    HashMap<String, VpnServer> vpnServers = dataStorage.getVpnServers();
                    Set<String> keyToRemove = new HashSet<>();
                    for (String key : vpnServers.keySet()) {
                        if (!(Vpn_idList.contains(key)))
                            keyToRemove.add(key);
                    }
                    // Removal goes through the key set of the map returned by getVpnServers;
                    // saveVpnServers then persists the result.
                    vpnServers.keySet().removeAll(keyToRemove);
                    dataStorage.saveVpnServers();

                    List<String> sock_list = new ArrayList<>();
                    // The same pruning is applied to the second group, with ids collected into a
                    // list before removal for the same reason.
                    for (String key : dataStorage.getSockServers().keySet()) {
                        if (!(Sock_idList.contains(key)))
                            sock_list.add(key);
                    }
                    dataStorage.getSockServers().keySet().removeAll(sock_list);
                    dataStorage.saveSockServers();
                    dataStorage.updateLastUpdateServer();

                    http_ok = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The result is always null and no UI changes here, so callers see the outcome only through
     * DataStorage or http_ok.
     */
    @Override
    protected void onPostExecute(String file_url) {
        //Do nothing. Since we do not need to update any UI object.
    }
}
