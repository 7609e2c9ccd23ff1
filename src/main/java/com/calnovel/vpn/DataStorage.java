/*
 * Keeps the app's persistent state in the default SharedPreferences behind one lazily created
 * shared instance. VPN and sock servers live in two in-memory maps keyed by id, filled from stored
 * string sets when the instance is built. The update methods change only those maps, and
 * saveVpnServers or saveSockServers must be called to write them back. The protocol decides which
 * map serves the sorted list and the selected server: iPSEC uses the sock map and any other value
 * uses the VPN map. Account data, traffic counters, connection state, timestamps, settings and the
 * allowed-app list are read and written directly through preferences.
 */
package com.calnovel.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DataStorage {


    private static final String TAG = "xnvpn";
    /**
     * Created by the first getInstance call and reused afterwards, so the Context passed to later
     * calls is ignored.
     */
    private static DataStorage dataStorage;
    private SharedPreferences sharedPreferences;
    /**
     * A second server with the same id replaces the first, both when loading and when updating.
     */
    private HashMap<String, VpnServer> vpnServers = new HashMap<>();
    private HashMap<String, VpnServer> sockServers = new HashMap<>();
    private List<String> mAllowedApps = new ArrayList<>();
    /**
     * Output buffers reused by the getSorted methods, which clear and refill them on each call.
     * Callers get the same object every time, and any two servers the comparator ranks equal
     * appear only once.
     */
    private TreeSet<VpnServer> sortedVpnSet = new TreeSet<>(new VpnServerIDComparator());
    private TreeSet<VpnServer> sortedSockSet = new TreeSet<>(new VpnServerIDComparator());
    public long last_ping = 0;

    /**
     * The load methods add into the maps without clearing them, so calling them again later keeps
     * entries whose ids are no longer stored.
     */
    private DataStorage(Context mContext) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        loadVpnServers();
        loadSockServers();
        loadAppFilterAllowedApps();
    }

    public static DataStorage getInstance(Context mContext) {
        if (dataStorage == null) {
            dataStorage = new DataStorage(mContext);
        }
        return dataStorage;
    }

    public HashMap<String, VpnServer> getVpnServers() {
        return vpnServers;
    }

    public HashMap<String, VpnServer> getSockServers() {
        return sockServers;
    }

    /**
     * An empty sock map also returns true, so having no servers is treated like a missing
     * password. For example, passwords "a" and "" give true.
     */
    public boolean isSockServerPasswordEmpty(){
        // 判断 sockServers 中是否存在任何服务器的 password 为空
        if(sockServers.isEmpty()) return true;
        for (VpnServer sockServer : sockServers.values()) {
            if (sockServer.password.isEmpty()) {
                return true;
            }
        }
        return false;

    }
    /**
     * Any protocol other than iPSEC, including null, gets the VPN list.
     */
    public TreeSet<VpnServer> getSortedServers(VpnProtocol vpnProtocol) {
//        根据是否使用iPSEC来选择是否返回Sock服务器列表
        if (vpnProtocol == VpnProtocol.iPSEC) return getSortedSockServers();
        return getSortedVpnServers();

    }

    /**
     * The result is the shared sortedVpnSet, rebuilt from the current map, so a caller holding an
     * earlier result sees it emptied and refilled here.
     */
    public TreeSet<VpnServer> getSortedVpnServers() {
        sortedVpnSet.clear();
        if (!dataStorage.getVpnServers().isEmpty()) {
            sortedVpnSet.addAll(dataStorage.getVpnServers().values());
        }
        return sortedVpnSet;
    }

    /**
     * Same rebuild as getSortedVpnServers, applied to the sock map and sortedSockSet.
     */
    public TreeSet<VpnServer> getSortedSockServers() {
        sortedSockSet.clear();
        if (!dataStorage.getSockServers().isEmpty()) {
            sortedSockSet.addAll(dataStorage.getSockServers().values());
        }
        return sortedSockSet;
    }

    /**
     * Each server is encoded with toStringObject. A server whose encoding throws is skipped and
     * the rest are still written. An empty map writes nothing, so the previously saved set stays
     * and is loaded again at the next start.
     */
    public void saveVpnServers() {
        if (!vpnServers.isEmpty()) {
            Set<String> serversSet = new HashSet<>();
            for (VpnServer server : vpnServers.values()) {
                try {
                    String encodedServer = server.toStringObject();
                    serversSet.add(encodedServer);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // commit writes synchronously, so the set is stored by the time the method returns.
            sharedPreferences.edit()
                    .putStringSet("calnovel.vpn_servers", serversSet)
                    .commit();
        }
    }

    /**
     * Same as saveVpnServers, for the sock map under its own key.
     */
    public void saveSockServers() {
        if (!sockServers.isEmpty()) {
            Set<String> serversSet = new HashSet<>();
            for (VpnServer server : sockServers.values()) {
                try {
                    String encodedServer = server.toStringObject();
                    serversSet.add(encodedServer);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            sharedPreferences.edit()
                    .putStringSet("calnovel.sock_servers", serversSet)
                    .commit();
        }
    }

    /**
     * Each string is decoded with VpnServer.fromString. Null results and strings whose decoding
     * throws are skipped without stopping the loop.
     */
    public void loadVpnServers() {
        Set<String> serverSet = sharedPreferences.getStringSet("calnovel.vpn_servers", null);
        if (serverSet != null && !serverSet.isEmpty()) {
            for (String serverString : serverSet) {
                try {
                    VpnServer server = VpnServer.fromString(serverString);
                    if (server != null) {
                        vpnServers.put(server.id, server);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same decoding as loadVpnServers, into the sock map.
     */
    public void loadSockServers() {
        Set<String> serverSet = sharedPreferences.getStringSet("calnovel.sock_servers", null);
        if (serverSet != null && !serverSet.isEmpty()) {
            for (String serverString : serverSet) {
                try {
                    VpnServer server = VpnServer.fromString(serverString);
                    if (server != null) {
                        sockServers.put(server.id, server);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only the in-memory maps are cleared. Because the save methods skip empty maps, saving right
     * after this leaves the old stored sets in place.
     */
    public void clearAllServers() {
        vpnServers.clear();
        sockServers.clear();
    }

    /**
     * Inserts or updates by id. A new id gets local port 0 and an empty password. An existing
     * entry is changed in place and keeps its localport and password. Nothing is persisted until
     * saveVpnServers.
     */
    public void updateVpnServer(String id, String mName, String mAddress, int port, int protocol, String mCountry, int mPack, String mNote) {
        VpnServer vpnServer = vpnServers.get(id);
        if (vpnServer == null) {
            vpnServer = new VpnServer(id, mName, mAddress, port, protocol, mCountry, mPack, mNote,0,"");
        } else {
            vpnServer.mName = mName;
            vpnServer.mAddress = mAddress;
            vpnServer.mCountry = mCountry;
            vpnServer.mPack = mPack;
            vpnServer.mNote = mNote;
            vpnServer.protocol = protocol;
            vpnServer.port = port;
        }
        // Needed for a newly created server; for an existing one it stores the same object again.
        vpnServers.put(id, vpnServer);
    }

    /**
     * A new entry gets an empty note. An existing entry has every passed field replaced, including
     * localport and password, and its note reset to empty. Nothing is persisted until
     * saveSockServers.
     */
    public void updateSockServer(String id, String mName, String mAddress, int port, int protocol, String mCountry, int localport,  String password,int mPack) {
        Log.d("updateSockServer:name", "servers2:"+mName);
        Log.d("updateSockServer:pack", "servers2:"+mPack);
        VpnServer sockServer = sockServers.get(id);
        if (sockServer == null) {
            sockServer = new VpnServer(id, mName, mAddress, port, protocol, mCountry, mPack, "",localport,password);
        } else {
            sockServer.mName = mName;
            sockServer.mAddress = mAddress;
            sockServer.mCountry = mCountry;
            sockServer.mPack = mPack;
            sockServer.mNote = "";
            // 更新协议和端口
            sockServer.protocol = protocol;
            sockServer.port = port;
            sockServer.localport = localport;
            sockServer.password = password;
        }
        sockServers.put(id, sockServer);
    }

    public void updateAppVersion(String version) {
        sharedPreferences.edit().putString("calnovel.app_version", version).commit();
    }

    public String getAppVersion() {

        // Returns an empty string when no version was ever stored.
        return sharedPreferences.getString("calnovel.app_version", "");
    }

    public void updateInfoTitle(String info_title) {
        sharedPreferences.edit().putString("calnovel.info_title", info_title).commit();
    }

    public void removeInfoTitle() {
        sharedPreferences.edit().remove("calnovel.info_title").commit();
    }

    public String getInfoTitle() {
        return sharedPreferences.getString("calnovel.info_title", "");
    }

    /**
     * Stores wall-clock milliseconds. The getter returns 0 until the first call, so an elapsed
     * time computed against 0 comes out as the full current time.
     */
    public void updateLastReloadAccount() {
        sharedPreferences.edit().putLong("calnovel.last_reload_account", System.currentTimeMillis()).commit();
    }

    public long getLastReloadAccount() {
        return sharedPreferences.getLong("calnovel.last_reload_account", 0);
    }

    public void updateLastReloadInfo() {
        sharedPreferences.edit().putLong("calnovel.last_reload_info", System.currentTimeMillis()).commit();
    }

    public long getLastReloadInfo() {
        return sharedPreferences.getLong("calnovel.last_reload_info", 0);
    }

    public void updateInfoContent(String info_content) {
        sharedPreferences.edit().putString("calnovel.info_content", info_content).commit();
    }

    public void removeInfoContent() {
        sharedPreferences.edit().remove("calnovel.info_content").commit();
    }

    public String getInfoContent() {
        return sharedPreferences.getString("calnovel.info_content", "");
    }

    /**
     * Copies the bundled asset cafile to cacheDir/cafile in 4096-byte chunks, overwriting any
     * earlier copy. A missing asset returns silently, and read or write errors are only logged.
     */
    public void writeCAFile(Context context) {
        InputStream instream;
        try {
            instream = context.getAssets().open("cafile");
        } catch (IOException e) {
            return;
        }

        // Closes the asset stream when the block exits, whether it succeeds or fails.
        try (instream) {
            FileOutputStream fout = new FileOutputStream(new File(context.getCacheDir(), "cafile"));

            byte buf[] = new byte[4096];
            int len = instream.read(buf);

            // With a non-empty buffer, read blocks until at least one byte arrives and returns -1
            // only at end of stream, which ends the loop.
            while (len > 0) {
                fout.write(buf, 0, len);
                len = instream.read(buf);

            }

            fout.close();

        } catch (IOException e) {
            Log.e(TAG, "File write failed: " + e.toString());
        }
    }

    /**
     * Servers
     */
    private void updateCurrentVpnServer(VpnServer selectedServer) {
        // A null selection leaves the previously stored id unchanged.
        if (selectedServer == null) return;

        sharedPreferences.edit()
                .putString("calnovel.selected_vpnserver", selectedServer.id)
                .commit();
    }

    /**
     * Returns null when no id is stored or the stored id is not in the loaded map.
     */
    private VpnServer getCurrentVpnServer() {
        String id = sharedPreferences.getString("calnovel.selected_vpnserver", "");
        return vpnServers.get(id);
    }

    private void updateCurrentSockServer(VpnServer selectedServer) {
        if (selectedServer == null) return;

        sharedPreferences.edit()
                .putString("calnovel.selected_sockserver", selectedServer.id)
                .commit();
    }

    private VpnServer getCurrentSockServer() {
        String id = sharedPreferences.getString("calnovel.selected_sockserver", "");
        // Returns null under the same conditions as getCurrentVpnServer, using the sock map.
        Log.d("getCurrentSockServer", "id:"+id);
        return sockServers.get(id);
    }

    // 协议为 iPSEC 时返回选中的 Sock 节点，否则返回选中的 VPN 节点
    public VpnServer getCurrentServer(VpnProtocol vpnProtocol) {
        Log.d("getCurrentServer", "protocol:"+vpnProtocol);
        if (vpnProtocol == VpnProtocol.iPSEC) {
            return getCurrentSockServer();
        }
        return getCurrentVpnServer();
    }

    // 协议为 iPSEC 时设置选用的 Sock 节点，否则设置选用的 VPN 节点
    public void updateCurrentServer(VpnProtocol vpnProtocol, VpnServer vpnServer) {
        if (vpnProtocol == VpnProtocol.iPSEC) {
            updateCurrentSockServer(vpnServer);
        } else {
            updateCurrentVpnServer(vpnServer);
        }
    }

    // 更新用户选中的节点使用的协议
    public void updateCurrentServerProtocol(VpnProtocol vpnProtocol) {
        // iPSEC is stored as 1 and every other protocol as 0, so getCurrentServerProtocol reads
        // any non-iPSEC choice back as SSL.
        if (vpnProtocol == VpnProtocol.iPSEC) {
            sharedPreferences.edit()
                    .putInt("calnovel.selected_vpnserver_protocol", 1)
                    .commit();
        } else {
            sharedPreferences.edit()
                    .putInt("calnovel.selected_vpnserver_protocol", 0)
                    .commit();
        }
    }

    // 获取当前用户选中的节点使用的协议
    public VpnProtocol getCurrentServerProtocol() {
        // The default of 0 yields SSL when nothing has been saved.
        int protocol = sharedPreferences.getInt("calnovel.selected_vpnserver_protocol", 0);
        return protocol == 1 ? VpnProtocol.iPSEC : VpnProtocol.SSL;
    }


    public void updateDaemonPid(int pid) {
        sharedPreferences.edit()
                .putInt("calnovel.daemon_pid", pid)
                .commit();
    }

    public int getDaemonPid() {
        // Returns 0 when no pid was stored.
        return sharedPreferences.getInt("calnovel.daemon_pid", 0);
    }

    public void updateLogContent(String logContent) {
        sharedPreferences.edit()
                .putString("calnovel.log_content", logContent)
                .commit();
    }

    public String getLogContent() {
        return sharedPreferences.getString("calnovel.log_content", "");
    }

    /**
     * A missing or empty value gives IDLE. valueOf throws for a name that is not a VpnState
     * constant, and the catch also turns that into IDLE.
     */
    public VpnState getVpnState() {
        String status = sharedPreferences.getString("calnovel.vpn_state", "");
        if (status.isEmpty()) return VpnState.IDLE;
        try {
            return VpnState.valueOf(status);
        } catch (Exception e) {
            return VpnState.IDLE;
        }
    }

    /**
     * Stores the constant's name so getVpnState can rebuild it with valueOf.
     */
    public void setVpnState(VpnState vpnState) {
        sharedPreferences.edit()
                .putString("calnovel.vpn_state", vpnState.name())
                .commit();
    }

    public void resetVpnState() {
        // With the key removed, getVpnState reports IDLE.
        sharedPreferences.edit().remove("calnovel.vpn_state").commit();
    }


    /**
     * Values are stored as given. Both counters read 0 before their first update.
     */
    public void updateRecvBytes(long recvBytes) {
        sharedPreferences.edit()
                .putLong("calnovel.recv_bytes", recvBytes)
                .commit();
    }
    public long getRecvBytes() {
        return sharedPreferences.getLong("calnovel.recv_bytes", 0);


    }
    public void updateSentBytes(long sentBytes) {
        sharedPreferences.edit().putLong("calnovel.sent_bytes", sentBytes).commit();
    }
    public long getSentBytes() {
        return sharedPreferences.getLong("calnovel.sent_bytes", 0);

    }
    /**
     * Writes four separate commits, one per key. synchronized only orders this method against the
     * other synchronized account methods, not against the getters, which take no lock.
     */
    public synchronized void updateAccountInfo(int vip, String enddate,int check_member, String email) {
        sharedPreferences.edit().putInt("calnovel.account_vip", vip).commit();
        sharedPreferences.edit().putString("calnovel.account_enddate", enddate).commit();
        sharedPreferences.edit().putInt("calnovel.account_check_member", check_member).commit();
        sharedPreferences.edit().putString("calnovel.account_email", email).commit();
    }


    public int getAccountVip() {
        return sharedPreferences.getInt("calnovel.account_vip", 0);
    }
    public String getAccountEnddate() {
        return sharedPreferences.getString("calnovel.account_enddate", "");
    }

    public int getAccountCheckMember() {
        // The default of -1, unlike the 0 or empty defaults of the other account values, separates
        // "never stored" from a stored 0.
        return sharedPreferences.getInt("calnovel.account_check_member", -1);
    }
    public String getAccountEmail() {
        return sharedPreferences.getString("calnovel.account_email", "");
    }


    public String getSSLUsername() {
        return sharedPreferences.getString("calnovel.ssl_username", "");
    }
    public String getSSLPassword() {
        return sharedPreferences.getString("calnovel.ssl_password", "");
    }
    public synchronized void updateSSLAccount(String username, String password) {

        // An empty username leaves both stored credentials unchanged, so a password cannot be
        // stored on its own.
        if(username.isEmpty()) return;
        sharedPreferences.edit().putString("calnovel.ssl_username", username).commit();
        sharedPreferences.edit().putString("calnovel.ssl_password", password).commit();
    }
    /**
     * Afterwards isLogin is false and getAccountType returns UNDEFINED.
     */
    public synchronized void removeAccount() {
        sharedPreferences.edit().remove("calnovel.ssl_username").commit();
        sharedPreferences.edit().remove("calnovel.ssl_password").commit();
        sharedPreferences.edit().remove("calnovel.account_vip").commit();
        sharedPreferences.edit().remove("calnovel.account_enddate").commit();
        sharedPreferences.edit().remove("calnovel.account_check_member").commit();
        sharedPreferences.edit().remove("calnovel.account_email").commit();

    }
    public boolean isLogin() {
        // Both the stored username and the stored password must be non-empty.
        return !getSSLUsername().isEmpty() && !getSSLPassword().isEmpty();

    }
    /**
     * Not logged in gives UNDEFINED and vip 0 gives FREE. Any other vip value is VIP only while
     * the end date has not yet passed.
     */
    public AccountType getAccountType() {
        if (isLogin()) {
            if (getAccountVip() == 0) {
                return AccountType.FREE;
            } else {
                try {
                    // The date is parsed as midnight at the start of that day in the default time
                    // zone. An end date equal to today therefore already counts as expired once
                    // the clock passes 00:00, and an empty or unparsable date lands in the catch
                    // as VIP_Expired.
                    Date expire=new SimpleDateFormat("yyyy-MM-dd").parse(getAccountEnddate());
                    Date now=new Date();
                    if (now.after(expire)) {
                        return AccountType.VIP_Expired;
                    } else {
                        return AccountType.VIP;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return AccountType.VIP_Expired;
                }

            }

        }
        return AccountType.UNDEFINED;
    }



    public boolean getShowlogwindow(){
        // These settings use unprefixed keys. usesystemproxy and netchangereconnect default to
        // true; the other boolean settings here default to false.
        return sharedPreferences.getBoolean("showlogwindow", false);
    }
    public boolean getRestartvpnonboot(){
        return sharedPreferences.getBoolean("restartvpnonboot", false);
    }
    public boolean getUsesystemproxy(){
        return sharedPreferences.getBoolean("usesystemproxy", true);
    }
    public boolean getNetchangereconnect(){
        return sharedPreferences.getBoolean("netchangereconnect", true);
    }
    public boolean getScreenoff(){
        return sharedPreferences.getBoolean("screenoff", false);
    }
    public boolean getLportbinding(){
        return sharedPreferences.getBoolean("lportbinding", false);
    }
    public String getLportforbind(){
        // The port is kept as a string and defaults to "1194" when unset.
        return sharedPreferences.getString("lportforbind", "1194");
    }
    public void setLportforbind(String value){
        sharedPreferences.edit().putString("lportforbind",value).commit();

    }
    public boolean isWaitingScreen(){
        // Stored under the key screenoff_waiting and defaults to false.
        return sharedPreferences.getBoolean("screenoff_waiting", false);

    }
    public void setWaitingScreen(boolean value){
        sharedPreferences.edit().putBoolean("screenoff_waiting",value).commit();
    }
    public boolean getForceenglish(){
        return sharedPreferences.getBoolean("forceenglish", false);
    }
    public boolean getShowcurrentlocation(){
        // Returns false without reading preferences.
        return false;
    }

    public boolean isAppFilter() {
        // Filtering counts as on when it has never been set.
        return sharedPreferences.getBoolean("app_filter", true);
    }

    public void setAppFilter(boolean b) {
        sharedPreferences.edit().putBoolean("app_filter", b).commit();
    }

    /**
     * Rebuilds the list from the semicolon-separated string and drops empty pieces. An empty
     * stored string adds nothing, and "a;;b" loads as a and b.
     */
    public void loadAppFilterAllowedApps() {
        mAllowedApps.clear();
        String list = sharedPreferences.getString("app_filter_allowed_apps", "");
        for (String packageName : list.split(";")) {
            if (packageName.length() > 0) {
                mAllowedApps.add(packageName);
            }
        }
    }

    public void saveAppFilterAllowedApp() {
        // An empty list is stored as "", which loads back as no allowed apps
        sharedPreferences.edit().putString("app_filter_allowed_apps", TextUtils.join(";", mAllowedApps)).commit();
    }

    /**
     * Returns the live list. Changes made directly on it are stored only when
     * saveAppFilterAllowedApp runs.
     */
    public List<String> getAppFilterAllowedApps() {
        return mAllowedApps;
    }

    /**
     * An app already in the list is ignored. Each real addition is written to preferences
     * immediately.
     */
    public void addAppFilterAllowedApp(String app) {
        if (!mAllowedApps.contains(app)) {
            mAllowedApps.add(app);
            saveAppFilterAllowedApp();
        }
    }

    /**
     * Preferences are written only when the app was in the list. remove(Object) deletes only the
     * first matching entry.
     */
    public void removeAppFilterAllowedApp(String app) {
        if (mAllowedApps.contains(app)) {
            mAllowedApps.remove(app);
            saveAppFilterAllowedApp();
        }
    }

    public void updateLastUpdateServer() {
        // getLastUpdateServer returns 0 until the first call.
        sharedPreferences.edit().putLong("calnovel.last_update_servers", System.currentTimeMillis()).commit();

    }

    public long getLastUpdateServer() {
            return sharedPreferences.getLong("calnovel.last_update_servers", 0);


    }
    /**
     * Stores the current wall-clock time in milliseconds.
     */
    public void updateConnectionTime() {
        Log.e("updateConnectionTime","updateConnectionTime============");
        sharedPreferences.edit().putLong("calnovel.connection_time", System.currentTimeMillis()).commit();

    }
    public void resetConnectionTime() {
        // Stores 0, the same value getConnectionTime returns when nothing was ever stored, so the
        // two cases read alike.
        sharedPreferences.edit().putLong("calnovel.connection_time", 0).commit();
    }
    public long getConnectionTime() {
        return sharedPreferences.getLong("calnovel.connection_time", 0);


    }

    public void setLogout(boolean b) {
        // Persists a flag that getLogout reads back, defaulting to false.
        sharedPreferences.edit().putBoolean("calnovel.logout", b).commit();

    }
    public boolean getLogout() {
        return sharedPreferences.getBoolean("calnovel.logout", false);

    }


}
