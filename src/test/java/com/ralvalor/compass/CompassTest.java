/*
 * Drives the Compass activity through its lifecycle controller and checks its state fields, and
 * the frames it posts to a BitmapSurfaceHolder. Fixtures set up permission and providers, and
 * start() adds sensors, starts the activity and waits for the dial. After that, the feed helpers
 * push sensor readings in real time, while touch helpers call onTouch directly at coordinates
 * taken from the activity's own layout fields. Assertions read those fields or the last frame's
 * recorded texts and bitmaps. Expected values are worked from the fed vectors and from
 * GeomagneticField, and the tests share one holder and the platform's location shadow.
 */
package com.ralvalor.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.ralvalor.compass.Start.idle;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import com.ralvalor.compass.BitmapSurfaceHolder.Op;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

/** Compass run as the host starts it: its screens, sensors, location and settings, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompassTest {

    /**
     * The holder for this test instance; every frame the activity posts lands here, and shown()
     * and drawn() read its last frame.
     */
    final BitmapSurfaceHolder holder = Start.screenHolder();
    /**
     * Shadow of the application's LocationManager, which tests use to enable providers, set last
     * fixes, push new fixes and count listeners.
     */
    final ShadowLocationManager locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.LOCATION_SERVICE));
    static final String GPS = LocationManager.GPS_PROVIDER, NET = LocationManager.NETWORK_PROVIDER;
    ShadowSensorManager sensors;
    ActivityController<Compass> controller;
    Compass c;

    /**
     * Every test starts with fine location granted and both providers on; tests that need
     * otherwise change this before calling start().
     */
    @Before
    public void providersOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations.setProviderEnabled(GPS, true);
        locations.setProviderEnabled(NET, true);
    }

    @After
    public void stop() {
        // controller is null when a test fails before starting the activity, and then there is
        // nothing to tear down.
        if (controller != null) controller.pause().stop().destroy();
    }

    // ---- helpers -------------------------------------------------------------------------

    /** Starts Compass as the host does, with or without sensors, and waits for the dial. */
    void start(boolean withSensors) throws Exception {
        // Sensors are added before the activity is created, so it finds them; without them the
        // activity is expected to toast that they are missing.
        if (withSensors) sensors = Start.addSensors();
        controller = Start.startCompass(holder);
        c = controller.get();
        // Readings are fed only once the activity exists, so the dial loads with a known field and
        // tilt.
        if (withSensors) Start.feedFlatNorth(sensors);
        Start.awaitLoaded(c, holder);
    }

    /**
     * Feeds one accelerometer and one magnetometer reading every 25 ms. The app stamps readings and
     * draws frames with the real clock, so this waits in real time too (and idles the looper, so
     * `runnable` runs).
     */
    void feed(float ax, float ay, float az, float mx, float my, float mz, int ms) throws InterruptedException {
        // The loop runs ms/25 times, rounded up: 1300 gives 52 reading pairs, 200 gives 8 and 25
        // gives 1.
        for (int t = 0; t < ms; t += 25) {
            Start.feed(sensors, Sensor.TYPE_ACCELEROMETER, ax, ay, az);
            Start.feed(sensors, Sensor.TYPE_MAGNETIC_FIELD, mx, my, mz);
            idle(25);
            Thread.sleep(25);
        }
    }


    /** Pausing stops the provider's updates and resuming starts one listener again. */
    void pauseResume(String provider) {
        controller.pause();
        // Zero listeners after pause and exactly one after resume shows that resuming does not
        // stack a second registration.
        assertEquals(0, locations.getLocationUpdateListeners(provider).size());
        controller.resume();
        assertEquals(1, locations.getLocationUpdateListeners(provider).size());
    }

    /** Lets the draw loop's real-time fades and timers run for ms, then waits for fresh frames. */
    void await(long ms) throws InterruptedException {
        Thread.sleep(ms);
        // Waiting for three further frames makes sure the frame that is read was drawn after the
        // sleep.
        Start.awaitFrames(holder, 3);
    }

    /** A bitmap drawn in the last frame ({x, y, degrees} of its last drawing), or null. */
    float[] drawn(Bitmap b) {
        // v holds the nine values of a 3x3 matrix; at is overwritten on each match, so the last
        // drawing of b in the frame wins.
        float[] at = null, v = new float[9];
        for (Op op : holder.lastOps) {
            if (op.what() != b) continue;
            if (op.matrix() == null) at = new float[] {op.x(), op.y(), 0f};
            else {
                op.matrix().getValues(v);
                // For a rotation matrix, possibly scaled, MSKEW_Y is s·sin and MSCALE_X is s·cos,
                // so atan2 recovers the angle in degrees; for example, 90 degrees gives (0, 1) and
                // so 90.
                at = new float[] {v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y],
                        (float) Math.toDegrees(Math.atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X]))};
            }
        }
        return at;
    }

    static List<String> texts(List<Op> ops) {
        List<String> texts = new ArrayList<>();
        // Only drawText and drawTextOnPath ops carry a String; rectangle, bitmap and line ops are
        // skipped.
        for (Op op : ops) if (op.what() instanceof String t) texts.add(t);
        return texts;
    }

    /** The texts of a frame drawn after everything done so far. */
    String shown() throws InterruptedException {
        Start.awaitFrames(holder, 3);
        // Bars at both ends and between texts let a test match whole texts: "|N|" matches the text
        // N but not "North".
        return "|" + String.join("|", texts(holder.lastOps)) + "|";
    }

    void touch(int action, float x, float y) {
        // Down time, event time and meta state are all 0, and the event goes straight to the
        // activity's listener, with no view dispatch in between.
        c.onTouch(c.ourSurfaceView, MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Taps row `row` of a menu laid out from (left, top) with rows of height h. */
    void row(float left, float top, float width, float h, int row) {
        // Hits the middle of the row: left 100, width 200, top 50, h 40 and row 2 tap at (200,
        // 150).
        tap(left + width / 2, top + (row + 0.5f) * h);
    }

    void openSettings() throws InterruptedException {
        tap(c.Button_Settings_Left + c.Button_Settings_Width / 2, c.Button_Settings_Top + c.Button_Settings_Height / 2);
        await(600);
        // If this fails, the tap missed the settings button or the 600 ms wait was too short for
        // the overlay to open.
        assertTrue(c.OLoptions_Open);
    }

    /** Opens settings row `option` (0 Bubble .. 5 Mag North) and taps row `choice` of its sub-menu. */
    void choose(int option, int choice) throws InterruptedException {
        // Settings are opened only if closed, so consecutive choose calls work whether the
        // previous choice closed the overlay or not.
        if (!c.OLoptions_Open) openSettings();
        float ppr = c.OL_Options_PixelsPerRow;
        // Option rows stack upward from OL_Options_Top, with option 5 nearest: with ppr 40, option
        // 5 is tapped 20 px above the top and option 0 220 px above.
        tap(c.OL_Options_Left + c.OL_Options_Width / 2, c.OL_Options_Top - (5 - option + 0.5f) * ppr);
        assertEquals(option, c.SelectedOption);
        switch (option) {
            case 0: row(c.OL_Bubble_Left, c.OL_Bubble_Top, c.OL_Bubble_Width, ppr, choice); break;
            case 1: row(c.OL_Needle_Left, c.OL_Needle_Top, c.OL_Needle_Width, ppr, choice); break;
            case 2: row(c.OL_Location_Left, c.OL_Location_Top, c.OL_Location_Width, ppr, choice); break;
            case 3: row(c.OL_Heading_Left, c.OL_Heading_Top, c.OL_Heading_Width, ppr, choice); break;
            case 4: row(c.OL_Coordinates_Left, c.OL_Coordinates_Top, c.OL_Coordinates_Width, ppr, choice); break;
            // Mag North's sub-menu rows are twice the usual height.
            default: row(c.OL_MagNorth_Left, c.OL_MagNorth_Top, c.OL_MagNorth_Width, 2 * ppr, choice);
        }
    }

    void mode(int digiMode) {
        // Mode buttons sit in one row, each Button_Width wide, starting at the magnet button: mode
        // 2 is tapped at Button_Magnet_Left + 2.5 widths.
        tap(c.Button_Magnet_Left + (digiMode + 0.5f) * c.Button_Width, c.Button_Magnet_Top + c.Button_Height / 2);
    }

    static Location fix(String provider, double lat, double lon, double alt) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // A NaN alt leaves the altitude unset, so hasAltitude() stays false; the expected
        // declination for such a fix is then taken at 0 m.
        if (!Double.isNaN(alt)) l.setAltitude(alt);
        // The fix is stamped with the current time, so its age is near zero.
        l.setTime(System.currentTimeMillis());
        return l;
    }

    void lastFix(String provider, double lat, double lon, double alt) {
        locations.setLastKnownLocation(provider, fix(provider, lat, lon, alt));
    }

    static float declination(double lat, double lon, double alt) {
        // Expected declinations come from the same platform model at the current time; assertions
        // allow 0.01 degrees for the time elapsed.
        return new GeomagneticField((float) lat, (float) lon, (float) alt, System.currentTimeMillis()).getDeclination();
    }

    /** Settings > Location > Manual > Set, then waits for the Set Location screen. */
    void openSetLocation() throws InterruptedException {
        // Settings row 2 (Location), sub-menu row 3 (Manual); the Set entry is then row 0 of its
        // own menu.
        choose(2, 3);
        row(c.OL_SetManualLocation_Left, c.OL_SetManualLocation_Top, c.OL_SetManualLocation_Width,
                c.OL_SetManualLocation_PixelsPerRow, 0);
        await(300);
        assertTrue(c.SetLocationMode);
    }

    /** Taps a Set button of the Set Location screen and returns its dialog. */
    AlertDialog open(float top) {
        tap(c.SLButton_Set_Left + c.SLButton_Set_Width / 2, top + c.SLButton_Set_Height / 2);
        // The tapped Set button is expected to show a new dialog, which becomes the latest one.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Opens a Set dialog, fills its fields (N/E/S/W pick the radio button) and presses OK. */
    void dialog(float top, String... fields) {
        AlertDialog d = open(top);
        int[] ids = {R.id.editText1, R.id.editText2, R.id.editText3};
        for (int i = 0; i < fields.length; i++) {
            // A single letter picks a hemisphere: N or E check radioButton1, S or W check
            // radioButton2. Any other value fills the edit text at the same position, so a
            // one-value call fills only editText1.
            if (fields[i].length() == 1 && "NESW".contains(fields[i])) {
                ((RadioButton) d.findViewById("NE".contains(fields[i]) ? R.id.radioButton1 : R.id.radioButton2)).setChecked(true);
            } else {
                ((EditText) d.findViewById(ids[i])).setText(fields[i]);
            }
        }
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets work posted by the OK handler, such as a toast, run before the test asserts.
        idle(10);
    }

    static String field(AlertDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    void tapRect(float left, float top, float width, float height) {
        tap(left + width / 2, top + height / 2);
    }

    /** Bubble > Calibrate, then waits for the calibration screen. */
    void openCalibration() throws InterruptedException {
        choose(0, 2);
        await(300);
        assertTrue(c.CalibrateScreen);
    }

    /** Holds the device still with acceleration a, presses a CAL button and feeds on until its step is done. */
    void cal(float x, float y, float... a) throws InterruptedException {
        // The device is held still for 1.3 s first, so the readings have settled when CAL is
        // pressed.
        feed(a[0], a[1], a[2], 0f, 20f, -40f, 1300);
        // Read before the tap: if step 1 is not done yet, this press is step 1, otherwise it is
        // step 2.
        boolean step1 = !c.cal1done;
        tap(x, y);
        // Feeds 25 ms at a time, for at most 400 rounds (about 10 s plus idling), until the step
        // under way reports done.
        for (int i = 0; i < 400 && !(step1 ? c.cal1done : c.cal2done); i++) feed(a[0], a[1], a[2], 0f, 20f, -40f, 25);
        await(0);
    }

    /** The texts of the latest dialog's views, and its WebView's URL. */
    static List<String> dialogTexts() {
        List<String> out = new ArrayList<>();
        // Walks every view in the latest dialog's tree, collecting TextView texts and WebView URLs
        // in tree order.
        for (View v : Start.views(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView())) {
            if (v instanceof TextView) out.add(((TextView) v).getText().toString());
            if (v instanceof WebView) out.add(shadowOf((WebView) v).getLastLoadedUrl());
        }
        return out;
    }

    // ---- what the activity does -----------------------------------------------------------

    @Test
    public void startShowsLoadingScreenThenCompass() throws Exception {
        Start.addSensors();
        // This start does not wait for loading, so the first frame still shows the loading screen.
        controller = Start.startCompassLoading(holder);
        c = controller.get();
        assertTrue(c.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((c.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(c.ourSurfaceView, ((ViewGroup) c.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals("[Loading]", texts(holder.firstOps).toString());
        Bitmap f = holder.firstFrame;
        int blue = 0;
        // Every second pixel in x and y is sampled; a strongly blue, low-red pixel counts towards
        // the progress ring.
        for (int x = 0; x < f.getWidth(); x += 2) for (int y = 0; y < f.getHeight(); y += 2) {
            int p = f.getPixel(x, y);
            if (Color.blue(p) > 150 && Color.red(p) < 60) blue++;
        }
        assertTrue("progress ring", blue > 100);
        Start.awaitLoaded(c, holder);
        // The test expects loadingprogress to stand at 32 once loading is done.
        assertEquals(32, c.loadingprogress);
        assertTrue(shown().contains("|Magnetic Field|"));
    }

    @Test
    public void sensorsGiveFieldInclinationHeadingAndTilt() throws Exception {
        start(true);
        // The fed field (0, 20, -40) gives sqrt(400 + 1600) = 44.72 µT and an inclination of
        // atan(40/20) = 63.43 degrees.
        assertEquals(44.72f, c.uTESLAvalueR, 0.01f);
        assertEquals(63.43f, c.Inclination, 0.01f);
        assertEquals(90f, c.MagPhi, 0.01f);
        assertEquals(0f, c.Theta, 0.01f);
        String s = shown();
        assertTrue(s, s.contains("|44 \u00b5T|") && s.contains("|Inclination = 63\u00b0|"));
        // 4.905 = 9.81·sin 30° and 8.4957 = 9.81·cos 30°: gravity with the device tilted 30
        // degrees about its x axis.
        feed(0f, 4.905f, 8.4957f, 0f, 20f, -40f, 1300);
        Start.awaitFrames(holder, 3);
        assertEquals(30f, c.Theta, 0.05f);
        // Tilting towards the top edge is expected to read as direction -90.
        assertEquals(-90f, c.Phi, 0.05f);
    }

    @Test
    public void noSensorsGiveToastsAndNoReadings() throws Exception {
        start(false);
        assertTrue(ShadowToast.showedToast("No Accelerometer Sensor Detected!"));
        assertTrue(ShadowToast.showedToast("No Magnetic Field Sensor Detected!"));
        // With no accelerometer the bubble option is expected to be off, so neither needle nor
        // bubble appears, though the ring still does.
        assertFalse(c.OPTION_BubbleOn);
        assertTrue(shown().contains("|No Magnetic Sensor Detected!|"));
        assertNotNull(drawn(c.bm_ring));
        assertNull(drawn(c.bm_magneedle));
        assertNull(drawn(c.bm_bubble_be));
        tapRect(c.Button_Info_Left, c.Button_Info_Top, c.Button_Info_Width, c.Button_Info_Height);
        assertTrue(dialogTexts().contains("No Magnetic Field Sensor Detected on this Device"));
    }

    @Test
    public void dialDrawsRingNeedlesAndBubble() throws Exception {
        // At 60 N, 40 W the declination exceeds 10 degrees in magnitude, so true and magnetic
        // needles point visibly apart.
        lastFix(NET, 60, -40, Double.NaN);
        start(true);
        assertTrue(c.LocationFound);
        assertTrue(Math.abs(c.NorthOffset) > 10);
        Start.awaitFrames(holder, 3);
        assertNotNull(drawn(c.bm_levelbackground_be));
        assertNotNull(drawn(c.bm_ring));
        assertEquals(0f, drawn(c.bm_magneedle)[2], 0.1f);
        // The true-north needle is expected to be turned by minus the declination relative to the
        // magnetic one.
        assertEquals(-c.NorthOffset, drawn(c.bm_northneedle)[2], 0.1f);
        float[] bubble = drawn(c.bm_bubble_be);
        // When level, the bubble bitmap's top-left corner is the bubble centre minus its size, in
        // both x and y.
        assertEquals(c.BubbleBeCenterX - c.BubbleBeSize, bubble[0], 0.5f);
        assertEquals(c.BubbleBeCenterY - c.BubbleBeSize, bubble[1], 0.5f);
        int centre = holder.bitmap.getPixel((int) c.Needle_CenterX, (int) c.Needle_CenterY);
        // The sum of red, green and blue above 150 means something light is drawn over the dial
        // centre.
        assertTrue(Color.red(centre) + Color.green(centre) + Color.blue(centre) > 150);
        // tilted 30 degrees, top edge up: the bubble moves 4.25 divisions up the screen
        feed(0f, 4.905f, 8.4957f, 0f, 20f, -40f, 1300);
        Start.awaitFrames(holder, 3);
        bubble = drawn(c.bm_bubble_be);
        assertEquals(c.BubbleBeCenterX - c.BubbleBeSize, bubble[0], 0.5f);
        assertEquals(c.BubbleBeCenterY - c.BubbleBeSize - 4.25f * c.BubbleBeDivSize, bubble[1], 0.5f);
        // Needle option 0 hides the true-north needle, option 1 the magnetic one
        c.OL_Needle_SelectedOption = 0;
        Start.awaitFrames(holder, 3);
        assertNull(drawn(c.bm_northneedle));
        c.OL_Needle_SelectedOption = 1;
        Start.awaitFrames(holder, 3);
        assertNull(drawn(c.bm_magneedle));
        assertNotNull(drawn(c.bm_northneedle));
    }

    @Test
    public void ringDragTurnsBezelAndShowsRotation() throws Exception {
        start(true);
        // 80% of the half-width puts the touch on the ring rather than at the centre.
        float r = 0.8f * c.Ring_HalfWidth;
        touch(MotionEvent.ACTION_DOWN, c.Needle_CenterX + r, c.Needle_CenterY);
        assertTrue(c.RingTouched);
        touch(MotionEvent.ACTION_MOVE, c.Needle_CenterX, c.Needle_CenterY + r);
        // A quarter turn, from right of centre to below it, is expected to read 270.
        assertEquals(270f, c.RingPhi, 0f);
        String s = shown();
        assertTrue(s, s.contains("|270\u00b0|Rotation|"));
        assertEquals(90f, drawn(c.bm_ring)[2], 0.1f);      // turned by -270
        touch(MotionEvent.ACTION_UP, c.Needle_CenterX, c.Needle_CenterY + r);
        assertFalse(c.RingTouched);
        assertTrue(shown().contains("|Magnetic Field|"));
    }

    @Test
    public void modeButtonsSwitchPanels() throws Exception {
        start(true);
        mode(1);
        assertEquals(1, c.digiMode);
        String s = shown();
        assertTrue(s, s.contains("|Awaiting Location|"));
        assertNotNull(drawn(c.bm_location_hl));
        mode(2);
        s = shown();
        assertTrue(s, s.contains("|Heading|") && s.contains("|N|"));
        assertNotNull(drawn(c.bm_heading_hl));
        mode(3);
        s = shown();
        assertTrue(s, s.contains("|Pitch|") && s.contains("|Roll|"));
        assertNotNull(drawn(c.bm_angle_hl));
        // a finger sliding along the row switches too
        touch(MotionEvent.ACTION_DOWN, c.Button_Angle_Left + c.Button_Width / 2, c.Button_Magnet_Top + c.Button_Height / 2);
        touch(MotionEvent.ACTION_MOVE, c.Button_Magnet_Left + c.Button_Width / 2, c.Button_Magnet_Top + c.Button_Height / 2);
        touch(MotionEvent.ACTION_UP, c.Button_Magnet_Left + c.Button_Width / 2, c.Button_Magnet_Top + c.Button_Height / 2);
        assertEquals(0, c.digiMode);
        assertTrue(shown().contains("|Magnetic Field|"));
        assertNotNull(drawn(c.bm_magnet_hl));
    }

    @Test
    public void settingsOverlayAndItsSubMenus() throws Exception {
        start(true);
        openSettings();
        String s = shown();
        assertTrue(s, s.contains("|Bubble|") && s.contains("|Mag North|"));
        choose(0, 1);
        assertFalse(c.OPTION_BubbleOn);
        // Turning the bubble off still leaves Calibrate listed in its sub-menu.
        assertTrue(shown().contains("|Calibrate|"));
        // without a location only Magnetic North can be chosen
        choose(1, 1);
        // Row 1 is refused without a location, so the selection stays as it was: 2 at first, then
        // 0 after row 0 is chosen.
        assertEquals(2, c.OL_Needle_SelectedOption);
        choose(1, 0);
        assertEquals(0, c.OL_Needle_SelectedOption);
        choose(1, 1);
        assertEquals(0, c.OL_Needle_SelectedOption);
        choose(2, 4);
        assertEquals(4, c.LocationMode);
        choose(3, 1);
        assertFalse(c.OPTION_QuadrantHeading);
        choose(4, 2);
        assertEquals(2, c.OPTION_CoordinateMode);
        choose(5, 1);
        assertEquals(1, c.OL_MagNorth_SelectedOption);
        assertTrue(shown().contains("|Horizontal Plane|"));
        tap(c.LEVEL_Left + c.LEVEL_Width - 2, c.OL_Options_Top - 2);  // outside every menu
        assertFalse(c.OLoptions_Open);
    }

    @Test
    public void locationSourcesAndDeclination() throws Exception {
        // Two different last fixes let the test tell which provider's fix the activity is using.
        lastFix(NET, -33.8688, 151.2093, 25);
        lastFix(GPS, 60, -40, Double.NaN);
        start(true);
        // With no saved setting the test expects mode 2 and the network fix, including its 25 m
        // altitude.
        assertEquals(2, c.LocationMode);
        assertTrue(c.LocationFound);
        assertEquals(-33.8688, c.Latitude, 1e-9);
        assertEquals(declination(-33.8688, 151.2093, 25), c.NorthOffset, 0.01f);
        // In mode 2 only the network provider is registered.
        pauseResume(NET);
        choose(2, 1);
        assertEquals(1, c.LocationMode);
        pauseResume(GPS);
        // Switching to GPS is expected to read the GPS provider's last fix at once; with no
        // altitude the declination is taken at 0 m.
        assertEquals(60, c.Latitude, 1e-9);
        assertEquals(declination(60, -40, 0), c.NorthOffset, 0.01f);
        // the GPS listener takes a new fix
        locations.simulateLocation(fix(GPS, 51.5, -0.12, 30));
        idle(10);
        assertEquals(51.5, c.Latitude, 1e-9);
        assertEquals(declination(51.5, -0.12, 30), c.NorthOffset, 0.01f);
        choose(2, 4);
        assertFalse(c.LocationFound);
        // This closes the settings overlay before switching panels.
        tap(c.LEVEL_Left + c.LEVEL_Width - 2, c.OL_Options_Top - 2);
        mode(1);
        assertTrue(shown().contains("|Location Switched Off|"));
    }

    @Test
    public void setLocationScreen() throws Exception {
        start(true);
        openSetLocation();
        assertTrue(shown().contains("|Set Location|"));
        // tap at 3/4 of the map width and 1/4 of its height: 90 E, 45 N
        tap(c.SL_WorldMap_Left + 0.75f * c.SL_WorldMap_Width, c.SL_WorldMap_Top + 0.25f * c.SL_WorldMap_Height);
        // Map x maps to -180..180 and y to 90..-90: 0.75 of the width gives -180 + 270 = 90, and
        // 0.25 of the height gives 90 - 45 = 45.
        assertEquals(90, c.CustomLongitude, 1e-4);
        assertEquals(45, c.CustomLatitude, 1e-4);
        // drag to 1/4, 3/4: 90 W, 45 S
        touch(MotionEvent.ACTION_DOWN, c.SL_WorldMap_Left + 0.5f * c.SL_WorldMap_Width, c.SL_WorldMap_Top + 0.5f * c.SL_WorldMap_Height);
        assertTrue(c.SL_WorldMapPress);
        touch(MotionEvent.ACTION_MOVE, c.SL_WorldMap_Left + 0.25f * c.SL_WorldMap_Width, c.SL_WorldMap_Top + 0.75f * c.SL_WorldMap_Height);
        touch(MotionEvent.ACTION_UP, c.SL_WorldMap_Left + 0.25f * c.SL_WorldMap_Width, c.SL_WorldMap_Top + 0.75f * c.SL_WorldMap_Height);
        // 0.25 of the width gives -180 + 90 = -90, and 0.75 of the height gives 90 - 135 = -45.
        assertEquals(-90, c.CustomLongitude, 1e-4);
        assertEquals(-45, c.CustomLatitude, 1e-4);
        assertEquals(declination(-45, -90, 0), c.CustomOffset, 0.01f);
        // 12 + 30/60 + 36/3600 = 12.51, and S makes it negative.
        dialog(c.SLButton_Set_Top, "12", "30", "36", "S");      // latitude 12.51 S
        assertEquals(-12.51, c.CustomLatitude, 1e-5);
        // 100 + 15/60 + 0/3600 = 100.25.
        dialog(c.SLButton_Set_Top2, "100", "15", "0", "E");          // longitude 100.25 E
        assertEquals(100.25, c.CustomLongitude, 1e-5);
        // The elevation dialog takes one field, given in metres.
        dialog(c.SLButton_Set_Top3, "-12.5");                    // elevation
        assertEquals(-12.5, c.CustomAltitude, 1e-6);
        assertTrue(c.CustomhasAltitude);
        String s = shown();
        // 0.51 degrees × 60 = 30.6 minutes; an elevation of -12.5 is expected to show as -12 m.
        assertTrue(s, s.contains("|Latitude = 12\u00b0 30.6000' S|") && s.contains("|Elevation = -12 m|"));
        tapRect(c.SLButton_Done_Left, c.SLButton_Done_Top, c.SLButton_Done_Width, c.SLButton_Done_Height);
        assertTrue(c.CustomPostitionSet && c.LocationFound);
        // Once Done is pressed, the declination uses the custom position, altitude included.
        assertEquals(declination(-12.51, 100.25, -12.5), c.NorthOffset, 0.01f);
        await(500);
        assertFalse(c.SetLocationMode);
        // Mode 3 is the custom location.
        assertEquals(3, c.LocationMode);
        mode(1);
        s = shown();
        assertTrue(s, s.contains("|Custom Location|") && s.contains("|Longitude = 100\u00b0 15.0000' E|"));
    }

    @Test
    public void calibrationScreen() throws Exception {
        start(true);
        openCalibration();
        assertTrue(shown().contains("|1. Lay flat & Touch CAL|"));
        // The expected results match atan2(1, 1) = 45 degrees for Beta and atan(√2 / 9.7) ≈ 8.295
        // degrees for Gamma, the direction and size of the slope's tilt.
        cal(c.CAL1ButtonCenterX, c.CAL1ButtonCenterY, 1f, 1f, 9.7f);      // lying on a slope
        assertTrue(c.cal1done);
        cal(c.CAL2ButtonCenterX, c.CAL2ButtonCenterY, 0f, 9.81f, 0f);     // standing on its bottom edge
        assertTrue(c.cal2done);
        assertEquals(45f, c.Beta, 0.01f);
        assertEquals(8.295f, c.Gamma, 0.01f);
        assertEquals(44.699f, c.Epsilon, 0.01f);
        assertTrue(shown().contains("|Complete|"));
        assertNotNull(drawn(c.bm_greentick));
        // The completion screen is expected to close by itself within 1.3 s.
        await(1300);
        assertFalse(c.CalibrateScreen);
        // the slope now reads as level, and standing up tilts straight along the calibrated axis
        feed(1f, 1f, 9.7f, 0f, 20f, -40f, 1300);
        Start.awaitFrames(holder, 3);
        assertEquals(0f, c.Theta, 0.1f);
        feed(0f, 9.81f, 0f, 0f, 20f, -40f, 1300);
        Start.awaitFrames(holder, 3);
        assertEquals(0f, c.Phi, 0.1f);
        // tilted both ways, pitch and roll are read from the same calibrated vector as the tilt
        feed(3f, 4f, 8.3f, 0f, 20f, -40f, 1300);
        Start.awaitFrames(holder, 3);
        // Tilt, pitch and roll taken from the same vector satisfy cos(tilt) =
        // cos(pitch)·cos(roll), which holds for any vector.
        assertEquals(Math.cos(Math.toRadians(c.Theta)),
                Math.cos(Math.toRadians(c.Pitch)) * Math.cos(Math.toRadians(c.Roll)), 1e-4);
    }

    @Test
    public void infoDialogShowsSensorAndHelpPage() throws Exception {
        start(true);
        tapRect(c.Button_Info_Left, c.Button_Info_Top, c.Button_Info_Width, c.Button_Info_Height);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        List<String> texts = dialogTexts();
        assertTrue(texts.toString(), texts.containsAll(List.of("Info", "Magnetic Sensor Details:", "  Vendor = " + c.magSensor.getVendor(),
                "  Power = " + c.magSensor.getPower() + " mW", "file:///android_asset/index_compass.html")));
        assertTrue("heading readable", Start.contrast("Magnetic Sensor Details:") >= 4.5);
        assertTrue("sensor lines readable", Start.contrast("  Power = ") >= 4.5);
        // open() throws if the help page asset is missing, so this checks that the page the dialog
        // loads exists.
        c.getAssets().open("index_compass.html").close();
    }

    @Test
    public void settingsKeptInPrefsAcrossPauseAndResume() throws Exception {
        start(true);
        // Fields are set directly, so pausing must save them without any menu having been used.
        c.OPTION_CoordinateMode = 2;
        c.OPTION_QuadrantHeading = false;
        c.OPTION_BubbleOn = false;
        c.LocationMode = 4;
        c.Beta = 12f;
        controller.pause();
        assertEquals(2, c.getSharedPreferences("prefs", 0).getInt("OPTION_CoordinateMode", -1));
        // Scrambling the fields after pause shows that resume reloads them from prefs rather than
        // keeping them in memory.
        c.OPTION_CoordinateMode = 0;
        c.OPTION_QuadrantHeading = true;
        c.OPTION_BubbleOn = true;
        c.LocationMode = 2;
        c.Beta = 0f;
        controller.resume();
        assertEquals(2, c.OPTION_CoordinateMode);
        // Each restored option also sets its menu selection: CoordinateMode 2 gives row 2,
        // quadrant off gives Heading row 1, and bubble off gives Bubble row 1.
        assertEquals(2, c.OL_Coordinates_SelectedOption);
        assertFalse(c.OPTION_QuadrantHeading);
        assertEquals(1, c.OL_Heading_SelectedOption);
        assertFalse(c.OPTION_BubbleOn);
        assertEquals(1, c.OL_Bubble_SelectedOption);
        assertEquals(4, c.LocationMode);
        assertEquals(4, c.OL_Location_SelectedOption);
        assertEquals(12f, c.Beta, 0f);
    }

    @Test
    public void backKey() throws Exception {
        start(true);
        openCalibration();                    // Back on the calibration screen cancels it
        c.onBackPressed();
        // The wait gives the calibration screen time to close.
        await(400);
        assertFalse(c.CalibrateScreen);
        assertFalse(c.isFinishing());
        c.onBackPressed();
        assertTrue(c.isFinishing());          // on the compass it finishes (on Set Location: see setLocation...Restores)
    }

    // ---- rules they rest on --------------------------------------------------------------

    @Test
    public void headingInQuadrantOrAzimuthNotationWithSixteenPointName() throws Exception {
        start(true);
        mode(2);
        c.OL_Needle_SelectedOption = 0;
        feed(0f, 0f, 9.81f, -20f, -20f, -40f, 1300);             // field towards the lower left: 135 deg
        // The expected heading is 135 degrees (SE), while MagPhi reads 360 - 135 = 225.
        assertEquals(225f, c.MagPhi, 0f);
        String s = shown();
        // In quadrant notation, 135 degrees is 45 degrees from S towards E, and its sixteen-point
        // name is SE.
        assertTrue(s, s.contains("|Magnetic|Heading|45\u00b0|S|E|SE|"));
        c.OPTION_QuadrantHeading = false;
        s = shown();
        // In azimuth notation the bare S and E quadrant parts are not drawn.
        assertTrue(s, s.contains("|135\u00b0|SE|") && !s.contains("|S|"));
        // a true heading adds the declination
        c.OL_Needle_SelectedOption = 2;
        c.NorthOffset = 20f;
        c.OPTION_QuadrantHeading = true;
        s = shown();
        // 135 + 20 = 155 degrees is S 25 E, within SSE's 146.25 to 168.75 degree sector.
        assertTrue(s, s.contains("|True|Heading|25\u00b0|S|E|SSE|"));
    }

    @Test
    public void locationPanelCoordinateFormats() throws Exception {
        lastFix(NET, -33.8688, 151.2093, 25);
        start(true);
        mode(1);
        // Locale.US keeps the decimal point a dot, whatever the default locale.
        String decl = String.format(java.util.Locale.US, "|Magnetic Declination = %.2f\u00b0|", declination(-33.8688, 151.2093, 25));
        // 0.2093 × 60 = 12.558 minutes and 0.558 × 60 = 33.48 seconds; 0.8688 × 60 = 52.128
        // minutes and 0.128 × 60 = 7.68 seconds.
        String[][] expected = {
            {"151.209300\u00b0 E", "33.868800\u00b0 S"},
            {"151\u00b0 12.5580' E", "33\u00b0 52.1280' S"},
            {"151\u00b0 12' 33.48\" E", "33\u00b0 52' 7.68\" S"}};
        for (int m = 0; m < 3; m++) {
            c.OPTION_CoordinateMode = m;
            String s = shown();
            assertTrue(s, s.contains("|Network Location|Longitude = " + expected[m][0] + "|Latitude = " + expected[m][1]
                    + "|Elevation = 25 m" + decl));
        }
    }

    @Test
    public void setLocationDialogsCheckRangesAndNumbers() throws Exception {
        start(true);
        openSetLocation();
        c.CustomLatitude = 12.3456;
        AlertDialog d = open(c.SLButton_Set_Top);                    // prefilled in degrees and decimal minutes
        // 12.3456 splits into 12 degrees and 0.3456 × 60 = 20.736 minutes, with the seconds field
        // 0.
        assertEquals("12|20.7360|0", field(d, R.id.editText1) + "|" + field(d, R.id.editText2) + "|" + field(d, R.id.editText3));
        assertTrue(((RadioButton) d.findViewById(R.id.radioButton1)).isChecked());
        d.dismiss();
        String[][] cases = {                                          // dialog row, fields, toast
            {"1", "90", "0", "1", "Must be between 90\u00b0 S and 90\u00b0 N!"},
            {"1", "1..2", "0", "0", "Could not covert degrees to a number!"},
            {"1", "10", "x", "0", "Could not covert minutes to a number!"},
            {"2", "179", "60", "1", "Must be between 180\u00b0 W and 180\u00b0 E!"},
            {"2", "10", "0", "1..2", "Could not covert seconds to a number!"},
            {"3", "", null, null, "Could not covert to a number!"}};
        for (String[] k : cases) {
            // Field 0 picks the dialog: 1 for latitude, 2 for longitude, anything else for
            // elevation.
            float top = k[0].equals("1") ? c.SLButton_Set_Top : k[0].equals("2") ? c.SLButton_Set_Top2 : c.SLButton_Set_Top3;
            ShadowToast.reset();
            // A null minutes field marks the one-field elevation dialog.
            if (k[2] == null) dialog(top, k[1]); else dialog(top, k[1], k[2], k[3]);
            assertEquals(k[4], ShadowToast.getTextOfLatestToast());
        }
        // Each refused entry leaves the custom values as they were.
        assertEquals(12.3456, c.CustomLatitude, 0);
        assertEquals(0, c.CustomLongitude, 0);
        assertFalse(c.CustomhasAltitude);
        dialog(c.SLButton_Set_Top, "89", "59", "60", "N");           // exactly 90 N is allowed
        // 89 + 59/60 + 60/3600 = 90 exactly.
        assertEquals(90, c.CustomLatitude, 1e-6);
    }

    @Test
    public void setLocationFromGpsOrNetworkThenCancelOrBackRestores() throws Exception {
        lastFix(NET, -33.8688, 151.2093, 25);
        lastFix(GPS, 60, -40, Double.NaN);
        start(true);
        choose(2, 1);                                                 // GPS: its fix is read too
        openSetLocation();
        tapRect(c.SLButton_From_GPS_Left, c.SLButton_From_GPS_Top, c.SLButton_From_GPS_Width, c.SLButton_From_GPS_Height);
        // The GPS fix has no altitude, so CustomhasAltitude stays false and the declination is
        // taken at 0 m.
        assertEquals(60, c.CustomLatitude, 0);
        assertFalse(c.CustomhasAltitude);
        assertEquals(declination(60, -40, 0), c.CustomOffset, 0.01f);
        tapRect(c.SLButton_From_Network_Left, c.SLButton_From_Network_Top, c.SLButton_From_Network_Width, c.SLButton_From_Network_Height);
        assertEquals(151.2093, c.CustomLongitude, 0);
        assertEquals(25, c.CustomAltitude, 0);
        assertTrue(c.CustomhasAltitude);
        // Cancel is expected to restore the values held before the screen opened: 0 longitude and
        // no altitude or set position.
        tapRect(c.SLButton_Cancel_Left, c.SLButton_Cancel_Top, c.SLButton_Cancel_Width, c.SLButton_Cancel_Height);
        assertEquals(0, c.CustomLongitude, 0);
        assertFalse(c.CustomhasAltitude || c.CustomPostitionSet);
        await(500);
        assertFalse(c.SetLocationMode);
        openSetLocation();
        tap(c.SL_WorldMap_Left + 0.75f * c.SL_WorldMap_Width, c.SL_WorldMap_Top + 0.25f * c.SL_WorldMap_Height);
        assertEquals(90, c.CustomLongitude, 1e-4);
        // Back on this screen is expected to discard the map tap just as Cancel does.
        c.onBackPressed();
        assertEquals(0, c.CustomLongitude, 0);
        assertEquals(0, c.CustomLatitude, 0);
        await(500);
        assertFalse(c.SetLocationMode);
    }

    @Test
    public void calibrationRefusesStepsOutOfOrderAndCancelOrClear() throws Exception {
        // Calibration values stored before start let the test check that cancelling keeps them.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit()
                .putFloat("Beta", 5f).putFloat("Gamma", 3f).putFloat("Epsilon", 80f).commit();
        start(true);
        openCalibration();
        tap(c.CAL2ButtonCenterX, c.CAL2ButtonCenterY);               // step 2 before step 1
        assertFalse(c.docal2);
        // Refusing step 2 is expected to play the nok2 sound.
        assertTrue(shadowOf(c.sp).wasResourcePlayed(R.raw.nok2));
        tap(c.CAL1ButtonCenterX, c.CAL1ButtonCenterY);
        assertTrue(c.docal1);
        // Step 1 is under way here; cancelling is expected to stop it and keep the stored values.
        tapRect(c.Cancel_Left, c.Cancel_Top, c.Cancel_Width, c.Cancel_Height);
        await(400);
        assertFalse(c.CalibrateScreen || c.cal1done);
        assertEquals(5f, c.Beta, 0f);
        assertEquals(80f, c.Epsilon, 0f);
        openCalibration();
        tapRect(c.ClearCAL_Left, c.ClearCAL_Top, c.ClearCAL_Width, c.ClearCAL_Height);
        // Clear is expected to reset to Beta 0, Gamma 0, Epsilon 90 and to save those values at
        // once.
        assertEquals(0f, c.Beta + c.Gamma, 0f);
        assertEquals(90f, c.Epsilon, 0f);
        assertEquals(0f, c.getSharedPreferences("prefs", 0).getFloat("Gamma", -1f), 0f);
        assertTrue(shown().contains("|Cleared|"));
        await(1300);
        assertFalse(c.CalibrateScreen);
    }

    @Test
    public void magNorthInHorizontalPlaneCompensatesTilt() throws Exception {
        start(true);
        // the flat-north device (field 0, 20, -40) pitched up 30 degrees
        feed(0f, 4.905f, 8.4957f, 0f, -2.679f, -44.641f, 1300);
        // (0, -2.679, -44.641) is (0, 20, -40) turned 30 degrees about x, the same field seen by
        // the flat device after pitching it.
        assertEquals(270f, c.MagPhi, 0.1f);                           // in the plane of the device
        c.OL_MagNorth_SelectedOption = 1;
        feed(0f, 4.905f, 8.4957f, 0f, -2.679f, -44.641f, 200);
        assertEquals(90f, c.MagPhi, 0.1f);                            // in the horizontal plane
        // Pitching leaves the angle between field and gravity unchanged, so the inclination is
        // still atan(40/20) = 63.43 degrees.
        assertEquals(63.43f, c.Inclination, 0.05f);
    }

    @Test
    public void missingProvidersFallBackToLocationOff() throws Exception {
        locations.setProviderEnabled(GPS, false);
        locations.setProviderEnabled(NET, false);
        // The saved mode asks for GPS, which is off.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putInt("LocationMode", 1).commit();
        start(true);
        assertEquals(4, c.LocationMode);
        // With both providers off, rows 0 to 2 are greyed; Manual (3) and Off (4) stay enabled.
        assertEquals("[false, false, false, true, true]", java.util.Arrays.toString(c.OL_Location_Enabled));
        choose(2, 0);                                                 // greyed rows do nothing
        assertEquals(4, c.LocationMode);
        choose(2, 3);
        // Manual can still be chosen.
        assertEquals(3, c.LocationMode);
    }

    @Test
    public void withoutLocationAccessNoProviderIsUsed() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start(true);
        assertEquals(4, c.LocationMode);
        // With the permission denied, no provider gets a listener in any mode.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }
}
