/*
 * Three smoke tests. The first walks every tab of a running app while capturing System.err and
 * fails on any printed exception or logged throwable. The second checks that the log view shares
 * and clears the stored log. The third compares every R.java id against the resources built into
 * the package.
 */
package com.bralevex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.widget.TextView;

import com.bralevex.vpn.activities.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import standin.StartApp;

public class StartTest extends AppTestBase {
    @Test
    public void appOpensHomeAndEveryTabAndView() throws Exception {
        // A logged-in VIP account is stored before start so the walk can reach Account and Logout.
        login("vip", "vip123", 1, "2099-12-31");
        PrintStream err = System.err;
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        // Autoflush keeps every stack trace written to stderr in the buffer before it is
        // inspected.
        System.setErr(new PrintStream(errors, true));
        try {
            MainActivity activity = startApp();
            assertTrue(shown(activity, R.id.connection_btn));
            assertEquals("Frankfurt", ((TextView) activity.findViewById(R.id.location_server_selected)).getText().toString());
            tap(activity, "Locations");
            waitFor("server rows", () -> StartApp.findText(activity.getWindow().getDecorView(), "Tokyo") != null);
            tap(activity, "Upgrade");
            assertTrue(shown(activity, R.id.product_buy_btn));
            tap(activity, "Account");
            assertTrue(shown(activity, R.id.account_email_value));
            tap(activity, "Log");
            assertTrue(shown(activity, R.id.log_message));
            tap(activity, "Settings");
            assertNotNull(StartApp.findText(activity.getWindow().getDecorView(), "Show log window"));
            tap(activity, "Logout");
            // After Logout, the Login entry is offered.
            tap(activity, "Login");
            assertTrue(shown(activity, R.id.login_btn));
            tap(activity, "Home");
            assertTrue(shown(activity, R.id.connection_btn));
        } finally {
            // Restored in finally, so later tests get the real stderr even if an assertion here
            // fails.
            System.setErr(err);
        }
        // Catches any exception the app printed to stderr; the loop below also fails on log
        // entries that carry a throwable.
        assertTrue(errors.toString(), !errors.toString().contains("Exception"));
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertTrue(item.tag + ": " + item.msg, item.throwable == null);
    }

    @Test
    public void logViewClearsAndSharesTheLog() throws Exception {
        // The log is seeded before start so the Log view opens with this text.
        dataStorage.updateLogContent("State: CONNECTED\n");
        MainActivity activity = startApp();
        tap(activity, "Log");
        TextView log = (TextView) activity.findViewById(R.id.log_message);
        assertEquals("State: CONNECTED\n", log.getText().toString());

        selectMenuItem(activity, R.id.send);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual share intent, whose text must be the whole log.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("State: CONNECTED\n", share.getStringExtra(Intent.EXTRA_TEXT));

        selectMenuItem(activity, R.id.clearlog);
        // Clearing has to empty both the stored log and the TextView that is already on screen.
        assertEquals("", dataStorage.getLogContent());
        assertEquals("", log.getText().toString());
    }

    /** Every R.java id that names a built resource is that resource's id. */
    @Test
    public void builtResourcesKeepTheIdsOfRJava() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        for (Class<?> type : R.class.getClasses()) {
            for (Field field : type.getFields()) {
                // Styleable int fields are indices into attribute arrays, not resource ids, so
                // that class is skipped along with every non-int field.
                if (field.getType() != int.class || type == R.styleable.class)
                    continue;
                // getIdentifier returns 0 when no resource of that type and name exists in the
                // package; such fields are not compared.
                int built = resources.getIdentifier(field.getName(), type.getSimpleName(), "com.bralevex.vpn");
                if (built != 0) {
                    assertEquals(type.getSimpleName() + "." + field.getName(), field.getInt(null), built);
                    checked++;
                }
            }
        }
        // The lower bound stops the test from passing when the lookup finds almost nothing.
        assertTrue("only " + checked + " resources found", checked > 360);
    }
}
