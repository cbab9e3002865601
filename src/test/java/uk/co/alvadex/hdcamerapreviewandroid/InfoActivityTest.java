/*
 * Drives InfoActivity against the CameraUnit set up by UnitScreenTest, whose state JSON a test
 * edits before opening and whose requests list records what the screen sent. Tests read the list
 * as "label = value" strings, wait for a named request with awaitRequest and then settle before
 * asserting, and take a null lastRequest to mean a request was never sent. The cases cover the
 * rows each firmware version unlocks, a failed unitInfo, navigation from rows, the Wi-Fi name
 * dialog's checks, the logs and scene replies, a reconnect, and the 30 second timeout when the
 * unit never answers.
 */
package uk.co.alvadex.hdcamerapreviewandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Set;

import host.CameraUnit;
import host.Launcher;

public class InfoActivityTest extends UnitScreenTest {

    /**
     * Clears the recorded requests first, under the list's own lock, so later waits and
     * lastRequest checks see only this opening; cameras is the request awaited before rows are
     * read, and GetHDMIMode, when sent, comes after it, so tests needing the HDMI row wait for it
     * separately.
     */
    private InfoActivity open() throws Exception {
        synchronized (unit.requests) {
            unit.requests.clear();
        }
        InfoActivity activity = start(InfoActivity.class, null);
        awaitRequest("\"cameras\"");
        settle();
        return activity;
    }

    private InfoActivity openWithFirmware(String version) throws Exception {
        // Edits unitInfo.firmware.version in the unit's state so the next unitInfo reply carries
        // this version.
        unit.state.getAsJsonObject("unitInfo").getAsJsonObject("firmware").addProperty("version", version);
        return open();
    }

