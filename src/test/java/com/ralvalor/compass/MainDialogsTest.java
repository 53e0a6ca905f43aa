/*
 * Drives MainActivity's Set Location, calibration, More Settings and Info screens and tap
 * vibration as a user would, by tapping at the layout positions the activity exposes, filling its
 * dialogs and reading the operations a drawn frame recorded. Each test stores any earlier settings
 * with put(), then calls start(), which registers both sensors, sets the bitmap holder, runs the
 * lifecycle and feeds a level reading. Helpers then open the menu, pick rows and sub-items, fill
 * Set Location dialogs and wait on fades, which run on the draw thread's own clock and so take
 * real time. Consent is set to personalized inside the EEA, so no form appears at start and Revoke
 * is offered.
 */
package com.ralvalor.compass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.ralvalor.compass.Start.idle;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

/**
 * MainActivity's Set Location, calibration, More Settings and Info screens and vibration on taps
 * through the host: touches at layoutViews' positions, the app's dialogs, what CompassView.run()
 * draws. Then the rules they rest on: the Set Location dialogs' checks, the calibration backup,
 * Reset All.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainDialogsTest {

    /**
     * Short names for the two providers that setUp gives last known locations.
     */
    private static final String GPS = LocationManager.GPS_PROVIDER, NET = LocationManager.NETWORK_PROVIDER;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One holder for the whole test; frame() reads its posted count and last recorded operations.
     */
    private final BitmapSurfaceHolder screen = Start.screenHolder();
    /**
     * Assigned in start(), because the sensors are added there before the activity is built.
     */
    private ShadowSensorManager sensors;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        // Consent given in the EEA: no form at start, the banner shows, and Revoke is offered.
        ConsentInformation consent = ConsentInformation.getInstance(app);
        // Stored personalized consent in the EEA skips the form, shows the banner and makes Revoke
        // available in More Settings.
        consent.setConsentStatus(ConsentStatus.PERSONALIZED);
        consent.setRequestLocationInEeaOrUnknown(true);
        MainActivity.adsInitialized = false;
        // Both providers get last known locations before any activity starts; the GPS one gives
        // the Set Location and Reset All expectations their numbers.
        fix(GPS, 47.6125, -122.3, 56);
        fix(NET, 40.4, -3.7, 650);
    }

    @After
    public void tearDown() {
        // The controller is still null when a test fails before start().
        if (controller != null) controller.pause().stop().destroy();
    }

    // ---- helpers

    /** The provider is on and has this last known fix. */
    private void fix(String provider, double lat, double lon, double alt) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(alt);
        location.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // A provider has to be enabled as well as have a last known location for the activity to
        // use it.
        shadowOf(lm).setProviderEnabled(provider, true);
        shadowOf(lm).setLastKnownLocation(provider, location);
    }


    private SharedPreferences prefs() {
        return app.getSharedPreferences("prefs", 0);
    }

    /** Stores the given key, value pairs, as a previous run of the app would have. */
    private void put(Object... kv) {
        // Pairs are key then value; a value that is neither Float nor Integer is cast to Boolean,
        // so any other type throws, and an odd count runs past the array.
        SharedPreferences.Editor e = prefs().edit();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] instanceof Float) e.putFloat((String) kv[i], (Float) kv[i + 1]);
            else if (kv[i + 1] instanceof Integer) e.putInt((String) kv[i], (Integer) kv[i + 1]);
            else e.putBoolean((String) kv[i], (Boolean) kv[i + 1]);
        }
        e.commit();
    }

    /** Starts MainActivity as the host does, with both sensors; location permission granted or asked. */
    private void start(boolean grant) throws InterruptedException {
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // A named magnetometer with a maximum range of 4912 lets the Info dialog's sensor details
        // be checked line by line.
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(magnetometer).setName("Test Magnetometer");
        shadowOf(magnetometer).setMaximumRange(4912f);
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors.addSensor(magnetometer);
        if (grant) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        controller = Robolectric.buildActivity(MainActivity.class).create();
        main = controller.get();
        // Waits for the worker thread first and only then sets the holder and starts, so the draw
        // loop begins with the bitmap holder in place.
        main.workerThread.join();
        main.compassView.surfaceHolder = screen;
        controller.start().postCreate(null).resume().postResume().visible();
        // 300 ms of posted time lets the consent check run and the banner attach.
        idle(300); // the consent check and the banner
        // Starts every test from a level reading with gravity on Z only.
        feed(0f, 0f, 9.81f);
    }

    /** Fills the accelerometer ring with one reading, so every frame averages exactly that. */
    private void feed(float x, float y, float z) throws InterruptedException {
        // 100 identical accelerometer readings, so every frame's average is that reading; a
        // magnetic reading of magnitude sqrt(400 + 1600) follows.
        for (int i = 0; i < 100; i++) Start.feed(sensors, Sensor.TYPE_ACCELEROMETER, x, y, z);
        Start.feed(sensors, Sensor.TYPE_MAGNETIC_FIELD, 0f, 20f, -40f);
        frame();
    }

    /** What a frame drawn entirely after this call drew: placed texts, bitmaps, rectangles, line paints. */
    private List<Object> frame() throws InterruptedException {
        // Two frames are awaited because the first may have started before the call; the second is
        // drawn entirely after it.
        int before = screen.posted;
        Start.awaitFrames(screen, 2);
        assertTrue("the draw loop goes on drawing", screen.posted >= before + 2);
        // Operations whose x is NaN are dropped, leaving the placed texts, bitmaps, rectangles and
        // line paints that the assertions compare against.
        return screen.lastOps.stream().filter(op -> !Float.isNaN(op.x())).map(BitmapSurfaceHolder.Op::what).toList();
    }

    private void assertDrawn(Object... what) throws InterruptedException {
        List<Object> ops = frame();
        // Each expected item must be among the frame's operations, with the item itself as the
        // failure message.
        for (Object o : what) assertTrue(String.valueOf(o), ops.contains(o));
    }

    /** Waits (real time: fades and timers run on the draw thread's clock) until cond holds. */
    private void until(String what, BooleanSupplier cond) throws InterruptedException {
        // Polls up to 1000 times every 10 ms, about 10 seconds, then fails if the condition still
        // does not hold.
        for (int i = 0; i < 1000 && !cond.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(what, cond.getAsBoolean());
    }

    private void touch(int action, float x, float y) {
        // Calls onTouch directly with an event at time 0, bypassing dispatch, so the activity's
        // own hit tests decide what the tap meant.
        main.onTouch(main.compassView, MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private void tapIn(float x, float y, float w, float h) {
        // Taps the centre of a box given by its top-left corner and size.
        tap(x + w * 0.5f, y + h * 0.5f);
    }

    private void tab(int n) {
        float[] x = {main.tab1X, main.tab2X, main.tab3X, main.tab4X};
        // The four tabs share one row at tab1Y; the tap must switch readoutMode to the tab's index
        // n.
        tapIn(x[n], main.tab1Y, main.tabIconWidth, main.tabIconHeight);
        assertEquals(n, main.readoutMode);
    }

    private void openMenu() throws InterruptedException {
        // Waits until the menu is fully closed first, because the settings button toggles it and a
        // tap on a half-open menu would close it.
        until("menu closed", () -> main.optionsPercent < 1);
        tapIn(main.settingsX, main.settingsY, main.settingsWidth, main.settingsHeight);
        until("menu open", () -> main.optionsPercent >= 100);
    }

    /** Taps row 0 (Bubble) or 2 (Location) of the menu, then item n (if n >= 0) of its sub-menu. */
    private void choose(int row, int n) {
        // Rows sit rowUnit apart above rowsBottomY: row 0 is 5.5 units above it and row 2 is 3.5
        // units above.
        tap(main.labelX + main.labelWidth * 0.5f, main.rowsBottomY - (5.5f - row) * main.rowUnit);
        assertEquals(row, main.selectedRow);
        // The Bubble row always picks item n from the mode menu; the Location row picks from the
        // source menu only when n is not negative.
        if (row == 0) tapIn(main.modeMenuX, main.modeMenuY + n * main.modeMenuItemHeight, main.modeMenuWidth, main.modeMenuItemHeight);
        else if (n >= 0) tapIn(main.sourceMenuX, main.sourceMenuY + n * main.sourceMenuItemHeight, main.sourceMenuWidth, main.sourceMenuItemHeight);
    }

    private AlertDialog moreSettings() throws InterruptedException {
        openMenu();
        // More Settings sits one row unit below rowsBottomY, below the menu rows.
        tap(main.labelX + main.labelWidth * 0.5f, main.rowsBottomY + main.rowUnit);
        return dialog();
    }

    /** Location > Manual > Set, and the fade into the Set Location screen. */
    private void openSetLocation() throws InterruptedException {
        // In Manual mode (3) Manual is already picked, so only the row is selected; otherwise item
        // 3 picks Manual first.
        choose(2, main.locationMode == 3 ? -1 : 3);
        // The action button starts a fade; Set Location opens only after it ends, on the draw
        // thread.
        tapIn(main.actionX, main.actionY, main.actionWidth, main.actionHeight);
        assertTrue("fading out", main.openingSetLocation);
        assertFalse(main.setLocationScreen);
        until("Set Location open", () -> main.setLocationScreen);
    }

    /** Bubble > Calibrate, and the fade into the calibration screen. */
    private void openCalibration() throws InterruptedException {
        // Item 2 of the Bubble sub-menu is Calibrate, and the screen opens after its fade.
        choose(0, 2);
        until("calibration open", () -> main.calibrateScreen);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // Runs what the button click posted before the test looks at the result.
        idle(0);
    }

    /** Opens a Set Location dialog (row 0 latitude, 1 longitude, 2 elevation), fills it and presses OK. */
    private void enter(int row, boolean southOrWest, String... fields) {
        // Rows 0, 1 and 2 are latitude, longitude and elevation, each opened from its own row of
        // the Set Location screen.
        float[] y = {main.setLocationY, main.setLocationRow1Y, main.setLocationRow2Y};
        tapIn(main.setLocationX, y[row], main.setLocationWidth, main.setLocationHeight);
        AlertDialog d = dialog();
        int[] ids = {R.id.editText1, R.id.editText2, R.id.editText3};
        // Fields go into editText1, editText2 and editText3 in order; fields not passed keep the
        // dialog's current text.
        for (int i = 0; i < fields.length; i++) ((EditText) d.findViewById(ids[i])).setText(fields[i]);
        // Only latitude and longitude have a hemisphere: radioButton2 means south or west and
        // radioButton1 north or east.
        if (row < 2) ((RadioButton) d.findViewById(southOrWest ? R.id.radioButton2 : R.id.radioButton1)).setChecked(true);
        press(d, AlertDialog.BUTTON_POSITIVE);
    }

    /** Enters values that the dialog refuses: one toast, nothing changed. */
    private String rejected(int row, boolean southOrWest, String... fields) {
        // A rejected entry must give exactly one new toast and leave all three custom values as
        // they were.
        int toasts = ShadowToast.shownToastCount();
        double[] before = custom();
        enter(row, southOrWest, fields);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertArrayEquals(before, custom(), 0);
        return ShadowToast.getTextOfLatestToast();
    }

    private void mapTouch(int action, double lat, double lon) {
        // Maps latitude and longitude linearly onto the map box: longitude 90 gives 0.75 of the
        // width and latitude -30 gives 0.5 + 30/180 = 2/3 of the height.
        touch(action, main.mapLeft + main.mapWidth * (float) (0.5 + lon / 360), main.mapTop + main.mapHeight * (float) (0.5 - lat / 180));
    }

    private double[] custom() {
        return new double[] {main.customLatitude, main.customLongitude, main.customAltitude};
    }

    private void assertCustom(double lat, double lon, double alt, double delta) {
        assertArrayEquals(new double[] {lat, lon, alt}, custom(), delta);
    }

    private void assertCalibration(float x, float y, float z, float scale) {
        assertArrayEquals(new float[] {x, y, z, scale, scale, scale}, new float[] {main.alignAngleX,
                main.alignAngleY, main.alignAngleZ, main.scaleX, main.scaleY, main.scaleZ}, 0);
    }

    private void assertPrefs(Object... kv) {
        for (int i = 0; i < kv.length; i += 2) assertEquals((String) kv[i], kv[i + 1], prefs().getAll().get(kv[i]));
    }

    private boolean bannerShown() {
        return main.adLayout != null && main.adLayout.getParent() == MainActivity.adContainer;
    }

    /** The volumes (x10) at which this sound was played. */
    private List<Integer> played(int raw) {
        List<Integer> volumes = new ArrayList<>();
        for (ShadowSoundPool.Playback p : shadowOf(main.soundPool).getResourcePlaybacks(raw)) {
            // Volumes are scaled by 10 and rounded, so 0.1 becomes 1 and full volume 1.0 becomes
            // 10.
            volumes.add(Math.round(p.leftVolume * 10));
        }
        return volumes;
    }

    private static float declination(double lat, double lon, double alt) {
        // The declination the activity should compute for a position, using the platform's model
        // at the current time.
        return new GeomagneticField((float) lat, (float) lon, (float) alt, System.currentTimeMillis()).getDeclination();
    }

    // ---- Set Location

    @Test
    public void setLocationTakesDialogsMapAndFixesAndDoneAppliesThePosition() throws Exception {
        start(true);
        openMenu();
        // Picking Network makes its last known location known too, so both From GPS and From
        // Network can fill the position.
        choose(2, 2); // Network: its last known fix is now known too
        assertTrue(main.gpsFixAvailable && main.networkFixAvailable);
        openSetLocation();
        assertDrawn("Set Location", main.worldMapBitmap, main.setLocationBitmap, main.fromGpsBitmap, main.fromNetworkBitmap,
                main.doneBitmap, main.cancelBitmap);

        // 12° 30.6' south is -(12 + 30.6/60) = -12.51 and 100° 15' west is -100.25; the elevation
        // is 1234.5.
        enter(0, true, "12", "30.6", "0");
        enter(1, true, "100", "15", "0");
        enter(2, false, "1234.5");
        assertCustom(-12.51, -100.25, 1234.5, 1e-5);
        // The readout shows the minutes to four decimals and cuts the elevation to whole metres,
        // 1234.
        assertDrawn("Latitude = 12° 30.6000' S", "Longitude = 100° 15.0000' W", "Elevation = 1234 m");

        // A tap on the map, then a drag: the crosshair follows and the declination with it.
        mapTouch(MotionEvent.ACTION_DOWN, 45, 90);
        // The map tap sets latitude and longitude but keeps the elevation entered before.
        assertCustom(45, 90, 1234.5, 0.01);
        assertEquals(main.mapLeft + main.mapWidth * 0.75f, main.mapMarkerX, 0.5f);
        assertTrue("crosshair highlighted while pressed", main.worldMapPressed);
        mapTouch(MotionEvent.ACTION_MOVE, -30, -60);
        mapTouch(MotionEvent.ACTION_UP, -30, -60);
        assertCustom(-30, -60, 1234.5, 0.01);
        assertEquals(main.mapTop + main.mapHeight * (2 / 3f), main.mapMarkerY, 0.5f);
        // After the drag the custom declination follows the new point, within 0.05 degrees of the
        // platform model.
        assertEquals(declination(-30, -60, 1234.5), main.customDeclination, 0.05);
        assertFalse(main.worldMapPressed);

        tapIn(main.gpsButtonX, main.gpsButtonY, main.gpsButtonWidth, main.gpsButtonHeight);
        // From GPS copies setUp's GPS position exactly, elevation included.
        assertCustom(47.6125, -122.3, 56, 1e-9);
        tapIn(main.networkButtonX, main.networkButtonY, main.networkButtonWidth, main.networkButtonHeight);
        assertCustom(40.4, -3.7, 650, 1e-9);
        // 40.4 reads as 40° 24.0000' since 0.4 × 60 = 24, and -3.7 as 3° 42.0000' W.
        assertDrawn("Latitude = 40° 24.0000' N", "Longitude = 3° 42.0000' W", "Elevation = 650 m",
                String.format(Locale.US, "Magnetic Declination = %.2f°", declination(40.4, -3.7, 650)));

        // Done makes the custom position the active one, computes its declination and saves it;
        // preferences hold floats, hence 40.4f.
        tapIn(main.doneButtonX, main.doneButtonY, main.doneButtonWidth, main.doneButtonHeight);
        assertTrue(main.customPositionSet && main.declinationReady);
        assertEquals(40.4, main.latitude, 1e-9);
        assertEquals(-3.7, main.longitude, 1e-9);
        assertEquals(declination(40.4, -3.7, 650), main.declination, 1e-3);
        assertPrefs("CustomPostitionSet", true, "CustomLatitude", 40.4f, "CustomLongitude", -3.7f);
        assertTrue("fading out", main.setLocationScreen && main.setLocationDone);
        until("back on the compass", () -> !main.setLocationScreen);
        assertFalse(frame().contains("Set Location"));
    }

    @Test
    public void setLocationCancelAndBackRestoreThePreviousPosition() throws Exception {
        // A stored Manual position, which Cancel and back must both restore after edits.
        put("LocationMode", 3, "CustomPostitionSet", true, "CustomLatitude", 51.5f, "CustomLongitude", -0.125f,
                "CustomAltitude", 30f, "CustomhasAltitude", true);
        start(true);
        openMenu();
        for (int i = 0; i < 2; i++) {
            // Read on each pass, so each pass checks that the declination is exactly what it was
            // before the edits.
            float before = main.customDeclination;
            openSetLocation();
            mapTouch(MotionEvent.ACTION_DOWN, 10, 20);
            enter(2, false, "5");
            assertCustom(10, 20, 5, 0.01);
            // The first pass leaves with Cancel, the second with back; both must behave the same.
            if (i == 0) tapIn(main.cancelButtonX, main.cancelButtonY, main.cancelButtonWidth, main.cancelButtonHeight);
            else main.onBackPressed();
            assertCustom(51.5, -0.125, 30, 1e-9);
            assertTrue(main.customHasAltitude);
            assertEquals(before, main.customDeclination, 0);
            // Only the custom values are edited on this screen; the active position stays 51.5.
            assertEquals("the active position is left alone", 51.5, main.latitude, 1e-9);
            until("back on the compass", () -> !main.setLocationScreen);
            assertFalse(main.isFinishing());
        }
    }

    @Test
    public void setLocationDialogsCheckRangesAndNumbers() throws Exception {
        start(true);
        openMenu();
        openSetLocation();
        // 90° 0' 0" is accepted: the bound itself is inside the range.
        enter(0, false, "90", "0", "0");
        assertEquals(90, main.customLatitude, 0);
        String range = "Must be between 90° S and 90° N!";
        // 89° 60' 1" adds up to just over 90, so it is refused with the range message.
        assertEquals(range, rejected(0, false, "89", "60", "1"));
        // Negative degrees are refused with the range message even with south chosen, since the
        // hemisphere gives the sign.
        assertEquals(range, rejected(0, true, "-5", "0", "0"));
        assertEquals("Could not covert degrees to a number!", rejected(0, false, "1x", "0", "0"));
        assertEquals("Could not covert minutes to a number!", rejected(0, false, "1", "a", "0"));
        assertEquals("Could not covert seconds to a number!", rejected(0, false, "1", "0", "b"));
        // Empty fields count as zero: 90 minutes is 1.5 degrees, made negative by south.
        enter(0, true, "", "90", "");
        assertEquals("empty fields count as 0", -1.5, main.customLatitude, 1e-6);

        enter(1, true, "180", "0", "0");
        // 180° west is allowed and gives -180.
        assertEquals(-180, main.customLongitude, 0);
        assertEquals("Must be between 180° W and 180° E!", rejected(1, false, "179", "60", "1"));
        assertEquals("Could not covert degrees to a number!", rejected(1, false, "--1", "0", "0"));
        assertEquals("Could not covert seconds to a number!", rejected(1, false, "1", "0", ","));

        enter(2, false, "-20");
        assertEquals(-20, main.customAltitude, 0);
        // Unlike latitude and longitude, an empty elevation is refused.
        assertEquals("Could not covert to a number!", rejected(2, false, ""));
    }

    // ---- calibration

    @Test
    public void calibrationStepsInOrderCompleteAndClearCalResetsAndSaves() throws Exception {
        // A stored calibration, so the test can see the new one replace it.
        put("Beta", 3f, "Gamma", 4f, "Epsilon", 95f);
        start(true);
        feed(1.0f, -0.5f, 9.7f); // on a slightly sloping table
        assertTrue("tilted before", main.tiltAngle > 2);
        openMenu();
        openCalibration();
        assertDrawn("Calibrate Bubble Level", "1. Lay flat & Touch CAL");
        shadowOf(main.soundPool).clearPlayed();

        // CAL 2 before CAL 1 is refused with the click sound at a tenth of full volume, and step 2
        // does not start.
        tap(main.btnBX, main.btnBY);
        assertEquals("CAL 2 first: refusal sound", List.of(1), played(R.raw.click));
        assertFalse(main.doCal2);
        tap(main.btnAX, main.btnAY);
        // CAL 1 plays R.raw.clcik at full volume and starts the progress ring.
        assertEquals(List.of(10), played(R.raw.clcik));
        assertDrawn(main.strokeBluePaint); // the progress ring
        tap(main.btnAX, main.btnAY);
        assertEquals("CAL 1 again: refused", List.of(1, 1), played(R.raw.click));
        until("step 1 done", () -> main.step1Done);
        assertDrawn(main.greenTickBitmap);

        // The device standing on its long edge, the second position step 2 reads.
        feed(0.3f, 9.7f, 1.2f); // standing on its long edge
        tap(main.btnBX, main.btnBY);
        assertTrue(main.doCal2);
        assertDrawn(main.strokeBluePaint);
        until("step 2 done", () -> main.calibrationFinished);
        assertDrawn("Calibration", "Complete");
        until("calibration screen closed", () -> !main.calibrateScreen);
        feed(1.0f, -0.5f, 9.7f);
        // The sloping table read in step 1 now counts as level, to within half a degree.
        assertEquals("the table now counts as level", 0, main.tiltAngle, 0.5);
        assertEquals(0, main.pitchAngle, 0.5);
        assertEquals(0, main.rollAngle, 0.5);
        feed(3f, 4f, 8.3f); // tilted both ways: pitch and roll are read from the vector the tilt is
        // Pitch and roll are read from the tilt vector itself, so cos(tilt) equals cos(pitch) ×
        // cos(roll).
        assertEquals(Math.cos(Math.toRadians(main.tiltAngle)),
                Math.cos(Math.toRadians(main.pitchAngle)) * Math.cos(Math.toRadians(main.rollAngle)), 1e-4);

        openCalibration();
        // Clear CAL sets the angles to 0, 0 and 90 with every scale 1, and saves them at once.
        tapIn(main.clearCalX, main.clearCalY, main.clearCalWidth, main.clearCalHeight); // Clear CAL
        assertCalibration(0, 0, 90, 1);
        assertPrefs("Beta", 0f, "Gamma", 0f, "Epsilon", 90f);
        assertDrawn("Calibration", "Cleared");
        until("calibration screen closed", () -> !main.calibrateScreen);
        // atan(3.355 / 9.218) is 20 degrees and the length stays about 9.81, so the cleared
        // calibration reads exactly 20 degrees of pitch.
        feed(0f, 3.355f, 9.218f); // top edge up 20°
        assertArrayEquals(new float[] {20, 0}, new float[] {main.pitchAngle, main.rollAngle}, 0.05f);
        feed(3.355f, 0f, 9.218f); // right edge up 20°
        // The same tilt on X reads as roll -20, with the sign flipped.
        assertArrayEquals(new float[] {0, -20}, new float[] {main.pitchAngle, main.rollAngle}, 0.05f);
    }

    @Test
    public void calibrationCancelAndBackRestoreAnglesAndScalesUncrossed() throws Exception {
        put("Beta", 3f, "Gamma", 4f, "Epsilon", 95f);
        start(true);
        openMenu();
        for (int i = 0; i < 2; i++) {
            openCalibration();
            // Starting CAL 1 makes sure the restore also covers a step that is still running.
            tap(main.btnAX, main.btnAY);
            // Whatever moved meanwhile, the previous calibration comes back.
            main.alignAngleX = main.alignAngleY = main.alignAngleZ = 0;
            main.scaleX = main.scaleY = main.scaleZ = 2;
            if (i == 0) tapIn(main.cancelX, main.cancelY, main.cancelWidth, main.cancelHeight); // Cancel
            else main.onBackPressed();
            // Restored as stored, 3, 4 and 95 with scale 1, each value on its own axis.
            assertCalibration(3, 4, 95, 1);
            assertFalse(main.step1Done);
            until("calibration screen closed", () -> !main.calibrateScreen);
            assertFalse(main.isFinishing());
        }
    }

    // ---- More Settings

    @Test
    public void moreSettingsSoundStayAwakeDoneAndRevokeShowsTheConsentFormAgain() throws Exception {
        start(true);
        assertTrue(bannerShown());
        AlertDialog d = moreSettings();
        // The banner is taken off while the dialog is open.
        assertFalse("banner hidden while open", bannerShown());
        CheckBox sound = d.findViewById(R.id.checkBoxSoundOn);
        CheckBox awake = d.findViewById(R.id.checkBoxStayAwake);
        assertTrue(sound.isChecked() && awake.isChecked());
        // Each checkbox applies at once: sound is off and the keep-screen-on flag is cleared
        // before OK is pressed.
        sound.performClick();
        awake.performClick();
        assertFalse(main.soundEnabled);
        assertFalse(shadowOf(main.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertFalse(d.isShowing() || main.keepScreenOn);
        assertTrue("banner back", bannerShown());
        shadowOf(main.soundPool).clearPlayed();
        // With sound off, a tab tap plays no click.
        tab(2);
        assertTrue("taps are silent", played(R.raw.clcik).isEmpty());

        d = moreSettings();
        View revoke = d.findViewById(R.id.revoke);
        // Revoke is shown because consent was given inside the EEA.
        assertEquals(View.VISIBLE, revoke.getVisibility());
        revoke.performClick();
        idle(0);
        AlertDialog form = dialog();
        assertEquals("Non-personalized ads", form.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Choosing non-personalized in the reopened form, then OK, makes the new banner's request
        // carry npa set to "1".
        press(form, AlertDialog.BUTTON_NEGATIVE);
        press(d, AlertDialog.BUTTON_POSITIVE);
        idle(300);
        assertTrue(bannerShown());
        AdView banner = (AdView) ((ViewGroup) main.adLayout.getChildAt(0)).getChildAt(0);
        assertEquals("1", banner.getAdRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
    }

    @Test
    public void resetAllAfterItsQuestionResetsEverythingAndSaves() throws Exception {
        // Every setting stored away from its default, so Reset All has something to reset for each
        // key.
        put("Beta", 3f, "Gamma", 4f, "Epsilon", 95f, "OL_Needle_SelectedOption", 0, "LocationMode", 3,
                "OPTION_BubbleOn", false, "OPTION_QuadrantHeading", false, "OPTION_CoordinateMode", 2,
                "OL_MagNorth_SelectedOption", 0, "CustomPostitionSet", true, "CustomLatitude", 51.5f,
                "CustomLongitude", -0.125f, "CustomAltitude", 30f, "CustomhasAltitude", true);
        start(true);
        // A point at 0.8 of the ring's half width lies on the ring, so the drag turns the ring.
        float cx = main.compassCenterX, cy = main.compassCenterY, r = main.ringHalfWidth * 0.8f;
        touch(MotionEvent.ACTION_DOWN, cx - r, cy); // the ring turned a quarter
        // Dragging from left of the centre to below it turns the ring a quarter, 90 degrees.
        touch(MotionEvent.ACTION_MOVE, cx, cy + r);
        touch(MotionEvent.ACTION_UP, cx, cy + r);
        assertEquals(90f, main.ringPhi, 0f);
        openMenu();
        choose(2, 1); // GPS, then Manual again: the GPS fix is known, the elevation shown is Manual's
        choose(2, 3);
        // A tap at 0.9 of the half width to the right, on the ring, closes the menu.
        tap(cx + main.ringHalfWidth * 0.9f, cy); // closes the menu
        AlertDialog d = moreSettings();
        CheckBox sound = d.findViewById(R.id.checkBoxSoundOn);
        CheckBox awake = d.findViewById(R.id.checkBoxStayAwake);
        sound.performClick();
        awake.performClick();
        View reset = d.findViewById(R.id.ResetAll);

        reset.performClick();
        // Cancel on the question leaves mode and ring as they were.
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Cancel keeps everything", 3, main.locationMode);
        assertEquals(90f, main.ringPhi, 0f);

        reset.performClick();
        // OK resets everything: sound and keep-awake are checked and applied again, vibration is
        // off, the ring is back at 0 and every key is saved at its default.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.soundEnabled && sound.isChecked() && main.keepScreenOn && awake.isChecked());
        assertTrue(shadowOf(main.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        assertFalse(main.vibrateOn);
        assertEquals(0f, main.ringPhi, 0f);
        assertPrefs("Beta", 0f, "Gamma", 0f, "Epsilon", 90f, "OL_Needle_SelectedOption", 2, "LocationMode", 0,
                "OPTION_BubbleOn", true, "OPTION_QuadrantHeading", true, "OPTION_CoordinateMode", 1,
                "OL_MagNorth_SelectedOption", 1, "CustomPostitionSet", false, "CustomLatitude", 0f,
                "CustomLongitude", 0f, "CustomAltitude", 0f, "CustomhasAltitude", false);
        tab(1); // the source shown is GPS again, with its own elevation
        // 47.6125 reads as 47° 36.7500' since 0.6125 × 60 = 36.75.
        assertDrawn("GPS Location", "Latitude = 47° 36.7500' N", "Elevation = 56 m");
    }

    // ---- Info

    @Test
    public void infoDialogLinksPermissionNoteSensorDetailsHelpPageAndBannerHidden() throws Exception {
        start(false);
        // Denying the request lets the consent check go on, so after 300 ms the banner is shown.
        main.onRequestPermissionsResult(2, new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idle(300);
        assertTrue(bannerShown());
        tapIn(main.infoX, main.infoY, main.infoWidth, main.infoHeight);
        assertFalse("banner hidden while open", bannerShown());
        AlertDialog d = dialog();
        StringBuilder text = new StringBuilder();
        TextView privacy = null, more = null;
        WebView help = null;
        // Walks every view of the dialog, collecting its texts and finding the two link views and
        // the help WebView.
        for (View v : Start.views(shadowOf(d).getView())) {
            if (v instanceof WebView) help = (WebView) v;
            if (!(v instanceof TextView)) continue;
            String t = ((TextView) v).getText().toString();
            text.append(t).append('\n');
            if (t.contains("Privacy Policy")) privacy = (TextView) v;
            if (t.contains("more apps")) more = (TextView) v;
        }
        for (String part : new String[] {"Location Permission was not granted", "Magnetic Sensor Details:",
                "  Name = Test Magnetometer", "  Vendor = ", "  Max Range = 4912.0", "  Power = "}) {
            assertTrue(part, text.indexOf(part) >= 0);
        }
        assertTrue("heading readable", Start.contrast("Magnetic Sensor Details:") >= 4.5);
        assertTrue("sensor lines readable", Start.contrast("  Name = ") >= 4.5);
        assertEquals("file:///android_asset/index_compass.html", shadowOf(help).getLastLoadedUrl());
        // Opening the asset throws if the help page is not packaged with the app.
        app.getAssets().open("index_compass.html").close();

        // Each link starts an activity; the next started intent shows what it opens.
        more.performClick();
        assertEquals("market://search?q=pub:examplesoft", shadowOf(app).getNextStartedActivity().getDataString());
        privacy.performClick();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().startsWith("https://") && page.getDataString().contains("privacy"));

        // Dismissing the dialog puts the banner back.
        d.dismiss();
        idle(0);
        assertTrue("banner back", bannerShown());
    }

    // ---- vibration

    @Test
    public void vibrateOnMakesTapsVibrate() throws Exception {
        start(true);
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        tab(2);
        // Vibration is off by default, so a tab tap does not vibrate.
        assertFalse("Vibrate is off at start", vibrator.isVibrating());
        AlertDialog d = moreSettings();
        CheckBox vibrate = d.findViewById(R.id.checkBoxVibrateOn);
        // The checkbox is enabled only because the shadow device reports a vibrator.
        assertTrue("the device has a vibrator", vibrate.isEnabled());
        vibrate.performClick();
        press(d, AlertDialog.BUTTON_POSITIVE);
        // Pressing OK does not vibrate on its own; only later taps do.
        assertFalse(vibrator.isVibrating());
        tab(3);
        assertTrue(vibrator.isVibrating());
        // Each tap vibrates for 50 ms.
        assertEquals(50, vibrator.getMilliseconds());
    }
}
