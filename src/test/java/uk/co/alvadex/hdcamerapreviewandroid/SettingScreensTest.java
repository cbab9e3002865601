/*
 * Drives the camera-details, Bluetooth, HDMI and video-quality screens under Robolectric against
 * the unit that UnitScreenTest starts before each test, and checks three things after each step:
 * the rows the screen lists, the JSON requests the unit received and their order, and the unit's
 * state or the latest toast. Each test starts a screen and runs the main looper until a reply
 * shows on screen. It then taps a row and, where the screen asks, confirms its alert. Some tests
 * edit unit.state after the list has loaded so that the next command is refused, and one restarts
 * the unit to drop the connection. Requests are matched by substring, so quoted names such as
 * "videoMode" keep one command from matching a longer one.
 */
package uk.co.alvadex.hdcamerapreviewandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class SettingScreensTest extends UnitScreenTest {

    /**
     * An Integer value goes in as a number. Any other value is cast to String, so a value of
     * another type throws ClassCastException, and null goes in as a null String.
     */
    private static Intent with(Class<?> screen, String name, Object value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        return value instanceof Integer ? intent.putExtra(name, (Integer) value) : intent.putExtra(name, (String) value);
    }

    /**
     * Taps the row and presses the positive button of the alert the tap opened; if none opened,
     * alert() gives null and this throws NullPointerException. It then runs the posted work at
     * once and waits up to ten seconds for a request holding the given text.
     */
    private void clickAndConfirm(Activity activity, String row, String request) throws Exception {
        clickRow(activity, row);
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        awaitRequest(request);
    }

    @Test
    public void cameraDetailsShowVersionThenInfoOfThatCamera() throws Exception {
        CameraDetailsActivity activity = start(CameraDetailsActivity.class, with(CameraDetailsActivity.class, "id", 2));
        // The info rows come after the version rows, so seeing the cable row means both replies
        // have been shown; a blank " = " row divides the two groups.
        await("the info rows", () -> rows(activity).contains("PCB Cable = C2"));
        List<String> rows = rows(activity);
        assertEquals(List.of("Camera Type = 2", "Camera FPGA Version = 14", "Camera Firmware Version = 3.2.0", " = ", "Layout = 2"), rows.subList(0, 5));
        assertTrue(rows.contains("Cable Length = 200 cm"));
        assertTrue(rows.contains("Serial = 120346"));
        // Both requests carry the id from the intent, cameraVersion first and then cameraInfo.
        assertEquals(List.of("{ \"command\": \"cameraVersion\", \"id\": 2 }", "{ \"command\": \"cameraInfo\", \"id\": 2 }"), unit.requests);
    }

    @Test
    public void cameraDetailsOfAnUnknownCameraToastTheMessage() throws Exception {
        CameraDetailsActivity activity = start(CameraDetailsActivity.class, with(CameraDetailsActivity.class, "id", 9));
        // Waiting for the second request and then settling lets the refusal reach the screen, and
        // its message becomes the latest toast.
        await("the info reply", () -> unit.requests.size() == 2);
        settle();
        assertEquals("No camera with id 9", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(activity).size());
    }

    /** Each row of the Bluetooth list: its icon, then its title and value. */
    private static List<String> bluetoothRows(BluetoothActivity activity) {
        ListView list = activity.findViewById(R.id.listViewOfInfo);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a new row view each time, so no view is
            // reused between rows.
            View row = list.getAdapter().getView(i, null, list);
            Drawable icon = ((ImageView) row.findViewById(R.id.imageView)).getDrawable();
            TextView title = row.findViewById(R.id.title);
            // A row with no icon is a header when its title is grey and "?" otherwise. An icon
            // made from R.drawable.minus gives "minus" and any other icon gives "plus", so the
            // paired Audio row reads "minus Audio (00:1A:7D:DA:71:13) = Connected  >".
            String kind = icon == null ? (title.getCurrentTextColor() == Color.GRAY ? "header" : "?")
                    : shadowOf(icon).getCreatedFromResId() == R.drawable.minus ? "minus" : "plus";
            rows.add(kind + " " + title.getText() + " = " + ((TextView) row.findViewById(R.id.value)).getText());
        }
        return rows;
    }

    @Test
    public void bluetoothListsPairedThenAvailableAndPairsAndUnpairs() throws Exception {
        BluetoothActivity activity = start(BluetoothActivity.class, with(BluetoothActivity.class, "FirmwareVersion", "1.3.58.1"));
        await("the scan's end", () -> alert() != null);
        assertEquals(List.of("{ \"command\": \"blRegList\" }", "{ \"command\": \"OBDScan\" }", "{ \"command\": \"blScan\" }"), unit.requests);
        // Paired devices come first. Among the available devices, the OBD result is listed ahead
        // of the blScan result.
        assertEquals(List.of("header Paired devices = ", "minus Audio (00:1A:7D:DA:71:13) = Connected  >",
                "header Available devices = ", "plus OBD (00:1A:7D:DA:71:15) = Available  >",
                "plus Display (00:1A:7D:DA:71:14) = Available  >"), bluetoothRows(activity));
        alert().dismiss();

        clickAndConfirm(activity, "Display (00:1A:7D:DA:71:14)", "blRegAdd");
        // Pairing sends the device's id and type. After the reload, Display is listed as paired
        // but not connected, and the unit's second device entry is marked paired.
        assertEquals("{ \"command\": \"blRegAdd\", \"id\": \"00:1A:7D:DA:71:14\", \"type\": \"Display\" }", lastRequest("blRegAdd"));
        await("the reloaded list", () -> bluetoothRows(activity).contains("minus Display (00:1A:7D:DA:71:14) = Not Connected  >"));
        assertTrue(unit.state.getAsJsonArray("devices").get(1).getAsJsonObject().get("paired").getAsBoolean());
        alert().dismiss();

        // Unpairing moves Audio back to the available section, with a plus icon.
        clickAndConfirm(activity, "Audio (00:1A:7D:DA:71:13)", "blRegRemove");
        await("the reloaded list", () -> bluetoothRows(activity).contains("plus Audio (00:1A:7D:DA:71:13) = Available  >"));
        assertFalse(unit.state.getAsJsonArray("devices").get(0).getAsJsonObject().get("paired").getAsBoolean());
    }

    @Test
    public void bluetoothBefore1_3_58SkipsOBDScanAndScanStartsAgain() throws Exception {
        BluetoothActivity activity = start(BluetoothActivity.class, with(BluetoothActivity.class, "FirmwareVersion", "1.3.57.9"));
        await("the scan's end", () -> alert() != null);
        assertEquals(List.of("{ \"command\": \"blRegList\" }", "{ \"command\": \"blScan\" }"), unit.requests);
        alert().dismiss();

        View scan = activity.getWindow().getDecorView().findViewById(R.id.scanButton);
        assertEquals("SCAN", ((TextView) scan).getText().toString());
        // Pressing SCAN sends two more requests, which brings the count from two to four.
        scan.performClick();
        await("the scan again", () -> unit.requests.size() == 4);

        // Parts compare as numbers: 1.3.100 is after 1.3.58.
        start(BluetoothActivity.class, with(BluetoothActivity.class, "FirmwareVersion", "1.3.100.0"));
        awaitRequest("OBDScan");
    }

    @Test
    public void bluetoothRefusedPairingToastsTheMessage() throws Exception {
        BluetoothActivity activity = start(BluetoothActivity.class, with(BluetoothActivity.class, "FirmwareVersion", "1.3.58.1"));
        await("the scan's end", () -> alert() != null);
        alert().dismiss();
        // Removing the Display entry from the unit after the list has loaded leaves the row on
        // screen, but blRegAdd then finds no such device and the unit refuses it.
        unit.state.getAsJsonArray("devices").remove(1);
        clickAndConfirm(activity, "Display (00:1A:7D:DA:71:14)", "blRegAdd");
        await("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        // The id is in quotes because the message is built from the request's JSON id value.
        assertEquals("Unknown device \"00:1A:7D:DA:71:14\"", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTapAfterTheConnectionDroppedConnectsAgainWithOneSpinner() throws Exception {
        BluetoothActivity bluetooth = start(BluetoothActivity.class, with(BluetoothActivity.class, "FirmwareVersion", "1.3.58.1"));
        await("the scan's end", () -> alert() != null);
        alert().dismiss();
        // restartUnit replaces unit with a new one, so its request list starts empty and each wait
        // below sees only requests sent over the new connection.
        restartUnit();
        bluetooth.getWindow().getDecorView().findViewById(R.id.scanButton).performClick();
        await("the scan's end", () -> alert() != null);
        // The scan has finished on the new connection, and no progress spinner is left showing.
        assertFalse(spinnerShowing());

        HDMIActivity hdmi = start(HDMIActivity.class, null);
        await("the modes", () -> rows(hdmi).size() == 4);
        restartUnit();
        clickRow(hdmi, "HDMI OFF");
        // With the quotes, the text matches only a GetHDMIMode command sent after the tap.
        awaitRequest("\"GetHDMIMode\"");
        settle();
        assertFalse(spinnerShowing());

        VideoQualityActivity video = start(VideoQualityActivity.class, null);
        await("the modes", () -> rows(video).size() == 3);
        restartUnit();
        clickRow(video, "720p 60fps");
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // "\"videoModes\" in quotes cannot match a \"videoMode\" request, because that name ends
        // before the s. This is the reload that follows the confirmed change."
        awaitRequest("\"videoModes\"");
        settle();
        assertFalse(spinnerShowing());
    }

    @Test
    public void hdmiMarksTheCurrentModeAndSetsTheTappedOne() throws Exception {
        HDMIActivity activity = start(HDMIActivity.class, null);
        await("the modes", () -> rows(activity).size() == 4);
        // Camera 1 (No Graphics) is the mode in the unit's starting state.
        assertEquals(List.of("HDMI OFF = ", "Camera 1 (No Graphics) = Selected", "Camera 2 (No Graphics) = ",
                "Camera 1 & 2 + Graphics = "), rows(activity));
        clickRow(activity, "Camera 1 & 2 + Graphics");
        await("the mode read back", () -> rows(activity).contains("Camera 1 & 2 + Graphics = Selected"));
        // The fourth row sends mode 5, not 3. The toast is the message of the GetHDMIMode reply
        // that reads the mode back, since SetHDMIMode answers only OK.
        assertEquals("{ \"command\": \"SetHDMIMode\", \"mode\": 5 }", lastRequest("SetHDMIMode"));
        assertEquals("HDMI mode 5", ShadowToast.getTextOfLatestToast());
        assertEquals(5, unit.state.get("hdmiMode").getAsInt());
    }

    @Test
    public void videoQualityMarksTheCurrentModeAndSetsTheConfirmedOne() throws Exception {
        VideoQualityActivity activity = start(VideoQualityActivity.class, null);
        await("the modes", () -> rows(activity).size() == 3);
        assertEquals(List.of("1080p 30fps = \uD83D\uDD35", "720p 60fps = ", "720p 30fps = "), rows(activity));

        // The quoted "videoMode" matches only the set command and not a "videoModes" reload,
        // because a closing quote follows Mode.
        clickAndConfirm(activity, "720p 60fps", "\"videoMode\"");
        await("the reloaded modes", () -> rows(activity).contains("720p 60fps = \uD83D\uDD35"));
        assertEquals("Video quality set to 720p 60fps", ShadowToast.getTextOfLatestToast());
        assertEquals("720p 60fps", unit.state.get("videoMode").getAsString());
        // The mark has moved, so the first row no longer carries it.
        assertEquals("1080p 30fps = ", rows(activity).get(0));
    }

    @Test
    public void videoQualityRefusedToastsTheMessage() throws Exception {
        VideoQualityActivity activity = start(VideoQualityActivity.class, null);
        await("the modes", () -> rows(activity).size() == 3);
        // Removing the third mode from the unit after the list has loaded makes the confirmed 720p
        // 30fps unknown to the unit.
        unit.state.getAsJsonArray("videoModes").remove(2);
        clickAndConfirm(activity, "720p 30fps", "\"videoMode\"");
        await("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No video mode \"720p 30fps\"", ShadowToast.getTextOfLatestToast());
        // Only the refused mode was sent: no request carries 720p 60fps.
        assertNull(lastRequest("720p 60fps"));
    }
}
