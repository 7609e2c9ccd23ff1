/*
 * Account tests through the UI. submitLogin fills the login form and presses its button. The tests
 * then wait on DataStorage for the server's answer: a refused or accepted login, account reloads
 * from the Account view, its menu and its swipe refresh, and a logout that stops a running VPN.
 */
package com.calnovel.vpn.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.Menu;
import android.widget.TextView;

import com.bralevex.vpn.AppTestBase;
import com.bralevex.vpn.R;
import com.bralevex.vpn.activities.MainActivity;
import com.calnovel.vpn.AccountType;
import com.calnovel.vpn.VpnState;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

public class AccountTest extends AppTestBase {
    private void submitLogin(MainActivity activity, String username, String password) {
        ((TextView) activity.findViewById(R.id.login_username_edit)).setText(username);
        ((TextView) activity.findViewById(R.id.login_pw_edit)).setText(password);
        click(activity.findViewById(R.id.login_btn));
    }

    @Test
    public void loginViewTellsEmptyAndRefusedApartAndLogsIn() throws Exception {
        MainActivity activity = startApp();
        // A logout is flagged before Login is tapped; the final check shows that a successful
        // login clears this flag.
        dataStorage.setLogout(true);
        tap(activity, "Login");

        submitLogin(activity, "vip", "");
        // An empty password is rejected locally with a toast.
        assertEquals(activity.getString(R.string.error_login_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(0, dataStorage.getLastReloadAccount()); // nothing was sent

        submitLogin(activity, "vip", "wrong");
        // A refused login still stamps the reload time, so the test waits on that before the
        // toast.
        waitFor("the refusal", () -> dataStorage.getLastReloadAccount() > 0);
        waitFor("the refusal toast", () -> activity.getString(R.string.error_login_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dataStorage.isLogin());

        submitLogin(activity, "vip", "vip123");
        waitFor("the login", () -> dataStorage.isLogin() && shown(activity, R.id.connection_btn));
        assertEquals(AccountType.VIP, dataStorage.getAccountType());
        assertEquals("vip@example.com", dataStorage.getAccountEmail());
        assertFalse(dataStorage.getLogout());
    }

    @Test
    public void accountViewReloadsWhatTheServerSays() throws Exception {
        // VIP level 0 and an old email are stored while the server knows this user as VIP, so
        // opening a stale Account view must reload both.
        login("vip", "vip123", 0, "");
        dataStorage.updateAccountInfo(0, "", 0, "old@example.com");
        makeAccountStale();
        MainActivity activity = startApp();
        tap(activity, "Account"); // stale: reloads on open
        waitFor("the VIP account", () -> dataStorage.getAccountType() == AccountType.VIP);
        assertEquals("vip@example.com", dataStorage.getAccountEmail());
        tap(activity, "Account");
        assertEquals("VIP", text(activity, R.id.account_username_type));
        assertEquals(activity.getString(R.string.account_end_date_unlimited), text(activity, R.id.account_enddate_value));
        assertEquals("Active", text(activity, R.id.account_status_value));

        dataStorage.updateSSLAccount("expired", "expired123");
        // Selecting the menu item with id Menu.FIRST reloads the account, now under the expired
        // credentials.
        selectMenuItem(activity, Menu.FIRST);
        waitFor("the expired account", () -> dataStorage.getAccountType() == AccountType.VIP_Expired);
        tap(activity, "Account");
        assertEquals("2020-01-31(Expired)", text(activity, R.id.account_enddate_value));
        assertTrue(shown(activity, R.id.noteContent));

        dataStorage.updateSSLAccount("expired", "wrong");
        Fragment account = activity.getFragmentManager().findFragmentById(R.id.frame_container);
        ((AccountFragment) account).onRefresh(); // the swipe
        waitFor("the refusal", () -> !dataStorage.isLogin());
        // Refused credentials log the user out and reset the account type to UNDEFINED.
        assertEquals(AccountType.UNDEFINED, dataStorage.getAccountType());

        // The improve button leads to the Upgrade view.
        click(activity.findViewById(R.id.improve_btn));
        assertTrue(shown(activity, R.id.product_buy_btn));
    }

    @Test
    public void logoutStopsTheVpnAndReleasesTheDevice() throws Exception {
        login("vip", "vip123", 1, "2099-12-31");
        ShadowVpnService.setPrepareResult(null);
        MainActivity activity = startApp();
        click(activity.findViewById(R.id.connection_btn));
        waitFor("the connection", () -> dataStorage.getVpnState() == VpnState.CONNECTED);
        assertTrue(serverData("devices.tsv").contains("vip\t127.0.0.11\tSSL"));

        tap(activity, "Logout");
        // Logout must stop the VPN and remove the device row from the server.
        waitFor("the release", () -> dataStorage.getVpnState() == VpnState.IDLE && !serverData("devices.tsv").contains("vip\t"));
        assertFalse(dataStorage.isLogin());
        assertTrue(shown(activity, R.id.connection_btn));
    }
}
