/*
 * Opens Compass and MainActivity in Robolectric with native graphics and records what their
 * surfaces draw as PNG files. Each test registers shadow sensors, builds a Bitmap-backed holder
 * the size of the display, and starts the activity with its loaded flag held false until the
 * holder posts a first frame, which is saved as the loading screen. Then it feeds a second of
 * flat, north-facing readings and saves the last frame once more frames are posted. The draw loop
 * runs on its own thread, so the helpers wait by polling the holder's posted count with real
 * sleeps, while the paused main looper runs only when idled by hand. contrast() measures a
 * dialog's text against the colour behind it.
 */
package com.ralvalor.compass;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * Starts an activity in the host (Robolectric) as a user opens it, feeds the accelerometer and the
 * magnetometer, and writes what its surface draws to target/NAME-loading.png and target/NAME.png.
 * Run: mvn test -Dtest=Start#compass or mvn test -Dtest=Start#mainActivity
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** The host's sensors: an accelerometer and a magnetometer. */
    static ShadowSensorManager addSensors() {
        // The shadow of the application's SensorManager, the same manager that feed() asks for
        // sensors and that the activities register their listeners with.
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE));
        // The tests call this before building an activity, so both sensors already exist when the
        // activity looks them up.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        return sensors;
    }

    /** Sends one reading of the given sensor type to the registered listeners. */
    static void feed(ShadowSensorManager sensors, int type, float x, float y, float z) {
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor gives back the sensor added in addSensors, and the event goes to the
        // listeners registered with this manager.
        sensors.sendSensorEventToListeners(SensorEventBuilder
                .newBuilder(manager.getDefaultSensor(type), new float[] {x, y, z}).build());
    }

    /**
     * A device lying flat, pointing at magnetic north, fed for a second: the samples are stamped
     * with the real clock and the draw loop runs in real time, so the feed keeps to it too.
     */
    static void feedFlatNorth(ShadowSensorManager sensors) throws InterruptedException {
        // Forty rounds of a 25 ms sleep plus 25 ms of looper time make about one second of both
        // wall time and looper time. Gravity lies along +z, so the device is flat and face up. The
        // field has no x part, so its horizontal part lies along y, the top edge, which gives an
        // azimuth of 0.
        for (int i = 0; i < 40; i++) {
            feed(sensors, Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f);
            feed(sensors, Sensor.TYPE_MAGNETIC_FIELD, 0f, 20f, -40f);
            // The sleep lets the real clock, which stamps the samples, move on. idle then runs the
            // main-thread work due in that time.
            Thread.sleep(25);
            idle(25);
        }
    }

    /** Runs what the main looper has due in the next ms of host time. */
    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    static BitmapSurfaceHolder screenHolder() {
        DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        return new BitmapSurfaceHolder(metrics.widthPixels, metrics.heightPixels);
    }

    /** Waits (in real time, the draw loop runs on its own thread) until count more frames are posted. */
    static void awaitFrames(BitmapSurfaceHolder holder, int count) throws InterruptedException {
        // The target counts from the frames already posted. After 1000 tries, about ten seconds,
        // the loop gives up without failing, and callers save whatever frame the holder has.
        int target = holder.posted + count;
        for (int i = 0; i < 1000 && holder.posted < target; i++) {
            Thread.sleep(10);
        }
    }

    static void save(Bitmap bitmap, String name) throws IOException {
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            // PNG is lossless, so Android ignores the quality of 100. The path is relative to the
            // working directory, which is the project folder under Maven.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** root and every view under it. */
    static List<View> views(View root) {
        // Breadth-first walk: children are appended to the list being walked. An index loop rather
        // than an iterator lets the list grow without a ConcurrentModificationException.
        List<View> views = new ArrayList<>(List.of(root));
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            for (int j = 0; v instanceof ViewGroup && j < ((ViewGroup) v).getChildCount(); j++) {
                views.add(((ViewGroup) v).getChildAt(j));
            }
        }
        return views;
    }

    /**
     * Draws the latest dialog as the screen would and returns the contrast ratio (WCAG, 1 to 21) of
     * its text that starts with prefix against the colour that covers most of that text's box.
     */
    static double contrast(String prefix) {
        // Runs the looper work due now, such as laying out a dialog that was just shown, before it
        // is drawn.
        idle(0);
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        for (View v : views(root)) {
            if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) {
                int[] at = new int[2];
                v.getLocationInWindow(at);
                Map<Integer, Integer> counts = new HashMap<>();
                // Counts every pixel colour in the text's box, glyph pixels included. The most
                // frequent colour is taken as the background, which holds as long as the glyphs
                // cover less than half the box.
                for (int x = at[0]; x < at[0] + v.getWidth(); x++) {
                    for (int y = at[1]; y < at[1] + v.getHeight(); y++) counts.merge(shot.getPixel(x, y), 1, Integer::sum);
                }
                int background = Collections.max(counts.entrySet(), Map.Entry.comparingByValue()).getKey();
                // Relative luminance is 0 to 1, and the +0.05 follows WCAG. Black on white gives
                // 1.05 / 0.05 = 21, and the same colour on itself gives 1.
                double a = Color.luminance(((TextView) v).getCurrentTextColor()) + 0.05;
                double b = Color.luminance(background) + 0.05;
                return Math.max(a, b) / Math.min(a, b);
            }
        }
        // Only the first matching TextView is measured. If none matches, the test fails here.
        throw new AssertionError(prefix + " not in the dialog");
    }

    /** Opens Compass, hands its surface a Bitmap-backed holder and starts it like setup() does. */
    static ActivityController<Compass> startCompass(BitmapSurfaceHolder holder) {
        // Only create() runs, so the holder is swapped in before start() and the later steps begin
        // drawing.
        ActivityController<Compass> controller = Robolectric.buildActivity(Compass.class).create();
        controller.get().ourSurfaceView.ourHolder = holder;
        // The lifecycle steps in the order setup() uses.
        return controller.start().postCreate(null).resume().postResume().visible();
    }

    /**
     * On this host load_thread is done before the draw loop starts, so the loading screen is drawn
     * by holding Graphicsloaded back until the first frame is posted.
     */
    static ActivityController<Compass> startCompassLoading(BitmapSurfaceHolder holder)
            throws InterruptedException {
        ActivityController<Compass> controller = Robolectric.buildActivity(Compass.class).create();
        Compass compass = controller.get();
        // Joining first means the loading thread can't set Graphicsloaded back to true after it is
        // cleared below.
        compass.loadThread.join();
        // With the flag false, the first frame posted is the loading screen. It goes true again
        // only after that frame.
        compass.Graphicsloaded = false;
        compass.ourSurfaceView.ourHolder = holder;
        controller.start().postCreate(null).resume().postResume().visible();
        awaitFrames(holder, 1);
        compass.Graphicsloaded = true;
        return controller;
    }

    /** Waits until the graphics are loaded and a few frames more are drawn. */
    static void awaitLoaded(Compass compass, BitmapSurfaceHolder holder) throws InterruptedException {
        // Polls for about ten seconds at most. The three extra frames make lastFrame show the
        // loaded graphics and the fed readings.
        for (int i = 0; i < 1000 && !compass.Graphicsloaded; i++) {
            Thread.sleep(10);
        }
        awaitFrames(holder, 3);
    }

    /** Opens MainActivity with the location permission granted, as startCompassLoading does. */
    static ActivityController<MainActivity> startMainLoading(BitmapSurfaceHolder holder)
            throws InterruptedException {
        // The permissions are granted before create(), so checks made while the activity is
        // created already see them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity main = controller.get();
        // The same sequence as startCompassLoading: wait for the worker, clear the flag, draw one
        // frame, then set the flag.
        main.workerThread.join();
        main.initialized = false;
        main.compassView.surfaceHolder = holder;
        controller.start().postCreate(null).resume().postResume().visible();
        awaitFrames(holder, 1);
        main.initialized = true;
        return controller;
    }

    @Test
    public void mainActivity() throws Exception {
        ShadowSensorManager sensors = addSensors();
        BitmapSurfaceHolder holder = screenHolder();
        // Sensors are added before the activity is built. firstFrame holds the loading screen and
        // lastFrame the screen after the readings.
        ActivityController<MainActivity> controller = startMainLoading(holder);
        save(holder.firstFrame, "main-loading");
        feedFlatNorth(sensors);
        awaitFrames(holder, 3);
        save(holder.lastFrame, "main");
        // Tears the activity down in lifecycle order after the frames are saved.
        controller.pause().stop().destroy();
    }

    @Test
    public void compass() throws Exception {
        ShadowSensorManager sensors = addSensors();
        BitmapSurfaceHolder holder = screenHolder();
        ActivityController<Compass> controller = startCompassLoading(holder);
        save(holder.firstFrame, "compass-loading");
        feedFlatNorth(sensors);
        awaitLoaded(controller.get(), holder);
        save(holder.lastFrame, "compass");
        controller.pause().stop().destroy();
    }
}
