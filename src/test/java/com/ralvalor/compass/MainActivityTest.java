/*
 * Drives MainActivity through Robolectric's full lifecycle and checks what it does at start, with
 * sensor readings, with location providers, with the consent flow and banner ads, with settings
 * kept across runs, and with the back key. Each test builds the activity through create() or
 * start(), which give the compass view a bitmap-backed surface holder and record the controller in
 * opened; tearDown then closes every activity left open. Consent information and
 * MainActivity.adsInitialized are static for the whole process, so setUp puts them back to a known
 * state before every test. Posted work is run through Start.idle, and drawn frames are awaited
 * through Start.awaitFrames.
 */
package com.ralvalor.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.ralvalor.compass.Start.idle;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import java.util.ArrayList;
import java.util.List;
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
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's start, sensors, location sources, consent and ads, settings kept and back key, run through the host. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * Fine location comes first because the permission test expects it as the first permission
     * MainActivity requests; both are granted or denied together.
     */
    private static final String[] LOCATION = {
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller the test created and has not yet closed, so tearDown can take down whatever
     * a failing test left running.
     */
    private final List<ActivityController<MainActivity>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        // The consent stand-in and the SDK flag live for the whole process.
        ConsentInformation consent = ConsentInformation.getInstance(app);
        // UNKNOWN status together with an EEA-or-unknown location makes onResume show the consent
        // form, which the consent tests depend on.
        consent.setConsentStatus(ConsentStatus.UNKNOWN);
        consent.setRequestLocationInEeaOrUnknown(true);
        // This static flag outlives each activity, so without the reset a later test would skip
        // the ads SDK initialization an earlier test already did.
        MainActivity.adsInitialized = false;
    }

    @After
    public void tearDown() {
        // Iterates over a copy because close() removes the controller from opened, which would
        // otherwise break the loop with a ConcurrentModificationException.
        for (ActivityController<MainActivity> controller : new ArrayList<>(opened)) {
            close(controller);
        }
    }

    // ---------------------------------------------------------------- helpers

    private void grant() {
        // Grants both location permissions to the application shadow before the activity starts,
        // so onResume finds them granted and does not request them.
        shadowOf(app).grantPermissions(LOCATION);
    }

    private ShadowLocationManager locations() {
        // Shadow of the platform LocationManager, used to enable providers, set last known
        // locations and deliver new ones.
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }


    /** Creates MainActivity as the host does, with a surface holder its draw loop can draw into. */
    private ActivityController<MainActivity> create() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        // The holder has to be set before start() launches the draw loop, because that loop draws
        // into whatever surfaceHolder holds once it runs.
        controller.get().compassView.surfaceHolder = Start.screenHolder();
        // Waits until the worker thread started by onCreate has ended, so later assertions never
        // race whatever it sets up.
        controller.get().workerThread.join();
        opened.add(controller);
        return controller;
    }

    private ActivityController<MainActivity> start() throws InterruptedException {
        // Runs the rest of the lifecycle in the order the framework uses, so the activity is
        // resumed and visible when the test gets it.
        return create().start().postCreate(null).resume().postResume().visible();
    }

    /** Pauses (which stops the draw thread), stops and destroys an activity this test opened. */
    private void close(ActivityController<MainActivity> controller) {
        controller.pause().stop().destroy();
        // Removing it here keeps tearDown from pausing an activity that is already destroyed.
        opened.remove(controller);
    }

    private static AdView banner(MainActivity main) {
        // The banner is the first child of adLayout's first child; a different layout nesting
        // would make this cast fail.
        return (AdView) ((ViewGroup) main.adLayout.getChildAt(0)).getChildAt(0);
    }

    private static boolean attached(MainActivity main) {
        // The banner counts as shown only while adLayout hangs directly under the static
        // adContainer; pause and open dialogs detach it.
        return main.adLayout != null && main.adLayout.getParent() == MainActivity.adContainer;
    }

    /** Runs the consent check and the consent update posted by onResume. */
    private static AlertDialog consentForm() {
        // idle(0) runs the tasks already posted, which includes the consent check and its update;
        // the result is null when no dialog was shown at all.
        idle(0);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void choose(AlertDialog form, int button) {
        form.getButton(button).performClick();
        // Runs the work posted by the click, such as building the ad request, before the test
        // checks it.
        idle(0);
    }

    private static Location fix(String provider, double lat, double lon, double alt) {
        // A Location from the given provider that carries the current time.
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(alt);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static float declinationAt(double lat, double lon, double alt) {
        // Expected declination from the platform's GeomagneticField model for the current time,
        // which MainActivity's value must match to within 0.01 degrees.
        return new GeomagneticField((float) lat, (float) lon, (float) alt, System.currentTimeMillis())
                .getDeclination();
    }

    // ---------------------------------------------------------------- start

    @Test
    public void startShowsLoadingScreenKeepsScreenOnAndASecondLauncherInstanceFinishes()
            throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // A second launcher instance that is not the task root should finish inside onCreate
        // instead of opening a duplicate compass.
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class, launcher);
        shadowOf(second.get()).setIsTaskRoot(false);
        assertTrue(second.create().get().isFinishing());

        // Registers the sensors before the real start, so the loading screen is drawn by an
        // activity that has both.
        Start.addSensors();
        BitmapSurfaceHolder holder = Start.screenHolder();
        ActivityController<MainActivity> controller = Start.startMainLoading(holder);
        opened.add(controller);
        MainActivity main = controller.get();
        assertFalse(main.isFinishing());
        assertTrue(main.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue(shadowOf(main.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        // The compass view is the first child of adContainer, so a banner added later sits on top
        // of it.
        assertSame(main.compassView, MainActivity.adContainer.getChildAt(0));

        Bitmap frame = holder.firstFrame;
        int w = frame.getWidth();
        int h = frame.getHeight();
        int black = 0;
        int white = 0;
        // Samples every second pixel in both directions, (w/2)*(h/2) samples in all; a 200 by 100
        // frame gives 5000 samples, of which more than 3000 must be black.
        for (int y = 0; y < h; y += 2) {
            for (int x = 0; x < w; x += 2) {
                int c = frame.getPixel(x, y);
                if ((c & 0xffffff) == 0) black++;
                if (Color.red(c) > 200 && Color.green(c) > 200 && Color.blue(c) > 200) white++;
            }
        }
        assertTrue("mostly black", black > 0.6 * (w / 2) * (h / 2));
        // Over 30 near-white samples (every channel above 200) count as the drawn "Loading" text.
        assertTrue("\"Loading\" drawn", white > 30);
        // The pixel at 24.5% of the width on the middle row lies on the progress ring, which must
        // be strongly blue with little red.
        int ring = frame.getPixel(Math.round(w * 0.245f), h / 2);
        assertTrue("blue progress ring", Color.blue(ring) > 200 && Color.red(ring) < 60);
    }

    @Test
    public void locationPermissionIsAskedAndItsDenialToasts() throws Exception {
        MainActivity main = start().get();
        // Request code 2 is the one onRequestPermissionsResult answers for location; the test
        // calls that method directly with the same code.
        assertEquals(2, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        // Both permissions denied turns location off and makes the activity show a toast that
        // starts with the denial text.
        main.onRequestPermissionsResult(2, LOCATION,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertFalse(main.locationEnabled);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Location Permission has been denied."));
    }

    // ---------------------------------------------------------------- sensors

    @Test
    public void sensorReadingsGiveHeadingFieldInclinationPitchAndRoll() throws Exception {
        // Both sensors are added, so onResume registers a listener for each.
        ShadowSensorManager sensors = Start.addSensors();
        // Mag North: plane of the device, so the heading is the field's own direction.
        app.getSharedPreferences("prefs", 0).edit().putInt("OL_MagNorth_SelectedOption", 0).commit();
        grant();
        ActivityController<MainActivity> controller = start();
        MainActivity main = controller.get();
        SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        assertTrue(sensors.hasListener(main, manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)));
        assertTrue(sensors.hasListener(main, manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)));

        // Eight accelerometer and magnetometer readings, 25 ms of posted time apart, fill slots 0
        // to 7 of the sample arrays.
        for (int i = 0; i < 8; i++) {
            Start.feed(sensors, Sensor.TYPE_ACCELEROMETER, -3f, -4f, 8f);
            Start.feed(sensors, Sensor.TYPE_MAGNETIC_FIELD, 12f, 16f, -40f);
            idle(25);
        }
        // Eight samples counted and the last one stored at index 7 show that each reading goes to
        // the next slot.
        assertEquals(8, main.accelSampleCount);
        assertEquals(-4f, main.accelY[7], 0f);
        assertEquals(8, main.magIndex);
        assertEquals(-40f, main.magZ[7], 0f);

        // Each frame works out pitch and roll; the ~100 ms update works out the field.
        Start.awaitFrames((BitmapSurfaceHolder) main.compassView.surfaceHolder, 2);
        // Pitch comes from Y against the other two axes: atan(-4 / sqrt(9 + 64)) is about -25.1
        // degrees.
        assertEquals(Math.toDegrees(Math.atan(-4 / Math.sqrt(73))), main.pitchAngle, 0.01);
        // Roll is atan2(3, 8), about 20.6 degrees, with the sign of X flipped.
        assertEquals(Math.toDegrees(Math.atan2(3, 8)), main.rollAngle, 0.01);
        // Moves posted time past the roughly 100 ms interval, so the field update runs at least
        // once.
        idle(120);
        // Field strength sqrt(144 + 256 + 1600) = sqrt(2000), about 44.7.
        assertEquals(Math.sqrt(2000), main.vectorMagnitude, 0.01);
        // With magnetic north chosen the heading is atan2(16, 12), about 53.1 degrees, taken
        // straight from the field's X and Y.
        assertEquals(Math.toDegrees(Math.atan2(16, 12)), main.headingAngle, 0.01);
        // Inclination is atan(40 / 20), about 63.4 degrees, where 20 is the horizontal part
        // sqrt(144 + 256).
        assertEquals(Math.toDegrees(Math.atan(40 / 20.0)), main.elevationAngle, 0.01);

        close(controller);
        // After pause the activity no longer listens to any sensor, which shows onPause
        // unregisters both.
        assertFalse(sensors.hasListener(main));
    }

    @Test
    public void missingSensorsToastAndNoAccelerometerTurnsTheBubbleOff() throws Exception {
        // No Start.addSensors here, so the sensor manager has neither sensor.
        grant();
        MainActivity main = start().get();
        assertTrue(ShadowToast.showedToast("No Accelerometer Sensor Detected!"));
        assertTrue(ShadowToast.showedToast("No Magnetic Field Sensor Detected!"));
        // Without an accelerometer the bubble level is turned off.
        assertFalse(main.bubbleOn);
    }

    // ---------------------------------------------------------------- location sources

    @Test
    public void lastKnownFixGivesDeclinationAndListenersFollowNewFixes() throws Exception {
        grant();
        // A GPS last known location present before start, so onResume can work out the declination
        // right away without waiting for an update.
        locations().setLastKnownLocation(LocationManager.GPS_PROVIDER,
                fix(LocationManager.GPS_PROVIDER, 48.2, 16.37, 200));
        MainActivity main = start().get();
        assertTrue(main.declinationReady);
        assertEquals(48.2, main.latitude, 1e-9);
        assertEquals(declinationAt(48.2, 16.37, 200), main.declination, 0.01);
        // GPS updates are requested every 5000 ms; only the first request is checked.
        assertEquals(5000, locations().getLocationRequests(LocationManager.GPS_PROVIDER)
                .get(0).getIntervalMillis());

        // A new location from the listener replaces the position and the declination once idle(0)
        // delivers it.
        locations().simulateLocation(fix(LocationManager.GPS_PROVIDER, -33.9, 151.2, 0));
        idle(0);
        assertEquals(-33.9, main.latitude, 1e-9);
        assertEquals(declinationAt(-33.9, 151.2, 0), main.declination, 0.01);
    }

    @Test
    public void gpsNetworkModeWithGpsOffUsesNetwork() throws Exception {
        grant();
        // Location mode 0 falls back to the network provider when GPS is off, so only the network
        // listener is registered.
        locations().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locations().setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
                fix(LocationManager.NETWORK_PROVIDER, 40.4, -3.7, 650));
        MainActivity main = start().get();
        assertEquals(0, main.locationMode);
        assertTrue(main.networkFixAvailable);
        assertFalse(main.gpsListening);
        assertTrue(main.networkListening);
        assertEquals(declinationAt(40.4, -3.7, 650), main.declination, 0.01);
    }

    @Test
    public void gpsModeWithoutLocationAccessToasts() throws Exception {
        // Mode 1 needs GPS, but no permission is granted, so GPS cannot start and no declination
        // is computed.
        app.getSharedPreferences("prefs", 0).edit().putInt("LocationMode", 1).commit();
        MainActivity main = start().get();
        assertEquals(1, main.locationMode);
        assertFalse(main.declinationReady);
        assertTrue(ShadowToast.showedToast("Unable to start GPS!"));
    }

    // ---------------------------------------------------------------- consent and ads

    @Test
    public void formInTheEeaThenPersonalizedBannerDetachedOnPauseAndBackOnResume()
            throws Exception {
        grant();
        ActivityController<MainActivity> controller = start();
        MainActivity main = controller.get();
        // Form shown because of setUp's UNKNOWN status in the EEA; the banner stays detached until
        // a choice is made.
        AlertDialog form = consentForm();
        assertNotNull("consent form shown", form);
        assertFalse(attached(main));

        // The positive button gives personalized ads: the ads SDK gets a maximum content rating of
        // "G" and the banner is attached.
        choose(form, DialogInterface.BUTTON_POSITIVE);
        assertEquals("G", MobileAds.a().getMaxAdContentRating());
        assertTrue(attached(main));
        ViewGroup container = MainActivity.adContainer;
        // The banner is the last child of adContainer, so it is drawn over the compass view.
        assertSame("banner on top", main.adLayout, container.getChildAt(container.getChildCount() - 1));
        AdRequest request = banner(main).getAdRequest();
        assertNotNull(request);
        // A personalized request has no AdMobAdapter extras bundle at all.
        assertNull(request.getNetworkExtrasBundle(AdMobAdapter.class));

        // Pausing takes the banner off and resuming puts it back on the same activity.
        controller.pause();
        assertFalse(attached(main));
        controller.resume();
        assertTrue(attached(main));
    }

    @Test
    public void nonPersonalizedChoiceRequestsNpaAlsoOnTheNextStart() throws Exception {
        grant();
        ActivityController<MainActivity> first = start();
        // The negative button asks for non-personalized ads, sent as npa set to "1" in the
        // AdMobAdapter extras.
        choose(consentForm(), DialogInterface.BUTTON_NEGATIVE);
        Bundle extras = banner(first.get()).getAdRequest().getNetworkExtrasBundle(AdMobAdapter.class);
        assertEquals("1", extras.getString("npa"));
        close(first);

        // Clearing the recorded dialogs makes a null from consentForm() prove no new form
        // appeared, since the stored choice survives in the process-wide consent information.
        ShadowAlertDialog.reset();
        MainActivity next = start().get();
        assertNull("no form once the choice is stored", consentForm());
        extras = banner(next).getAdRequest().getNetworkExtrasBundle(AdMobAdapter.class);
        assertEquals("1", extras.getString("npa"));
    }

    @Test
    public void outsideTheEeaAdsArePersonalizedWithoutAForm() throws Exception {
        // Outside the EEA no form is needed: ads are personalized and Revoke is not offered.
        ConsentInformation.getInstance(app).setRequestLocationInEeaOrUnknown(false);
        grant();
        MainActivity main = start().get();
        assertNull(consentForm());
        assertFalse(MainActivity.canRevoke);
        assertTrue(attached(main));
        assertNull(banner(main).getAdRequest().getNetworkExtrasBundle(AdMobAdapter.class));
    }

    @Test
    public void consentWaitsForThePermissionAnswer() throws Exception {
        MainActivity main = start().get();
        // Without granted location the permission request is still open, and no consent form
        // appears even after 1000 ms.
        idle(1000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Only the permission answer lets the consent check go on, and the form follows within 300
        // ms.
        main.onRequestPermissionsResult(2, LOCATION,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle(300);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    // ---------------------------------------------------------------- settings kept

    @Test
    public void settingsSavedOnPauseAreReadBackOnResume() throws Exception {
        grant();
        ActivityController<MainActivity> first = start();
        MainActivity main = first.get();
        // These values are written to preferences when close() pauses the activity and read back
        // by the next start.
        main.needleOption = 0;
        main.quadrantHeading = false;
        main.coordinateMode = 2;
        main.alignAngleX = 3.5f;
        main.customPositionSet = true;
        main.customLatitude = 51.5;
        close(first);

        MainActivity next = start().get();
        assertEquals(0, next.needleOption);
        assertFalse(next.quadrantHeading);
        assertEquals(2, next.coordinateMode);
        assertEquals(3.5f, next.alignAngleX, 0f);
        assertTrue(next.customPositionSet);
        assertEquals(51.5, next.customLatitude, 1e-4);
        // The loaded settings are the menu's selections.
        assertEquals(1, next.headingOption);
        assertEquals(2, next.coordinatesOption);
    }

    // ---------------------------------------------------------------- back key

    @Test
    public void backCancelsSetLocationAndCalibrationElseFinishes() throws Exception {
        grant();
        MainActivity main = start().get();
        // Only onBackPressed's part is looked at: no frames are drawn meanwhile.
        main.compassView.pause();

        // Set Location open with an edited position.
        main.setLocationScreen = true;
        main.previousLatitude = 10;
        main.previousLongitude = 20;
        main.previousAltitude = 30;
        main.previousHasAltitude = true;
        main.previousDeclination = 1.5f;
        main.customLatitude = -45;
        main.customLongitude = 100;
        main.customAltitude = 0;
        main.customHasAltitude = false;
        main.customDeclination = 7f;
        // On the Set Location screen, back copies every previous value back into the custom values
        // and starts the fade out instead of finishing.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(10, main.customLatitude, 0);
        assertEquals(20, main.customLongitude, 0);
        assertEquals(30, main.customAltitude, 0);
        assertTrue(main.customHasAltitude);
        assertEquals(1.5f, main.customDeclination, 0);
        assertTrue("fading out", main.setLocationDone);
        main.setLocationScreen = false;

        // Calibration open after step 1, with the previous calibration kept aside.
        main.calibrateScreen = true;
        main.calibrationFinished = false;
        // The buffer values are the alignment angles saved when calibration opened; back has to
        // restore them, not the zeroed ones.
        main.bufferBeta = 1f;
        main.bufferGamma = 2f;
        main.bufferEpsilon = 90f;
        main.previousScaleX = 1.1f;
        main.previousScaleY = 0.9f;
        main.previousScaleZ = 1.05f;
        main.alignAngleX = main.alignAngleY = main.alignAngleZ = 0;
        main.scaleX = main.scaleY = main.scaleZ = 1;
        main.step1Done = true;
        // On the calibration screen, back restores the angles from bufferBeta, bufferGamma and
        // bufferEpsilon, the scales from the previous ones, and clears step 1.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(1f, main.alignAngleX, 0);
        assertEquals(2f, main.alignAngleY, 0);
        assertEquals(90f, main.alignAngleZ, 0);
        assertEquals(1.1f, main.scaleX, 0);
        assertEquals(0.9f, main.scaleY, 0);
        assertEquals(1.05f, main.scaleZ, 0);
        assertFalse(main.step1Done);
        main.calibrateScreen = false;

        // With no screen open, back finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
