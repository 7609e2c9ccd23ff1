/*
 * Tests for the server list and info banner loaders and the Locations tab. The loaders are called
 * directly through doInBackground against the test server's data, and the tests check what ends up
 * in DataStorage. UI tests tap rows built through the list adapter and follow the account rules
 * through dialogs and view changes. One test decrypts fields of the raw server answer with MCrypt.
 */
package com.bralevex.vpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bralevex.vpn.AppTestBase;
import com.bralevex.vpn.R;
import com.calnovel.vpn.CommonUtils;
import com.calnovel.vpn.MCrypt;
import com.calnovel.vpn.VpnProtocol;
import com.calnovel.vpn.VpnServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;

public class LocationsTest extends AppTestBase {
    /**
     * Builds each row with a null convertView and joins title and note, giving for example
     * "Frankfurt|Free;" per row.
     */
    private static String rowTexts(ListView list) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            texts.append(((TextView) row.findViewById(R.id.vpn_item_title)).getText()).append('|')
                    .append(((TextView) row.findViewById(R.id.vpn_item_note)).getText()).append(';');
        }
        return texts.toString();
    }

    @Test
    public void locationsShowTheServersOfTheToggledProtocol() throws Exception {
        MainActivity activity = startApp();
        tap(activity, "Locations");
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The SSL list shows the vpn servers in this order with a Free or VIP note.
        assertEquals("Frankfurt|Free;New York|VIP;Tokyo|VIP;", rowTexts(list));
        View row = list.getAdapter().getView(0, null, list);
        assertNotNull(((android.widget.ImageView) row.findViewById(R.id.vpn_item_icon)).getBackground());

        tap(activity, "Home");
        // Switching to iPSEC selects a sock server and fills the list with sock servers, which
        // carry empty notes.
        tap(activity, "iPSEC");
        assertEquals("London", ((TextView) activity.findViewById(R.id.location_server_selected)).getText().toString());
        tap(activity, "Locations");
        list = (ListView) activity.findViewById(android.R.id.list);
        assertEquals("London|;Singapore|;", rowTexts(list));
    }

    @Test
    public void loadAllServersPrunesServersTheAnswerNoLongerLists() throws Exception {
        // Ids 99 and 98 are saved into the stored lists; the load must drop them because its
        // answer does not contain them.
        dataStorage.updateVpnServer("99", "Gone", "127.0.0.99", 1194, 0, "FR", 0, "");
        dataStorage.updateSockServer("98", "Gone too", "127.0.0.98", 8388, 1, "FR", 1090, "pw", 0);
        dataStorage.saveVpnServers();
        dataStorage.saveSockServers();

        // Called on the test thread, so onPostExecute and its UI refresh do not run.
        new LoadAllServers(dataStorage).doInBackground();

        // The keys are sorted so the check does not depend on map order.
        assertEquals("[1, 2, 3]", new java.util.TreeSet<>(dataStorage.getVpnServers().keySet()).toString());
        assertEquals("[1, 2]", new java.util.TreeSet<>(dataStorage.getSockServers().keySet()).toString());
        VpnServer london = dataStorage.getSockServers().get("1");
        // The answer carries localport and password encrypted, as the MCrypt test shows, so these
        // values show that the loader decrypted them.
        assertEquals(1080, london.localport);
        assertEquals("sock-pass-1", london.password);
        assertTrue(dataStorage.getLastUpdateServer() > 0);
    }

    @Test
    public void anUnsuccessfulAnswerLeavesStoredServersAlone() throws Exception {
        dataStorage.updateVpnServer("99", "Kept", "127.0.0.99", 1194, 0, "FR", 0, "");
        Files.delete(SERVER_DATA.resolve("servers.tsv")); // the server answers success 0

        LoadAllServers loader = new LoadAllServers(dataStorage);
        loader.doInBackground();

        // A failed answer must leave the stored servers and the zero update time untouched.
        assertFalse(loader.http_ok);
        assertEquals("Kept", dataStorage.getVpnServers().get("99").mName);
        assertEquals(0, dataStorage.getLastUpdateServer());
    }

    @Test
    public void infoBannerShowsItsContentAndClearsWhenTheServerHasNone() throws Exception {
        MainActivity activity = startApp();
        TextView title = (TextView) activity.findViewById(R.id.info_title);
        assertEquals("Maintenance on Sunday", title.getText().toString());
        activity.findViewById(R.id.info_layout).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("The New York server is down"));

        // Only the header line remains, so the server has no banner; the loader must clear the
        // stored title and content rather than keep the old ones.
        Files.write(SERVER_DATA.resolve("info.tsv"), "# title\tcontent\n".getBytes());
        new LoadNewInfo(dataStorage).doInBackground();
        assertEquals("", dataStorage.getInfoTitle());
        assertEquals("", dataStorage.getInfoContent());
    }

    @Test
    public void mcryptDecryptsWhatTheServerEncrypts() throws Exception {
        // The raw answer is fetched here; the second entry of servers2 is the Singapore sock
        // server.
        JSONObject answer = CommonUtils.getJSONObjectFromURL(LoadAllServers.url_all_servers);
        JSONObject sock = answer.getJSONArray("servers2").getJSONObject(1);
        MCrypt mCrypt = new MCrypt();
        assertEquals("Singapore", new String(mCrypt.decrypt(sock.getString("svname"))));
        assertEquals("sock-pass-2", new String(mCrypt.decrypt(sock.getString("password"))));
        assertEquals("1081", new String(mCrypt.decrypt(sock.getString("localport"))));
        try {
            // Dropping the first two characters damages the field, and decrypt must throw. The
            // AssertionError from the line below is an Error, not an Exception, so the catch does
            // not swallow it.
            mCrypt.decrypt(sock.getString("svname").substring(2));
            assertTrue("a damaged field must not decrypt", false);
        } catch (Exception expected) {
        }
    }

    /**
     * The row is built fresh from the adapter, and clicking its vpn_item runs the listener that
     * getView set on it.
     */
    private void tapRow(MainActivity activity, String name) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.contentEquals(((TextView) row.findViewById(R.id.vpn_item_title)).getText())) {
                row.findViewById(R.id.vpn_item).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void tappingARowFollowsTheAccountRules() throws Exception {
        MainActivity activity = startApp();
        tap(activity, "Locations");
        tapRow(activity, "Frankfurt"); // not logged in: login view
        assertTrue(shown(activity, R.id.login_btn));

        // The account is stored after start, so Home and then Locations are tapped to rebuild the
        // list with the new login.
        login("free", "free123", 0, "");
        tap(activity, "Home");
        tap(activity, "Locations");
        tapRow(activity, "New York"); // free account, VIP server: upgrade dialog
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.upgrade_request), shadowOf(dialog).getMessage().toString());
        // The dialog's positive button leads to the Upgrade view.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity, R.id.product_buy_btn));

        login("expired", "expired123", 1, "2020-01-31");
        tap(activity, "Locations");
        tapRow(activity, "Tokyo");
        assertEquals(activity.getString(R.string.expired_note), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // An expired VIP tapping a VIP server gets the expired note, and the selected SSL server
        // stays at id 1.
        assertEquals("1", dataStorage.getCurrentServer(VpnProtocol.SSL).id);

        tapRow(activity, "Frankfurt"); // free server: any account selects it and goes home
        assertTrue(shown(activity, R.id.connection_btn));

        login("vip", "vip123", 1, "2099-12-31");
        tap(activity, "Locations");
        tapRow(activity, "Tokyo");
        assertEquals("3", dataStorage.getCurrentServer(VpnProtocol.SSL).id);
        assertEquals("Tokyo", ((TextView) activity.findViewById(R.id.location_server_selected)).getText().toString());
        // A valid VIP selecting Tokyo returns to Home, and the Upgrade view is not shown.
        assertFalse(shown(activity, R.id.product_buy_btn));
    }
}
