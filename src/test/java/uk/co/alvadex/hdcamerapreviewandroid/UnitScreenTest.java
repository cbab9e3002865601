package uk.co.alvadex.hdcamerapreviewandroid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import host.CameraUnit;
import host.Launcher;

/**
 * Runs screens against the stand-in unit started from stubs/unit.json, with Wi-Fi joined to its
 * network; a test may change the unit's state before it starts a screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UnitScreenTest {
    protected CameraUnit unit;
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void startUnit() throws Exception {
        unit = CameraUnit.start("stubs/unit.json");
        Launcher.joinWifi(unit.state.get("SSID").getAsString());
    }

    @After
    public void stopAll() {
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
        if (unit != null) {
            unit.close();
        }
    }

    protected <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        started.add(controller);
        return controller.get();
    }

    protected static void await(String what, BooleanSupplier done) throws InterruptedException {
        assertTrue("waited for " + what, Launcher.runUntil(done, 10000));
    }

    /** Waits until the unit has received a request holding that text. */
    protected void awaitRequest(String text) throws InterruptedException {
        await("a request with " + text, () -> lastRequest(text) != null);
    }

    protected String lastRequest(String text) {
        synchronized (unit.requests) {
            for (int i = unit.requests.size() - 1; i >= 0; i--) {
                if (unit.requests.get(i).contains(text)) {
                    return unit.requests.get(i);
                }
            }
        }
        return null;
    }

    /** Closes the unit, which drops every connection to it, and starts it again. */
    protected void restartUnit() throws Exception {
        unit.close();
        settle();
        unit = CameraUnit.start("stubs/unit.json");
    }

    /** The live threads whose names start with the prefix, less those given. */
    protected static Set<Thread> threads(String prefix, Set<Thread> less) {
        Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith(prefix) && thread.isAlive() && !less.contains(thread)) {
                threads.add(thread);
            }
        }
        return threads;
    }

    /** Runs the main looper for a while, so that replies on their way are handled. */
    protected static void settle() throws InterruptedException {
        Launcher.runUntil(() -> false, 300);
    }

    protected static boolean spinnerShowing() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** The alert dialog showing, other than a spinner; null where there is none. */
    protected static AlertDialog alert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog) && shown.get(i).isShowing()) {
                return (AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    protected static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    /** The rows of the screen's list, each "title = value". */
    protected static List<String> rows(Activity activity) {
        ListView list = activity.findViewById(R.id.listViewOfInfo);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + " = " + ((TextView) row.findViewById(R.id.value)).getText());
        }
        return rows;
    }

    protected static void clickRow(Activity activity, String title) {
        ListView list = activity.findViewById(R.id.listViewOfInfo);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).equals(title)) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no row " + title + " in " + rows(activity));
    }
}
