package com.bralevex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.bralevex.vpn.activities.MainActivity;

import org.junit.Test;

public class StartTest extends AppTestBase {
    @Test
    public void appStartsOnHomeAndLoadsServers() throws Exception {
        MainActivity activity = startApp();
        waitFor("server list", () -> !dataStorage.getVpnServers().isEmpty() && !dataStorage.getInfoTitle().isEmpty());
        assertFalse(dataStorage.getSockServers().isEmpty());
        assertEquals("Maintenance on Sunday", dataStorage.getInfoTitle());
    }
}
