package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bralevex.vpn.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The device and its launcher, for the README's start command: Robolectric (the host here) opens
 * MainActivity as a launcher does, with the stand-in API server over stubs/server/data. Then it
 * does what -Dsteps lists (separated by ';'), as a user would: "Text" taps the view or dialog
 * button showing that text, "#id" taps the view with that id, "#id=value" types into it,
 * "menu:Title" picks an options-menu item, "wait" lets background work go on, "back" closes an
 * activity the app started (such as LogWindow). After the start and
 * after each step it prints the texts on screen and writes target/screen-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final Deque<Activity> shownBelow = new ArrayDeque<>();
    private Activity activity;
    private Dialog shownDialog;
    private CharSequence shownToast;

    @Test
    public void start() throws Exception {
        Host.linkPing();
        Host.startServer(Paths.get("stubs/server/data"));
        ShadowVpnService.setPrepareResult(null); // the user allowed this app's VPN before
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        show(0, "start");
        String[] steps = System.getProperty("steps", "").split(";");
        for (int i = 0; i < steps.length; i++) {
            if (steps[i].trim().isEmpty())
                continue;
            step(steps[i].trim());
            settle();
            show(i + 1, steps[i].trim());
        }
    }

    private void step(String step) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        if (step.equals("wait"))
            return;
        if (step.equals("back")) { // closes an activity the app started, back to the one below
            activity.finish();
            activity = shownBelow.pop();
            return;
        }
        if (step.startsWith("menu:")) {
            Menu menu = new PopupMenu(activity, null).getMenu();
            activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (step.substring(5).contentEquals(item.getTitle())) {
                    activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                    return;
                }
            }
            throw new IllegalArgumentException("No menu item " + step);
        }
        if (step.startsWith("#")) {
            String[] parts = step.substring(1).split("=", 2);
            View view = root.findViewById(activity.getResources().getIdentifier(parts[0], "id", activity.getPackageName()));
            if (view == null)
                throw new IllegalArgumentException("No view " + step);
            if (parts.length == 2)
                ((TextView) view).setText(parts[1]);
            else
                view.performClick();
            return;
        }
        View view = findText(root, step);
        if (view == null)
            throw new IllegalArgumentException("Nothing shows " + step);
        tap(view);
    }

    /** Taps a view as a finger does: its nearest clickable parent takes it, or the list it is a row of. */
    public static void tap(View view) {
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AbsListView) {
                AbsListView list = (AbsListView) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The first visible view that shows the text, or null. */
    public static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Lets the app's background work finish: the loaders, the API calls, the daemon. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    private void show(int n, String step) throws Exception {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("[started] " + started);
            if (started.getComponent() != null && started.getComponent().getPackageName().equals(activity.getPackageName())) {
                Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                shownBelow.push(activity);
                activity = Robolectric.buildActivity(type, started).setup().get();
            }
        }
        System.out.println("=== screen " + n + " (" + step + ") ===");
        View root = activity.getWindow().getDecorView();
        printTexts(root, "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            if (dialog != shownDialog)
                System.out.println("[dialog]");
            shownDialog = dialog;
            printTexts(dialog.getWindow().getDecorView(), "  ");
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && toast != shownToast)
            System.out.println("[toast] " + toast);
        shownToast = toast;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen-" + n + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        String checked = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") : "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 || !checked.isEmpty())
            System.out.println(indent + checked + (view instanceof TextView ? ((TextView) view).getText() : ""));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i), indent);
    }
}
