/*
 * Singleton that starts, watches and stops one VPN daemon run at a time. connect binds a local
 * server socket and starts two threads: one accepts the daemon's management connection, the other
 * runs the daemon until it exits. manage feeds each management line to processManagementLine,
 * which answers hold, credential and proxy prompts and turns state and byte-count lines into
 * stored values. When the daemon thread ends, it closes the socket, clears daemonThread and
 * publishes IDLE or ERROR. mgmtOut and stopRequested are shared between callers and both threads
 * under the lock on this.
 */
package com.calnovel.vpn;

import android.content.Context;
import android.content.Intent;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bralevex.vpn.R;
import com.bralevex.vpn.activities.VpnActivity;
import com.calnovel.vpn.fragments.HomeFragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;

/**
 * Runs the VPN daemon through DaemonExecutor and drives it over its management interface, a unix
 * socket in the cache folder that this class listens on before the daemon starts. Every state is
 * stored in DataStorage first; the listeners then hear it on the main thread.
 */
public class VpnConnector {
    private static final String TAG = "xnvpn";
    private static VpnConnector vpnConnector;

    private final Context mContext;
    private final DataStorage dataStorage;
    /**
     * Listener calls are posted here, so the UI hears states and counters on the main thread
     * whatever thread produced them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnVpnStateChangeListener vpnStateChangeListener;
    private OnConnectionStatusChangeListener connectionHistoryChangeListener;

    /**
     * Non-null while a daemon run is in progress. connect uses it to refuse a second run and
     * disconnect checks it. It is volatile so the daemon thread's reset is seen by other threads.
     */
    private volatile Thread daemonThread;
    private LocalServerSocket mgmtServer;
    private OutputStream mgmtOut;
    /**
     * Set by disconnect under the lock. manage checks it once the daemon connects, so a stop
     * requested before the daemon reached the socket is still delivered.
     */
    private boolean stopRequested;
    /**
     * The first failure wins: a failed authentication from a management line, otherwise the
     * daemon's own failure text. Null at the end means a normal stop.
     */
    private volatile String errorMessage;

    private VpnConnector(Context context) {
        mContext = context;
        dataStorage = DataStorage.getInstance(context);
    }

    /**
     * Keeps the application context rather than the caller's, so the singleton holds no activity.
     */
    public static synchronized VpnConnector getInstance(Context context) {
        if (vpnConnector == null) {
            vpnConnector = new VpnConnector(context.getApplicationContext());
        }
        return vpnConnector;
    }

    public void setOnVpnStateChangeListener(OnVpnStateChangeListener listener) {
        vpnStateChangeListener = listener;
    }

    public void setOnConnectionHistoryChangeListener(OnConnectionStatusChangeListener listener) {
        connectionHistoryChangeListener = listener;
    }