    /**
     * Returns the Intent that the row's click started, or null if it started none.
     */
    private static Intent opened(InfoActivity activity, String row) {
        clickRow(activity, row);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void rowsShowTheAppTheUnitAndItsCameras() throws Exception {
        InfoActivity activity = open();
        awaitRequest("\"GetHDMIMode\"");
        settle();
        List<String> rows = rows(activity);
        // Rows are compared in list order; the row with both sides empty sits between the app and
        // unit parts of the list.
        assertEquals(List.of("Version = 1.2.7", "Code = 21", "Acknowledgements = >", "WIFI name = CAMERA_UNIT_041563  >",
                "Video quality = >", "Save diagnostic logs = >", "Export scene = >", "Bluetooth = >", " = "), rows.subList(0, 9));
        assertTrue(rows.contains("Serial = 041563"));
        assertTrue(rows.contains("Firmware version = 1.3.80.112"));
        assertTrue(rows.contains("Hardware PCBID = 35"));
        assertTrue(rows.contains("FPGA capabilities = 2 inputs"));
        assertEquals(List.of("Camera ID = 1  >", "Camera ID = 2  >", " = ", "HDMI output = >"), rows.subList(rows.size() - 4, rows.size()));
    }

    @Test
    public void olderOrShortFirmwareVersionShowsNeitherLogsSceneBluetoothNorHdmi() throws Exception {
        List<String> rows = rows(openWithFirmware("1.2.46.0"));
        assertFalse(rows.contains("Bluetooth = >"));
        assertFalse(rows.contains("HDMI output = >"));
        // Null means GetHDMIMode was not sent during this opening, since open() cleared the
        // earlier requests.
        assertNull(lastRequest("\"GetHDMIMode\""));

        // Fewer than three parts trims to "", which sorts before every release.
        rows = rows(openWithFirmware("1.4"));
        assertFalse(rows.contains("Save diagnostic logs = >"));
        assertNull(lastRequest("\"GetHDMIMode\""));

        rows = rows(openWithFirmware("1.3.75.2"));
        assertTrue(rows.contains("Bluetooth = >"));
        assertFalse(rows.contains("HDMI output = >"));
        assertNull(lastRequest("\"GetHDMIMode\""));

        // Parts compare as numbers: 1.10.0 is newer than both releases.
        rows = rows(openWithFirmware("1.10.0.1"));
        assertTrue(rows.contains("Bluetooth = >"));
        assertNotNull(lastRequest("\"GetHDMIMode\""));
    }

    @Test
    public void aFailedUnitInfoToastsItsMessage() throws Exception {
        // Result 0 marks the reply as failed; the test waits for unitInfo itself rather than using
        // open(), which waits for cameras, and only five rows are listed.
        unit.state.add("unitInfo", JsonParser.parseString("{ \"result\": 0, \"message\": \"Unit busy\" }"));
        InfoActivity activity = start(InfoActivity.class, null);
        awaitRequest("\"unitInfo\"");
        settle();
        assertEquals("Unit busy", ShadowToast.getTextOfLatestToast());
        assertEquals(5, rows(activity).size());
    }

    @Test
    public void noHdmiRowWhenTheUnitAnswersWithoutHdmi() throws Exception {
        // GetHDMIMode is still sent here; the row depends on what the reply says.
        unit.state.addProperty("hdmi", false);
        InfoActivity activity = open();
        awaitRequest("\"GetHDMIMode\"");
        settle();
        assertFalse(rows(activity).contains("HDMI output = >"));
    }

    @Test
    public void rowsOpenTheirScreens() throws Exception {
        InfoActivity activity = open();
        assertEquals(AcknowledgementsActivity.class.getName(), opened(activity, "Acknowledgements").getComponent().getClassName());
        assertEquals(VideoQualityActivity.class.getName(), opened(activity, "Video quality").getComponent().getClassName());
        Intent bluetooth = opened(activity, "Bluetooth");
        assertEquals(BluetoothActivity.class.getName(), bluetooth.getComponent().getClassName());
        assertEquals("1.3.80.112", bluetooth.getStringExtra("FirmwareVersion"));
        // The HDMI output row appears only after the GetHDMIMode reply is handled, hence the wait
        // before clicking it.
        awaitRequest("\"GetHDMIMode\"");
        settle();
        assertEquals(HDMIActivity.class.getName(), opened(activity, "HDMI output").getComponent().getClassName());
    }

    @Test
    public void cameraRowOpensItsDetails() throws Exception {
        InfoActivity activity = open();
        ListView list = activity.findViewById(R.id.listViewOfInfo);
        // Both camera rows share the label Camera ID, so the click goes by the position of the
        // second one's full text.
        shadowOf(list).performItemClick(rows(activity).indexOf("Camera ID = 2  >"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraDetailsActivity.class.getName(), intent.getComponent().getClassName());
        // With a default of 0, a missing id extra fails the check.
        assertEquals(2, intent.getIntExtra("id", 0));
    }

    @Test
    public void acknowledgementsShowTheLibrariesAndLicences() {
        AcknowledgementsActivity activity = start(AcknowledgementsActivity.class, null);
        String text = ((TextView) activity.findViewById(R.id.acknowledgements)).getText().toString();
        // The text is passed as the message so a failure shows what was rendered.
        assertTrue(text, text.contains("LibVLC") && text.contains("Gson") && text.contains("Android Support Library"));
        assertTrue(text, text.contains("GNU Lesser General Public License") && text.contains("Apache License"));
    }

    /** Opens the Wi-Fi name dialog, types the name and presses the button. */
    private static void answerWifiDialog(InfoActivity activity, String name, int button) {
        clickRow(activity, "WIFI name");
        // The dialog's custom view is the EditText itself; idling the main looper lets work posted
        // by the button run before the caller asserts.
        AlertDialog dialog = alert();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wifiNameRevertsForbiddenCharactersAndOver24Units() throws Exception {
        InfoActivity activity = open();
        clickRow(activity, "WIFI name");
        EditText input = (EditText) shadowOf(alert()).getView();
        // Valid text is set first so the rejected edit has a previous value to revert to.
        input.setText("GOOD_NAME");
        input.setText("GOOD_NAME<");
        assertEquals("GOOD_NAME", input.getText().toString());
        assertEquals("The following characters are not allowed: \\\"<>'&£", ShadowToast.getTextOfLatestToast());
        // 26 characters at 2 units each make 52, over 24, while GOOD_NAME is 9 characters, 18
        // units.
        input.setText("GOOD_NAME_1234567890123456");
        assertEquals("GOOD_NAME", input.getText().toString());
        assertEquals("Maximum 24 characters", ShadowToast.getTextOfLatestToast());
        // Each character counts the hex digits of its code point: 4 for "\u20ac", so 28 in all.
        input.setText("\u20ac\u20ac\u20ac\u20ac\u20ac\u20ac\u20ac");
        assertEquals("GOOD_NAME", input.getText().toString());
    }

    @Test
    public void wifiNameIsRefusedEmptyOrShortElseChangedOrSetToDefault() throws Exception {
        InfoActivity activity = open();
        // Text that is blank after trimming counts as empty.
        answerWifiDialog(activity, "  ", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Empty WIFI name is not allowed", ShadowToast.getTextOfLatestToast());
        // Each character counts the hex digits of its code point: 2 for "A", so 6 in all.
        answerWifiDialog(activity, "ABC", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Minimum 8 characters", ShadowToast.getTextOfLatestToast());
        // Neither refused name produced a changeSSID request.
        assertNull(lastRequest("changeSSID"));

        // Spaces at both ends are trimmed before sending; MY_CAMERA is 9 characters, 18 units,
        // within the 8 to 24 range.
        answerWifiDialog(activity, " MY_CAMERA ", DialogInterface.BUTTON_POSITIVE);
        await("the reply's toast", () -> "WIFI name is now MY_CAMERA".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("{ \"command\": \"changeSSID\", \"SSID\": \"MY_CAMERA\" }", lastRequest("MY_CAMERA"));
        assertEquals("MY_CAMERA", unit.state.get("SSID").getAsString());

        // The neutral button sets the default name, and the reply names CAMERA_UNIT_041563, which
        // ends in the serial the rows show.
        answerWifiDialog(activity, "", DialogInterface.BUTTON_NEUTRAL);
        await("the reply's toast", () -> "WIFI name is now CAMERA_UNIT_041563".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void logsAndSceneRowsToastTheReply() throws Exception {
        InfoActivity activity = open();
        clickRow(activity, "Save diagnostic logs");
        await("the logs toast", () -> "Diagnostic logs saved to the SD card".equals(ShadowToast.getTextOfLatestToast()));
        clickRow(activity, "Export scene");
        await("the scene toast", () -> "Scene exported to the SD card".equals(ShadowToast.getTextOfLatestToast()));

        // With the connection dropped, a tap connects again and starts over from unitInfo, and the
        // chain's last reply closes the one spinner.
        restartUnit();
        clickRow(activity, "Save diagnostic logs");
        // GetHDMIMode is the last request of the chain, so waiting for it and settling leaves no
        // reply pending.
        awaitRequest("\"GetHDMIMode\"");
        settle();
        assertFalse(spinnerShowing());
    }

    @Test
    public void noReplyClosesTheSpinnerWithTheTimeoutToastAfter30Seconds() throws Exception {
        // Records the pool- threads already running so the final wait counts only those started
        // during this test; ThreadPoolExecutor's default thread names begin with pool-.
        Set<Thread> pools = threads("pool-", Set.of());
        unit.close();
        try (ServerSocket silent = new ServerSocket()) {
            // Reuse address lets the bind succeed on the port the unit has just released.
            silent.setReuseAddress(true);
            silent.bind(new InetSocketAddress("127.0.0.1", CameraUnit.COMMAND_PORT));
            InfoActivity activity = start(InfoActivity.class, null);
            // The connection is accepted but never written to, so no reply arrives.
            try (Socket accepted = silent.accept()) {
                await("the spinner", UnitScreenTest::spinnerShowing);
                // Still showing at 28 s and gone within 4 s more brackets the 30 s timeout.
                assertFalse(Launcher.runUntil(() -> !spinnerShowing(), 28000));
                assertTrue(Launcher.runUntil(() -> !spinnerShowing(), 4000));
                settle();
                assertEquals(activity.getString(R.string.timeout_message), ShadowToast.getTextOfLatestToast());
                // Passes only once every pool- thread started during the test has ended.
                await("the timeout's thread to end", () -> threads("pool-", pools).isEmpty());
            }
        }
    }
}
