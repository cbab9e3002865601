/*
 * Drives MainActivity against the CameraUnit from UnitScreenTest and reads the screen through the
 * children of its surface frame layout. shown() keeps visible views with a background, and each
 * one is recognised by the drawable resource its background came from. Touches go straight to the
 * activity's onTouchEvent. The cases cover the launch layout and prompts, hiding controls on a
 * tap, status icons, when status is requested, the refresh throttle, track selection, the exposure
 * window's drag, clamping and default, and reconnecting when a request finds no connection; unit
 * state is edited before launch, and results are checked in the unit's state or requests.
 */
package uk.co.alvadex.hdcamerapreviewandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import host.CameraUnit;

public class MainActivityTest extends UnitScreenTest {

    private MainActivity launch() {
        return start(MainActivity.class, null);
    }

    /**
     * Views without a background are left out; order follows the frame's child order, which the
     * button list check relies on.
     */
    private static List<View> shown(MainActivity activity, Class<?> kind) {
        FrameLayout frame = activity.findViewById(R.id.surface_frameLayout);
        List<View> views = new ArrayList<>();
        for (int i = 0; i < frame.getChildCount(); i++) {
            View view = frame.getChildAt(i);
            if (kind.isInstance(view) && view.getVisibility() == View.VISIBLE && view.getBackground() != null) {
                views.add(view);
            }
        }
        return views;
    }