    /**
     * Without the VPN permission, VpnActivity asks for it and calls back here once it is given.
     * Otherwise the selected server of the current protocol is written into the daemon's config
     * and the daemon runs on its own thread until it ends.
     */
    public synchronized void connect(final boolean noPie) throws Exception {
        // prepare returns an Intent while the VPN permission is missing. The flag lets a
        // non-activity context start the activity, and the extras carry the action and the noPie
        // choice to VpnActivity.
        if (VpnService.prepare(mContext) != null) {
            Intent intent = new Intent(mContext, VpnActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("calnovel.api.action", "connect");
            intent.putExtra("calnovel.api.force_no_pie", noPie ? "yes" : "no");
            mContext.startActivity(intent);
            return;
        }
        // A call while a run is active does nothing.
        if (daemonThread != null)
            return;

        VpnServer server = dataStorage.getCurrentServer(dataStorage.getCurrentServerProtocol());
        if (server == null)
            throw new IllegalStateException("No server selected");
        dataStorage.writeCAFile(mContext);
        final DaemonExecutor executor = new DaemonExecutor(mContext);
        // A sock server names the local port the daemon binds; otherwise the settings decide.
        boolean sockServer = server.localport > 0;
        // Example: a server with localport 1080 binds port 1080 even when binding is off in the
        // settings. With localport 0, both the switch and the port come from the settings.
        executor.writeConfigFile(server.mAddress, server.port, dataStorage.getUsesystemproxy(),
                sockServer || dataStorage.getLportbinding(),
                sockServer ? String.valueOf(server.localport) : dataStorage.getLportforbind(), server.protocol);
        final String[] args = executor.buildVpnConnectArgs();

        // A socket file left by an earlier run is deleted first, because binding to an existing
        // path fails.
        File socketFile = new File(mContext.getCacheDir(), "mgmtsocket");
        socketFile.delete();
        // The socket is bound before the daemon starts, so the daemon can connect as soon as it
        // runs. LocalServerSocket then listens on the bound descriptor.
        LocalSocket bound = new LocalSocket();
        bound.bind(new LocalSocketAddress(socketFile.getAbsolutePath(), LocalSocketAddress.Namespace.FILESYSTEM));
        mgmtServer = new LocalServerSocket(bound.getFileDescriptor());
        // Per-run fields are reset here because the singleton is reused across connects.
        mgmtOut = null;
        stopRequested = false;
        errorMessage = null;
        dataStorage.updateRecvBytes(0);
        dataStorage.updateSentBytes(0);

        executor.setOnConnectionLogChangeListener(new OnConnectionLogChangeListener() {
            @Override
            public void onChanged(String line) {
                appendLog(line);
            }
        });
        // Published before either thread starts, so CONNECTING is stored before any state the
        // daemon reports.
        setState(VpnState.CONNECTING, null);

        // The management thread starts first and blocks in accept until the daemon connects.
        new Thread(new Runnable() {
            @Override
            public void run() {
                manage();
            }
        }).start();
        daemonThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String failure;
                try {
                    // execute blocks for the whole run. A RuntimeException is turned into failure
                    // text, so the cleanup below still runs.
                    failure = executor.execute(args, false, noPie);
                } catch (RuntimeException e) {
                    failure = e.getMessage();
                }
                // An error recorded earlier, such as failed authentication, is kept over the
                // daemon's own text. An empty result counts as no failure.
                if (errorMessage == null && failure != null && !failure.isEmpty())
                    errorMessage = failure;
                // After this, sendCommand drops any command. daemonThread is cleared before the
                // final state, so a listener that reacts to IDLE or ERROR can connect again.
                closeManagement();
                daemonThread = null;
                dataStorage.resetConnectionTime();
                setState(errorMessage == null ? VpnState.IDLE : VpnState.ERROR, errorMessage);
            }
        });
        daemonThread.start();
    }

    /**
     * Asks a running daemon to stop; the state turns IDLE once it has ended.
     */
    public void disconnect() {
        // With no run in progress, the state is simply reset to IDLE.
        if (daemonThread == null) {
            setState(VpnState.IDLE, null);
            return;
        }
        // The SIGTERM goes out only if the daemon is already connected, because sendCommand drops
        // commands while mgmtOut is null. Otherwise stopRequested makes manage send it once the
        // daemon connects.
        setState(VpnState.DISCONNECTING, null);
        synchronized (this) {
            stopRequested = true;
            sendCommand("signal SIGTERM");
        }
    }

    /**
     * Runs on its own thread for one daemon run. It waits for the daemon to connect, turns on
     * state and byte-count messages, then reads lines until the stream ends. An IOException is
     * only logged.
     */
    private void manage() {
        try {
            LocalSocket socket = mgmtServer.accept();
            // The lock is held from setting mgmtOut through the stop check, so a disconnect cannot
            // slip between them and be lost.
            synchronized (this) {
                mgmtOut = socket.getOutputStream();
                sendCommand("state on");
                sendCommand("bytecount 2");
                if (stopRequested)
                    sendCommand("signal SIGTERM");
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                processManagementLine(line);
            }
            socket.close();
        } catch (IOException e) {
            Log.i(TAG, "Management interface closed: " + e.getMessage());
        }
    }

    /**
     * Handles one line of the daemon's management interface.
     */
    void processManagementLine(String line) {
        // Only the prefixes listed here are acted on; other lines are ignored.
        if (line.startsWith(">HOLD:")) {
            sendCommand("hold release");
        } else if (line.startsWith(">PASSWORD:Need 'Auth'")) {
            // Both credentials go under the realm the daemon asked for, escaped for its command
            // syntax.
            sendCommand("username \"Auth\" " + DaemonExecutor.openVpnEscape(dataStorage.getSSLUsername()));
            sendCommand("password \"Auth\" " + DaemonExecutor.openVpnEscape(dataStorage.getSSLPassword()));
        } else if (line.startsWith(">PASSWORD:Verification Failed")) {
            // Only recorded here. When the daemon exits, the daemon thread reports ERROR with this
            // message.
            errorMessage = mContext.getString(R.string.state_auth_failed);
        } else if (line.startsWith(">PROXY:")) {
            // The host is field index 2 after splitting on commas, the third field of the prompt.
            sendCommand(proxyAnswer(line.split(",")[2]));
        } else if (line.startsWith(">STATE:")) {
            // >STATE:time,NAME,detail,...: the name onwards is what HomeFragment maps.
            String[] parts = line.substring(7).split(",", 2);
            // Example: for >STATE:t,CONNECTED,SUCCESS the limit of 2 gives parts[1] as
            // CONNECTED,SUCCESS. A line with no comma after the prefix is skipped.
            if (parts.length == 2)
                setState(HomeFragment.getLocalizedState(parts[1]), null);
        } else if (line.startsWith(">BYTECOUNT:")) {
            // Counts arrive as received,sent, and both are stored before the listener is told, so
            // it reads the new totals. Example: >BYTECOUNT:2048,512 stores 2048 received and 512
            // sent.
            String[] counts = line.substring(11).split(",");
            dataStorage.updateRecvBytes(Long.parseLong(counts[0].trim()));
            dataStorage.updateSentBytes(Long.parseLong(counts[1].trim()));
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (connectionHistoryChangeListener != null)
                        connectionHistoryChangeListener.onChanged(false);
                }
            });
        }
    }

    /** The system's proxy for the host, as the answer to ">PROXY:id,proto,host". */
    private String proxyAnswer(String host) {
        // Only the first HTTP proxy with a socket address is used. Direct or SOCKS entries lead to
        // proxy NONE.
        for (Proxy proxy : ProxySelector.getDefault().select(URI.create("https://" + host))) {
            if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
                InetSocketAddress address = (InetSocketAddress) proxy.address();
                return "proxy HTTP " + address.getHostString() + " " + address.getPort();
            }
        }
        return "proxy NONE";
    }

    /**
     * A silent no-op before the daemon connects and after closeManagement. A write error is only
     * logged.
     */
    private synchronized void sendCommand(String command) {
        if (mgmtOut == null)
            return;
        try {
            mgmtOut.write((command + "\n").getBytes("UTF-8"));
            mgmtOut.flush();
        } catch (IOException e) {
            Log.e(TAG, "Management command failed: " + e.getMessage());
        }
    }

    /**
     * Synchronized with sendCommand, so no command is half written when mgmtOut is dropped.
     */
    private synchronized void closeManagement() {
        try {
            mgmtServer.close();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage() + "");
        }
        mgmtOut = null;
    }

    /**
     * The state is stored at once on the calling thread, while the listener call is posted. The
     * listener field is read when the call is delivered, so one set or cleared in the meantime is
     * what counts.
     */
    private void setState(final VpnState state, final String msg) {
        dataStorage.setVpnState(state);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (vpnStateChangeListener != null)
                    vpnStateChangeListener.onStateChanged(state, msg);
            }
        });
    }

    /**
     * Synchronized, so two lines appended here at the same time do not overwrite each other in the
     * read-then-write of the stored log. The broadcast is limited to this app's own package.
     */
    private synchronized void appendLog(String line) {
        dataStorage.updateLogContent(dataStorage.getLogContent() + line + "\n");
        Intent intent = new Intent("calnovel.api.update.log.action");
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("calnovel.api.broadcast.message", line);
        mContext.sendBroadcast(intent);
    }
}
