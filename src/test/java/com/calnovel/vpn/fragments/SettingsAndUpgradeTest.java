package com.calnovel.vpn.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.bralevex.vpn.AppTestBase;
import com.bralevex.vpn.R;
import com.bralevex.vpn.activities.LogWindow;
import com.bralevex.vpn.activities.MainActivity;
import com.calnovel.vpn.AccountType;
import com.calnovel.vpn.DaemonExecutor;
import com.calnovel.vpn.VpnState;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;

import appstore.Billing;

public class SettingsAndUpgradeTest extends AppTestBase {
    @Test
    public void settingsReachTheDaemonConfigAndTheLogWindow() throws Exception {
        login("vip", "vip123", 1, "2099-12-31");
        ShadowVpnService.setPrepareResult(null);
        MainActivity activity = startApp();
        tap(activity, "Settings");
        tap(activity, "Show log window");
        tap(activity, "Use system proxy");
        tap(activity, "Bind a local port");
        tap(activity, "Local port");
        AlertDialog portDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) portDialog.findViewById(android.R.id.edit)).setText("5000");
        portDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        tap(activity, "Home");
        click(activity.findViewById(R.id.connection_btn));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LogWindow.class.getName(), started.getComponent().getClassName());
        waitFor("the connection", () -> dataStorage.getVpnState() == VpnState.CONNECTED);
        String config = new String(Files.readAllBytes(Paths.get(DaemonExecutor.getConfigFilePath(RuntimeEnvironment.getApplication()))));
        assertTrue(config.contains("lport 5000\n"));
        assertFalse(config.contains("management-query-proxy"));
        click(activity.findViewById(R.id.connection_btn));
        waitFor("the disconnection", () -> dataStorage.getVpnState() == VpnState.IDLE);
    }

    @Test
    public void anUnpaidPurchaseChangesNothing() throws Exception {
        MainActivity activity = startApp();
        tap(activity, "Upgrade");
        tap(activity, "Buy"); // logged out: the login view
        assertTrue(shown(activity, R.id.login_btn));

        login("free", "free123", 0, "");
        String accounts = serverData("accounts.tsv");
        tap(activity, "Home");
        tap(activity, "Upgrade");
        tap(activity, "Buy");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(AccountType.FREE, dataStorage.getAccountType());
        assertEquals(accounts, serverData("accounts.tsv"));
    }

    @Test
    public void aPaidPurchaseIsVerifiedAndRenewsTheAccount() throws Exception {
        Billing.setPaidForTest(true);
        login("free", "free123", 0, "");
        MainActivity activity = startApp();
        tap(activity, "Upgrade");
        tap(activity, "Buy"); // the first product: one month
        String endDate = LocalDate.now().plusMonths(1).toString();
        waitFor("the renewal", () -> dataStorage.getAccountType() == AccountType.VIP);
        assertEquals(endDate, dataStorage.getAccountEnddate());
        assertTrue(serverData("accounts.tsv").contains("free\tfree123\t1\t" + endDate + "\t"));
        waitFor("the home view", () -> shown(activity, R.id.connection_btn));
    }
}
