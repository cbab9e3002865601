package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import uk.co.alvadex.hdcamerapreviewandroid.MainActivity;
import uk.co.alvadex.hdcamerapreviewandroid.R;

/**
 * Stand-in for the phone that hosts the app: Robolectric plays Android. main starts the stand-in
 * unit from a state file (stubs/unit.json unless one is named), reports Wi-Fi joined to the
 * unit's network and starts MainActivity as the launcher does. It runs the main looper through
 * the first exchanges (unitInfo, then status and blRegList) and prints what the main screen
 * shows; the unit prints its side of the exchange.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        System.setProperty("unit.state", args.length > 0 ? args[0] : "stubs/unit.json");
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        // Started here, inside Robolectric's sandbox, where the app's classes run.
        CameraUnit unit = CameraUnit.start(System.getProperty("unit.state"));
        joinWifi(unit.state.get("SSID").getAsString());
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runUntil(() -> unit.requests.stream().anyMatch(request -> request.contains("\"blRegList\"")), 10000);
        runUntil(() -> false, 500);
        System.out.println(describe(activity));
        unit.close();
    }

    /** Reports Wi-Fi enabled and joined to the network of that name. */
    public static void joinWifi(String ssid) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration network = new WifiConfiguration();
        network.SSID = "\"" + ssid + "\"";
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setNetworkId(wifi.addNetwork(network));
        shadowOf(wifi).setConnectionInfo(info);
    }

    /**
     * Runs the main looper, as the phone does, until done is true or the time is up; says which.
     */
    public static boolean runUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** The buttons and icons shown on the video, the dialogs showing and the last toast. */
    public static String describe(Activity activity) {
        List<String> buttons = new ArrayList<>();
        List<String> icons = new ArrayList<>();
        ViewGroup frame = activity.findViewById(R.id.surface_frameLayout);
        for (int i = 0; i < frame.getChildCount(); i++) {
            View view = frame.getChildAt(i);
            if (view.getVisibility() == View.VISIBLE && view.getBackground() != null) {
                String name = activity.getResources().getResourceEntryName(shadowOf(view.getBackground()).getCreatedFromResId());
                (view instanceof Button ? buttons : icons).add(name);
            }
        }
        List<String> dialogs = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                dialogs.add(dialog instanceof ProgressDialog ? "spinner"
                        : dialog instanceof AlertDialog ? "\"" + shadowOf((AlertDialog) dialog).getTitle() + "\"" : "dialog");
            }
        }
        return "main screen: buttons " + buttons + ", icons " + icons + ", dialogs " + dialogs
                + ", last toast " + (ShadowToast.getTextOfLatestToast() == null ? "none" : "\"" + ShadowToast.getTextOfLatestToast() + "\"");
    }
}
