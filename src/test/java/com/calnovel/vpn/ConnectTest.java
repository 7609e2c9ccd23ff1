/*
 * Connection tests against the test daemon and server. The UI tests press the home button and wait
 * on DataStorage state, the devices.tsv registrations and the status texts. Other tests start
 * VpnActivity from connect(true), inject a refused login and a cross-thread error report, and feed
 * management lines straight to processManagementLine.
 */
package com.calnovel.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.bralevex.vpn.AppTestBase;
import com.bralevex.vpn.R;
import com.bralevex.vpn.activities.MainActivity;
import com.bralevex.vpn.activities.VpnActivity;
import com.calnovel.vpn.fragments.HomeFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

public class ConnectTest extends AppTestBase {
    @Test
    public void homeButtonConnectsAndDisconnects() throws Exception {
        login("vip", "vip123", 1, "2099-12-31");
        dataStorage.updateAccountInfo(1, "2099-12-31", 1, "old@example.com");
        makeAccountStale();
        // With a null prepare result the VPN counts as already permitted, so connecting does not
        // open the permission activity.
        ShadowVpnService.setPrepareResult(null);
        MainActivity activity = startApp();

        click(activity.findViewById(R.id.connection_btn));
        waitFor("the connection", () -> dataStorage.getVpnState() == VpnState.CONNECTED && dataStorage.getSentBytes() > 0);
        // Connecting registers the device on the server as username, address and protocol; the
        // failure message prints the whole file.
        assertTrue(serverData("devices.tsv"), serverData("devices.tsv").contains("vip\t127.0.0.11\tSSL\t"));
        // Once connected, the status text shows the elapsed time as hh:mm:ss.
        waitFor("the duration", () -> text(activity, R.id.status_state).matches("\\d\\d:\\d\\d:\\d\\d"));
        waitFor("the traffic", () -> !text(activity, R.id.status_sent_values).equals("0 B"));
        waitFor("the daemon's log", () -> dataStorage.getLogContent().contains("Initialization Sequence Completed"));
        // the traffic report ran the account check against the server
        waitFor("the account check", () -> dataStorage.getAccountEmail().equals("vip@example.com"));

        click(activity.findViewById(R.id.connection_btn));
        // Disconnecting must both return to IDLE and remove the user's row from devices.tsv.
        waitFor("the disconnection", () -> dataStorage.getVpnState() == VpnState.IDLE && !serverData("devices.tsv").contains("vip\t"));
        assertEquals(activity.getString(R.string.state_noprocess), text(activity, R.id.status_state));
        assertEquals(0, dataStorage.getConnectionTime());
    }

    @Test
    public void vpnActivityAsksForPermissionAndDisconnectsWhenRefused() throws Exception {
        // connect(true) only starts VpnActivity with the action and no-PIE extras, and leaves the
        // state at IDLE.
        VpnConnector.getInstance(RuntimeEnvironment.getApplication()).connect(true);
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VpnActivity.class.getName(), request.getComponent().getClassName());
        assertEquals("connect", request.getStringExtra("calnovel.api.action"));
        assertEquals("yes", request.getStringExtra("calnovel.api.force_no_pie"));
        assertEquals(VpnState.IDLE, dataStorage.getVpnState());

        // The state is set to CONNECTING by hand so that the refusal is seen to bring it back to
        // IDLE.
        dataStorage.setVpnState(VpnState.CONNECTING);
        VpnActivity activity = Robolectric.buildActivity(VpnActivity.class, request).setup().get();
        Intent permission = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The permission request is answered with RESULT_CANCELED, which must finish the activity.
        shadowOf(activity).receiveResult(permission, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertEquals(VpnState.IDLE, dataStorage.getVpnState());
    }

    @Test
    public void refusedDaemonLoginShowsTheErrorDialog() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        MainActivity activity = startApp();
        // no account stored: the daemon gets empty credentials and refuses them
        VpnConnector.getInstance(activity).connect(false);
        waitFor("the refusal", () -> dataStorage.getVpnState() == VpnState.ERROR);
        waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.state_auth_failed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(dataStorage.getLogContent().contains("AUTH_FAILED"));

        // an error reported from another thread shows its dialog too
        HomeFragment home = (HomeFragment) activity.getFragmentManager().findFragmentById(R.id.frame_container);
        // reloadVpnStatus is called off the main thread. The dialog appears only after the main
        // looper is idled, so the call posts its UI work to the main thread.
        Thread reporter = new Thread(() -> home.reloadVpnStatus(VpnState.ERROR, "Connection reset"));
        reporter.start();
        reporter.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connection reset", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void settingsLocalPortReachesTheDaemon() throws Exception {
        login("vip", "vip123", 1, "2099-12-31");
        // Local port binding is switched on, with the port stored as the string "50000".
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("lportbinding", true).putString("lportforbind", "50000").commit();
        ShadowVpnService.setPrepareResult(null);
        VpnConnector connector = VpnConnector.getInstance(startApp());
        connector.connect(false);
        waitFor("the connection", () -> dataStorage.getVpnState() == VpnState.CONNECTED);
        // The daemon writes the bound port to the log; on failure the message shows the whole log.
        assertTrue(dataStorage.getLogContent(), dataStorage.getLogContent().contains("Local port: 50000"));
        connector.disconnect();
        waitFor("the disconnection", () -> dataStorage.getVpnState() == VpnState.IDLE);
    }

    @Test
    public void managementLinesSetStatesAndTraffic() throws Exception {
        VpnConnector connector = VpnConnector.getInstance(RuntimeEnvironment.getApplication());
        // Single-element array and StringBuilder so the lambdas can record calls.
        final int[] traffic = {0};
        final StringBuilder heard = new StringBuilder();
        connector.setOnConnectionHistoryChangeListener(recentlyError -> traffic[0]++);
        connector.setOnVpnStateChangeListener((state, msg) -> heard.append(state).append(' '));
        // Each management line is paired with the state it must produce: RECONNECTING counts as
        // CONNECTING and EXITING as DISCONNECTING.
        String[][] states = {
                {">STATE:1700000000,RESOLVE,,,", "CONNECTING"},
                {">STATE:1700000001,CONNECTED,SUCCESS,10.8.0.2,127.0.0.11", "CONNECTED"},
                {">STATE:1700000002,RECONNECTING,ping-restart,,", "CONNECTING"},
                {">STATE:1700000003,EXITING,SIGTERM,,", "DISCONNECTING"},
        };
        for (String[] line : states) {
            connector.processManagementLine(line[0]);
            // The stored state changes at once, while the listeners below run only after the main
            // looper is idled.
            assertEquals(line[0], line[1], dataStorage.getVpnState().name());
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CONNECTING CONNECTED CONNECTING DISCONNECTING ", heard.toString());

        // The first BYTECOUNT value goes to received bytes (5120), the second to sent bytes
        // (1048576), and the history listener fires once.
        connector.processManagementLine(">BYTECOUNT:5120,1048576");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5120, dataStorage.getRecvBytes());
        assertEquals(1048576, dataStorage.getSentBytes());
        assertEquals(1, traffic[0]);
    }
}
