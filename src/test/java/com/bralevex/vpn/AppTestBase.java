/*
 * Base class for the Robolectric app tests. Before each test it drops the DataStorage and
 * VpnConnector singletons, clears the billing paid flag, refreshes the server data directory from
 * stubs/server/data and starts the server on it. Its helpers drive the UI by running the main
 * looper after each action, and waitFor polls a condition while background tasks finish. login
 * writes an account straight into DataStorage without any network call.
 */
package com.bralevex.vpn;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bralevex.vpn.activities.MainActivity;
import com.calnovel.vpn.DataStorage;
import com.calnovel.vpn.VpnConnector;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.Callable;

import appstore.Billing;
import standin.Host;
import standin.StartApp;

/**
 * Each test starts from fresh app singletons and a fresh copy of the stand-in server's data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The path is relative to the working directory. Tests that delete or rewrite files here, such
     * as servers.tsv or info.tsv, change only this copy.
     */
    protected static final Path SERVER_DATA = Paths.get("target/server-data");
    protected DataStorage dataStorage;

    @Before
    public void resetAppAndServer() throws Exception {
        // Clearing the private static instance fields makes getInstance build new objects, so no
        // state carries over between tests. The field names must match the classes' fields
        // exactly, or reflection fails at run time.
        ReflectionHelpers.setStaticField(DataStorage.class, "dataStorage", null);
        ReflectionHelpers.setStaticField(VpnConnector.class, "vpnConnector", null);
        Billing.setPaidForTest(false);
        Files.createDirectories(SERVER_DATA);
        // REPLACE_EXISTING restores any file a previous test changed or deleted; a file that
        // exists only in SERVER_DATA stays. listFiles returns null if the stub directory is
        // missing, which ends in a NullPointerException.
        for (File f : new File("stubs/server/data").listFiles())
            Files.copy(f.toPath(), SERVER_DATA.resolve(f.getName()), StandardCopyOption.REPLACE_EXISTING);
        Host.linkPing();
        Host.startServer(SERVER_DATA);
        // Fetched after the reset, so this is the same fresh instance the app gets from the
        // application context.
        dataStorage = DataStorage.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Starts the app as the launcher does and waits for its loaders. */
    protected MainActivity startApp() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both timestamps become positive only after the server and info loaders have stored their
        // answers.
        waitFor("the start-up loaders", () -> dataStorage.getLastUpdateServer() > 0 && dataStorage.getLastReloadInfo() > 0);
        // their onPostExecute refreshes the home tab with the loaded server and banner
        waitFor("the refreshed home tab", () -> text(activity, R.id.info_title).equals(dataStorage.getInfoTitle())
                && !text(activity, R.id.location_server_selected).equals(activity.getString(R.string.selected_location_null)));
        return activity;
    }

    /** Runs the main looper until the condition holds (background tasks run meanwhile). */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // 20-second deadline. Each round advances the main looper by 50 ms, then sleeps 50 ms of
        // real time so background threads can progress.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call())
                return;
            Thread.sleep(50);
        }
        assertTrue("timed out waiting for " + what, false);
    }

    protected static void click(View view) {
        view.performClick();
        // Running the idle main looper runs whatever the click posted before the test checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Makes the stored account due for its reload from the server. */
    protected void makeAccountStale() {
        // commit() writes synchronously, so the zero is in place before the app next reads the
        // key.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("calnovel.last_reload_account", 0).commit();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    protected static void tap(Activity activity, String text) {
        // The lookup covers the whole decor view. The assertion reports a missing label clearly
        // rather than failing later with a NullPointerException.
        View view = StartApp.findText(activity.getWindow().getDecorView(), text);
        assertNotNull("nothing shows " + text, view);
        StartApp.tap(view);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an options-menu item the way the action bar does, through the activity. */
    protected static void selectMenuItem(Activity activity, int itemId) {
        // The PopupMenu only provides an empty Menu. onCreatePanelMenu fills it with the
        // activity's own options, so findItem sees the real items.
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void login(String username, String password, int vip, String endDate) {
        dataStorage.updateSSLAccount(username, password);
        dataStorage.updateAccountInfo(vip, endDate, 1, username + "@example.com");
        // Stamping the reload time marks the account as fresh; makeAccountStale undoes this.
        dataStorage.updateLastReloadAccount();
    }

    protected String serverData(String file) throws Exception {
        // Reads the server's working copy, for example devices.tsv, to check what the app
        // registered there.
        return new String(Files.readAllBytes(SERVER_DATA.resolve(file)), "UTF-8");
    }
}
