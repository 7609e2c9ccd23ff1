package com.bralevex.vpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
import java.util.concurrent.Callable;

import appstore.Billing;
import standin.Host;

/**
 * Each test starts from fresh app singletons and a fresh copy of the stand-in server's data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final Path SERVER_DATA = Paths.get("target/server-data");
    protected DataStorage dataStorage;

    @Before
    public void resetAppAndServer() throws Exception {
        ReflectionHelpers.setStaticField(DataStorage.class, "dataStorage", null);
        ReflectionHelpers.setStaticField(VpnConnector.class, "vpnConnector", null);
        Billing.setPaidForTest(false);
        Files.createDirectories(SERVER_DATA);
        for (File f : new File("stubs/server/data").listFiles())
            Files.copy(f.toPath(), SERVER_DATA.resolve(f.getName()), StandardCopyOption.REPLACE_EXISTING);
        Host.startServer(SERVER_DATA);
        dataStorage = DataStorage.getInstance(RuntimeEnvironment.getApplication());
    }

    protected MainActivity startApp() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds (background tasks run meanwhile). */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(50);
        }
        assertTrue("timed out waiting for " + what, false);
    }

    protected void login(String username, String password, int vip, String endDate) {
        dataStorage.updateSSLAccount(username, password);
        dataStorage.updateAccountInfo(vip, endDate, 1, username + "@example.com");
        dataStorage.updateLastReloadAccount();
    }

    protected String serverData(String file) throws Exception {
        return new String(Files.readAllBytes(SERVER_DATA.resolve(file)), "UTF-8");
    }
}