    /**
     * Robolectric records which resource id a drawable was created from, and that id names each
     * control here.
     */
    private static int drawable(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /**
     * Throws rather than returning null, so a missing button fails with its drawable id.
     */
    private static View button(MainActivity activity, int drawableId) {
        for (View view : shown(activity, Button.class)) {
            if (drawable(view) == drawableId) {
                return view;
            }
        }
        throw new AssertionError("no button shown with drawable " + drawableId);
    }

    /**
     * Down time and event time are both now and meta state is 0; calling onTouchEvent directly
     * skips dispatch to the views.
     */
    private static void touch(MainActivity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void launchShowsTheButtonsAndPlaysTheStreamAtItsAspect() throws Exception {
        MainActivity activity = launch();
        List<Integer> buttons = new ArrayList<>();
        for (View view : shown(activity, Button.class)) {
            buttons.add(drawable(view));
        }
        assertEquals(List.of(R.drawable.settings, R.drawable.exposure, R.drawable.list, R.drawable.refresh), buttons);

        await("the spinner to close", () -> !spinnerShowing());
        ViewGroup.LayoutParams surface = activity.findViewById(R.id.player_surface).getLayoutParams();
        View screen = activity.getWindow().getDecorView();
        assertEquals(screen.getWidth(), surface.width);
        // Height is the width times 9/16 in integer arithmetic: a 320 wide screen gives 180.
        assertEquals(surface.width * 9 / 16, surface.height);
        assertNull(alert());
    }

    @Test
    public void unitDownShowsNoVideoPromptWhoseYesTriesAgain() throws Exception {
        unit.close();
        MainActivity activity = launch();
        // The unit is closed before launch, so the prompt comes instead of video and the spinner
        // is already closed.
        await("the No Video prompt", () -> alert() != null);
        assertEquals("No Video", title(alert()));
        assertFalse(spinnerShowing());

        unit = CameraUnit.start("stubs/unit.json");
        // Yes is pressed only after a new unit has started, so the retry can reach it.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the video layout", () -> activity.findViewById(R.id.player_surface).getLayoutParams().width > 0);
    }

    @Test
    public void wifiOffShowsNoVboxVideoPromptWhoseNoClosesTheSpinner() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        launch();
        // alert() is read without waiting, so the prompt is up by the time launch returns, while
        // the spinner still shows.
        AlertDialog prompt = alert();
        assertEquals("No VBOX Video", title(prompt));
        assertTrue(spinnerShowing());
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(spinnerShowing());
    }

    @Test
    public void aTapHidesAndShowsTheControls() throws Exception {
        MainActivity activity = launch();
        awaitRequest("\"blRegList\"");
        settle();
        // Four buttons plus the two status icons of the default state; a down event anywhere hides
        // them all, and the next one shows them again.
        assertEquals(6, shown(activity, View.class).size());
        touch(activity, MotionEvent.ACTION_DOWN, 100, 100);
        assertEquals(0, shown(activity, View.class).size());
        touch(activity, MotionEvent.ACTION_DOWN, 100, 100);
        assertEquals(6, shown(activity, View.class).size());
    }

    @Test
    public void statusIconsFollowTheUnitsRecordingAndBluetooth() throws Exception {
        MainActivity activity = launch();
        awaitRequest("\"blRegList\"");
        settle();
        List<Integer> icons = new ArrayList<>();
        for (View view : shown(activity, View.class)) {
            if (!(view instanceof Button)) {
                icons.add(drawable(view));
            }
        }
        // The non-button views are the status icons, Bluetooth then record.
        assertEquals(List.of(R.drawable.bluetooth, R.drawable.record), icons);
    }

    @Test
    public void noStatusIconsWhenNotRecordingNorConnected() throws Exception {
        unit.state.addProperty("recording", false);
        // Setting the first device's connected to 0 removes the Bluetooth icon, and recording
        // false removes the record icon, leaving the 4 buttons.
        unit.state.getAsJsonArray("devices").get(0).getAsJsonObject().addProperty("connected", 0);
        MainActivity activity = launch();
        awaitRequest("\"blRegList\"");
        settle();
        assertEquals(4, shown(activity, View.class).size());
    }

    @Test
    public void firmwareUpTo1_2_46OrAFailedUnitInfoSendsNoStatus() throws Exception {
        unit.state.getAsJsonObject("unitInfo").getAsJsonObject("firmware").addProperty("version", "1.2.46.9");
        launch();
        awaitRequest("\"unitInfo\"");
        settle();
        assertNull(lastRequest("\"status\""));

        unit.state.add("unitInfo", JsonParser.parseString("{ \"result\": 0, \"message\": \"Unit busy\" }"));
        // Clearing the requests makes the second check see only the second launch; result 0 makes
        // unitInfo fail.
        unit.requests.clear();
        launch();
        awaitRequest("\"unitInfo\"");
        settle();
        assertNull(lastRequest("\"status\""));
    }

    @Test
    public void refreshPlaysAgainAfterFiveSecondsAndIgnoresTapsWithinTwo() throws Exception {
        MainActivity activity = launch();
        await("the spinner to close", () -> !spinnerShowing());
        int dialogs = ShadowDialog.getShownDialogs().size();

        button(activity, R.drawable.refresh).performClick();
        // The second click comes within 2 s, so it shows no further dialog.
        button(activity, R.drawable.refresh).performClick();
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        settle();
        // The player starts 5 s after the tap, so right after settling the spinner still shows.
        assertTrue("no player before 5 s", spinnerShowing());

        // Advancing the main looper's clock by 5 s runs the delayed play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await("the spinner to close again", () -> !spinnerShowing());
    }

    @Test
    public void tracksListedAndPickedByTheirId() throws Exception {
        MainActivity activity = launch();
        awaitRequest("\"blRegList\"");
        button(activity, R.drawable.list).performClick();
        await("the track dialog", () -> alert() != null);
        assertEquals("Silverstone National", shadowOf(alert()).getItems()[0].toString());
        // Item 1 is picked and the request carries id 2, the track's id from the list rather than
        // its position.
        shadowOf(alert()).clickOnItem(1);
        await("the reply's toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("{ \"command\": \"selectTrack\", \"id\": 2 }", lastRequest("selectTrack"));
        assertEquals("Track selected: Brands_Hatch_Indy", ShadowToast.getTextOfLatestToast());
        assertEquals(2, unit.state.get("selectedTrack").getAsInt());
    }

    @Test
    public void noTracksToastsTheReadFailure() throws Exception {
        // An empty tracks array makes the list button show a toast instead of a dialog.
        unit.state.add("tracks", new JsonArray());
        MainActivity activity = launch();
        awaitRequest("\"blRegList\"");
        button(activity, R.drawable.list).performClick();
        await("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Failed to read track database", ShadowToast.getTextOfLatestToast());
        assertNull(alert());
    }

    /** Opens the exposure overlay through "Set window", as it shows after the currentExposure reply. */
    private void openExposureWindow(MainActivity activity) throws Exception {
        button(activity, R.drawable.exposure).performClick();
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the overlay", () -> shown(activity, ExposureCutView.class).size() == 1);
    }

    private void awaitRegion(String region) throws Exception {
        // Checks the first camera's region in the unit's state, which changes only once the
        // screen's request has been applied.
        await("the main camera's region " + region, () -> unit.state.getAsJsonArray("cameras").get(0).getAsJsonObject().get("region").getAsString().equals(region));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void exposureWindowDraggedOnTheCurrentRegionIsSentScaledToTheFrame() throws Exception {
        MainActivity activity = launch();
        awaitRequest("\"blRegList\"");
        openExposureWindow(activity);
        assertNotNull(lastRequest("\"currentExposure\""));
        // The current region 8,48,1904,1004 is clear, and the rest is veiled.
        ExposureCutView overlay = (ExposureCutView) shown(activity, ExposureCutView.class).get(0);
        Bitmap picture = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(picture));
        // Pixel 160,230 lies inside the current region and stays clear; 160,50 is above the
        // picture and carries the veil's alpha of 0x40.
        assertEquals(Color.TRANSPARENT, picture.getPixel(160, 230));
        assertEquals(0x40, Color.alpha(picture.getPixel(160, 50)));

        // 320x470 screen: the 16:9 picture is 180 high, 145 below the top, 3 frame units a pixel.
        touch(activity, MotionEvent.ACTION_DOWN, 32, 165);
        touch(activity, MotionEvent.ACTION_MOVE, 100, 200);
        touch(activity, MotionEvent.ACTION_UP, 288, 300);
        // Traced: x 32 and 288 become 192 and 1728; y 165 and 300 lie 20 and 155 below the
        // picture's top and become 120 and 930; the MOVE point leaves the box unchanged, since it
        // runs from DOWN to UP.
        awaitRegion("192,120,1728,930");
        // The cameras request carrying the region is sent before the exposure request.
        assertTrue(unit.requests.indexOf(lastRequest("\"cameras\"")) < unit.requests.indexOf(lastRequest("\"exposure\"")));
        // The overlay closes once the box is sent.
        assertEquals(0, shown(activity, ExposureCutView.class).size());
    }

    @Test
    public void exposureDragTowardTheUpperLeftSendsNothingAndABoxPastThePictureIsClamped() throws Exception {
        MainActivity activity = launch();
        awaitRequest("\"blRegList\"");
        openExposureWindow(activity);
        touch(activity, MotionEvent.ACTION_DOWN, 200, 300);
        // UP is left of and above DOWN, so no box is formed and no cameras request goes out, yet
        // the overlay still closes.
        touch(activity, MotionEvent.ACTION_UP, 50, 170);
        settle();
        assertNull(lastRequest("\"cameras\""));
        assertEquals(0, shown(activity, ExposureCutView.class).size());

        touch(activity, MotionEvent.ACTION_DOWN, 100, 100);
        openExposureWindow(activity);
        // From above the picture (145 to 325 on screen) to below it.
        touch(activity, MotionEvent.ACTION_DOWN, 32, 100);
        // y 100, above the picture, clamps to 0 and y 400, below it, to 1080, while x still gives
        // 192 and 1728.
        touch(activity, MotionEvent.ACTION_UP, 288, 400);
        awaitRegion("192,0,1728,1080");
    }

    @Test
    public void exposureSetToDefaultSendsTheFixedRegion() throws Exception {
        // Starting from a different region makes the default show as a change.
        unit.state.getAsJsonArray("cameras").get(0).getAsJsonObject().addProperty("region", "0,0,960,540");
        MainActivity activity = launch();
        awaitRequest("\"blRegList\"");
        button(activity, R.drawable.exposure).performClick();
        // The neutral button sends the fixed 8,48,1904,1004 through a cameras request.
        alert().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        awaitRegion("8,48,1904,1004");
        assertNotNull(lastRequest("\"cameras\""));
    }

    @Test
    public void exposureWithoutMainCameraSaysSo() throws Exception {
        // With the first camera's frame set to 0,0,1279,719, no camera is taken as the main one.
        unit.state.getAsJsonArray("cameras").get(0).getAsJsonObject().addProperty("frame", "0,0,1279,719");
        MainActivity activity = launch();
        awaitRequest("\"blRegList\"");
        button(activity, R.drawable.exposure).performClick();
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No main camera", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRequestWithoutConnectionConnectsAgainAndStartsWithUnitInfo() throws Exception {
        // java.util.Timer threads are named Timer- and a number; those already running are
        // recorded so the last check counts only new pollers.
        Set<Thread> timers = threads("Timer-", Set.of());
        unit.close();
        MainActivity activity = launch();
        await("the No Video prompt", () -> alert() != null);
        alert().dismiss();
        unit = CameraUnit.start("stubs/unit.json");
        // On a dropped connection the list button reconnects and sends unitInfo, and the trackList
        // request is not sent.
        button(activity, R.drawable.list).performClick();
        awaitRequest("\"unitInfo\"");
        settle();
        assertNull(lastRequest("\"trackList\""));
        assertFalse(spinnerShowing());

        // Dropped again: one spinner, and the new unitInfo reply's poller replaces the first.
        restartUnit();
        button(activity, R.drawable.exposure).performClick();
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitRequest("\"unitInfo\"");
        settle();
        assertFalse(spinnerShowing());
        // A count of 1 beyond the recorded threads shows that only one poller remains.
        await("one poller", () -> threads("Timer-", timers).size() == 1);
    }
}
