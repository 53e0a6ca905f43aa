/*
 * Robolectric tests that drive MainActivity through its own touch handler and check what each
 * frame draws, using the recorded draw ops of a Bitmap-backed holder. Each test follows the same
 * order: write preferences, call start() to add shadow sensors and an optional fix and launch,
 * call hold() to feed steady readings until a heading exists, then tap, drag or choose menu items
 * and inspect frame(). Touch positions and expected rectangles are read from the activity's layout
 * fields, so the tests follow the layout wherever it places things. Animations run on the real
 * clock, so waitFor() polls with real sleeps rather than advancing the looper.
 */
package com.ralvalor.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import com.ralvalor.compass.BitmapSurfaceHolder.Op;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * MainActivity's screen: the dial, the ring drag, the mode tabs and panels and the options menu,
 * run through the host: touches at the positions layoutViews computes, and what CompassView.run()
 * draws into a Bitmap-backed holder that also records what each frame drew. The loading screen is
 * checked in MainActivityTest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

    private ShadowSensorManager sensors;
    private BitmapSurfaceHolder holder;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /**
     * controller stays null when start() was never reached or threw before launching, so teardown
     * only unwinds an activity that really started.
     */
    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    // ----- helpers

    private static SharedPreferences.Editor prefs() {
        // Mode 0 is the private mode. Each test commits its values before start(), so they are
        // stored when the activity launches.
        return RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit();
    }

    /** Starts MainActivity as Start does; in Seattle, a last known GPS fix (declination ~15° E). */
    private void start(boolean accelerometer, boolean seattle) throws InterruptedException {
        // Sensors and the optional last known fix are set up before launching, so the activity
        // finds them from its first moment.
        Context app = RuntimeEnvironment.getApplication();
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        if (accelerometer) sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        if (seattle) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(47.6125);
            fix.setLongitude(-122.3);
            fix.setAltitude(56);
            fix.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                    .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        }
        holder = Start.screenHolder();
        controller = Start.startMainLoading(holder);
        main = controller.get();
    }

    /**
     * Holds the device still with these readings, filling the accelerometer's ring of 100, then lets
     * the periodic update and a frame run.
     */
    private void hold(float ax, float ay, float az, float mx, float my, float mz) throws InterruptedException {
        // 20 rounds of 5 accelerometer readings make 100, with one magnetic reading per round.
        // Each round advances the scheduler by 25 ms, 500 ms in all.
        for (int i = 0; i < 20; i++) {
            for (int k = 0; k < 5; k++) Start.feed(sensors, Sensor.TYPE_ACCELEROMETER, ax, ay, az);
            Start.feed(sensors, Sensor.TYPE_MAGNETIC_FIELD, mx, my, mz);
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
        }
        frame();
        // The frame before this idle may still show old values. The second frame, drawn after the
        // periodic update, reflects the held readings.
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS); // updateRunnable
        frame();
        assertFalse("heading worked out", Float.isNaN(main.headingAngle));
    }

    /** Flat, the field pointing to magnetic north (heading 0). */
    private void holdFlatNorth() throws InterruptedException {
        hold(0f, 0f, 9.81f, 0f, 20f, -40f);
    }

    /**
     * Waits for the draw loop's animations, which run on the real clock (the app's
     * System.currentTimeMillis is not the host's scheduler clock).
     */
    private static void waitFor(String what, java.util.function.BooleanSupplier done)
            throws InterruptedException {
        // At most 500 waits of 10 ms, so about five seconds, before the assertion fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(what, done.getAsBoolean());
    }

    /**
     * Waits until a frame has been drawn entirely after this call, and returns what it drew. Its
     * texts have a size, and they and the placed bitmaps lie in the frame layoutViews fitted.
     */
    private List<Op> frame() throws InterruptedException {
        int before = holder.posted;
        // Waiting for two posts, not one, ensures a whole frame began after this call: the first
        // post may come from a frame already under way.
        Start.awaitFrames(holder, 2);
        assertTrue("the draw loop goes on drawing", holder.posted >= before + 2);
        List<Op> ops = holder.lastOps;
        for (Op op : ops) {
            if (op.what() instanceof String) {
                assertTrue(op.what() + " has a text size", op.paint().getTextSize() > 1);
            }
            // Ops drawn through a matrix, and ops with no x position (NaN), are left out of the
            // bounds check. The 0.5 px slack lets an item sit exactly on the left or top edge.
            if ((op.what() instanceof String || op.what() instanceof Bitmap) && op.matrix() == null
                    && !Float.isNaN(op.x())) {
                assertTrue(op.what() + " inside the frame", op.x() > main.frameLeft - 0.5f
                        && op.x() < main.frameLeft + main.frameWidth && op.y() > main.frameTop - 0.5f
                        && op.y() < main.frameTop + main.frameHeight);
            }
        }
        return ops;
    }

    /**
     * Returns the first op that drew exactly this string, or null. Tests use null to show that a
     * label is absent.
     */
    private static Op text(List<Op> ops, String text) {
        for (Op op : ops) {
            if (text.equals(op.what())) return op;
        }
        return null;
    }

    private static void assertDrawn(List<Op> ops, String... texts) {
        for (String text : texts) {
            assertNotNull(text, text(ops, text));
        }
    }

    /** Where a bitmap drawn with a matrix puts its point x, y. */
    private static float[] mapped(Op op, float x, float y) {
        float[] point = {x, y};
        op.matrix().mapPoints(point);
        return point;
    }

    /**
     * The comparison uses identity, so only the activity's own Bitmap instance matches, never a
     * copy.
     */
    private static Op bitmap(List<Op> ops, Bitmap bitmap) {
        assertNotNull(bitmap);
        for (Op op : ops) {
            if (op.what() == bitmap) return op;
        }
        return null;
    }

    private void touch(int action, float x, float y) {
        // Down time and event time are both 0, and metaState is 0. The event goes straight to
        // onTouch, bypassing view dispatch.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        main.onTouch(main.compassView, event);
        event.recycle();
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    // Touch positions come from layoutViews' own results, so a reader left unjoined misses them.

    /** Mode tab 0..3 (field, location, heading, pitch/roll). */
    private float tabX(int tab) {
        // Returns the tab's centre: left edge plus half the icon width. For example, tab2X = 200
        // and tabIconWidth = 64 give 232.
        float[] left = {main.tab1X, main.tab2X, main.tab3X, main.tab4X};
        return left[tab] + main.tabIconWidth * 0.5f;
    }

    private float tabY() {
        // All four tabs share tab1Y's row, so a single y serves every tab.
        return main.tab1Y + main.tabIconHeight * 0.5f;
    }

    /** The tab bitmap drawn where tab n is touched. */
    private void assertTab(List<Op> ops, Bitmap tab, int n) {
        Op op = bitmap(ops, tab);
        // Adding half the icon width to the drawn x turns the left edge into a centre. The
        // highlighted bitmap must therefore sit exactly where tabX(n) taps.
        assertEquals(tabX(n), op.x() + main.tabIconWidth * 0.5f, 0.5f);
        assertEquals(main.tab1Y, op.y(), 0.5f);
    }

    /** Taps Settings and lets the menu slide fully open: its six rows drawn where they are touched. */
    private void openMenu() throws InterruptedException {
        // Taps the centre of the Settings rectangle. optionsOpen flips at once, while
        // optionsPercent animates up to 100.
        tap(main.settingsX + main.settingsWidth * 0.5f, main.settingsY + main.settingsHeight * 0.5f);
        assertTrue(main.optionsOpen);
        waitFor("menu open", () -> main.optionsPercent == 100f);
        List<Op> ops = frame();
        assertDrawnIn(ops, box(-1), MainActivity.BUBBLE_OPTIONS_LABELS);
        assertNotNull(text(ops, "More Settings"));
    }

    /**
     * layoutViews' rectangle {x, y, width, item height} of the menu column (-1), of sub-menu 0..5
     * (Bubble, Needle, Location, Heading, Coordinates, Mag North, whose items are two lines tall)
     * and of Manual's Set box (6).
     */
    private float[] box(int menu) {
        MainActivity m = main;
        switch (menu) {
            // The column ends at rowsBottomY and holds six rows of rowUnit above it. It sits one
            // label width to the left of modeMenuX, with a gap of 0.15 rowUnit.
            case -1: return new float[] {m.modeMenuX - m.rowUnit * 0.15f - m.labelWidth,
                    m.rowsBottomY - 6 * m.rowUnit, m.labelWidth, m.rowUnit};
            case 0: return new float[] {m.modeMenuX, m.modeMenuY, m.modeMenuWidth, m.modeMenuItemHeight};
            case 1: return new float[] {m.needleMenuX, m.needleMenuY, m.needleMenuWidth, m.needleMenuItemHeight};
            case 2: return new float[] {m.sourceMenuX, m.sourceMenuY, m.sourceMenuWidth, m.sourceMenuItemHeight};
            // The Heading sub-menu uses the option5 fields, whose height is the height of one
            // item.
            case 3: return new float[] {m.option5X, m.option5Y, m.option5Width, m.option5Height};
            case 4: return new float[] {m.precisionMenuX, m.precisionMenuY, m.precisionMenuWidth, m.precisionMenuItemHeight};
            case 5: return new float[] {m.magNorthMenuX, m.magNorthMenuY, m.magNorthMenuWidth, m.magNorthMenuItemHeight * 2};
            // Any index other than -1..5 gets the Set box, although the tests only pass 6.
            default: return new float[] {m.actionX, m.actionY, m.actionWidth, m.actionHeight};
        }
    }

    /** Taps item n of box(menu). */
    private void choose(int menu, int n) {
        float[] b = box(menu);
        // Taps the centre of row n. For example, a top of 300 and an item height of 40 put row 2
        // at y = 300 + 2.5 × 40 = 400.
        tap(b[0] + b[2] * 0.5f, b[1] + (n + 0.5f) * b[3]);
    }

    /** Opens sub-menu 0..5 from the column; returns the frame that shows it. */
    private List<Op> open(int menu, String... labels) throws InterruptedException {
        choose(-1, menu);
        // The column row tapped becomes selectedRow. That same index also picks the sub-menu's
        // box.
        assertEquals(menu, main.selectedRow);
        List<Op> ops = frame();
        assertDrawnIn(ops, box(menu), labels);
        return ops;
    }

    /** A panel drawn over box b, each label inside its own row. */
    private static void assertDrawnIn(List<Op> ops, float[] b, String... labels) {
        boolean panel = false;
        for (Op op : ops) {
            // A RectF op counts as the panel when its left, top and width match box b within 0.5
            // px. Its height must equal the item height times the number of labels, e.g. 4 labels
            // × 40 = 160.
            panel |= op.what() instanceof RectF r && Math.abs(r.left - b[0]) < 0.5f && Math.abs(r.top - b[1]) < 0.5f
                    && Math.abs(r.width() - b[2]) < 0.5f && Math.abs(r.height() - b[3] * labels.length) < 0.5f;
        }
        assertTrue("panel drawn where it is touched", panel);
        for (int j = 0; j < labels.length; j++) {
            boolean inRow = false;
            for (Op t : ops) {
                // The text anchor must lie strictly inside row j's band, so a label drawn one row
                // off fails.
                inRow |= labels[j].equals(t.what()) && t.x() > b[0] && t.x() < b[0] + b[2]
                        && t.y() > b[1] + j * b[3] && t.y() < b[1] + (j + 1) * b[3];
            }
            assertTrue(labels[j] + " in its row", inRow);
        }
    }

    private static boolean near(int color, int r, int g, int b) {
        // Each channel may differ by less than 40. This lets antialiased or shaded pixels still
        // match the nominal colour.
        return Math.abs(Color.red(color) - r) < 40 && Math.abs(Color.green(color) - g) < 40
                && Math.abs(Color.blue(color) - b) < 40;
    }

    // ----- compass dial

    @Test
    public void dialDrawsBackgroundRingMagneticAndTrueNorthNeedlesAndBubble() throws Exception {
        start(true, true);
        holdFlatNorth();
        List<Op> ops = frame();
        Bitmap shot = holder.lastFrame;
        float cx = main.compassCenterX;
        float cy = main.compassCenterY;
        float length = main.needleHalfLength;
        float decl = main.declination;
        // The Seattle fix must produce a declination above 10°, so the true-north needle clearly
        // leaves the magnetic one.
        assertTrue("declination known", main.declinationReady && decl > 10);

        assertNotNull(bitmap(ops, main.backgroundBitmap));
        // Bitmap point (ringHalfWidth, ringHalfHeight) is the ring image's centre. The matrix must
        // map it onto the compass centre.
        float[] ringCenter = mapped(bitmap(ops, main.ringBitmap), main.ringHalfWidth, main.ringHalfHeight);
        assertEquals(cx, ringCenter[0], 0.5f);
        assertEquals(cy, ringCenter[1], 0.5f);
        // Needle tips: magnetic straight up, true north turned by the declination.
        float[] magTip = mapped(bitmap(ops, main.magNeedleBitmap), main.needleHalfWidth, 0);
        assertEquals(cx, magTip[0], 0.5f);
        assertEquals(cy - length, magTip[1], 0.5f);
        float[] trueTip = mapped(bitmap(ops, main.northNeedleBitmap), main.needleHalfWidth, 0);
        double rad = Math.toRadians(decl);
        // With declination d and length L, the tip lands at (cx − L·sin d, cy − L·cos d). For d =
        // 15° and L = 100, that is about (cx − 25.9, cy − 96.6): up and to the left.
        assertEquals(cx - length * Math.sin(rad), trueTip[0], 0.5f);
        assertEquals(cy - length * Math.cos(rad), trueTip[1], 0.5f);
        Op bubble = bitmap(ops, main.bubbleBitmap);
        assertEquals(cx - main.bubbleRadius, bubble.x(), 0.5f);
        assertEquals(cy - main.bubbleRadius, bubble.y(), 0.5f);

        // The pixels: dark background, grey bezel, red magnetic needle, blue true-north needle,
        // the bubble in the middle.
        int corner = shot.getPixel((int) main.frameLeft + 3, (int) main.frameTop + 3);
        assertTrue("navy background", Color.blue(corner) > 25 && Color.red(corner) < 30);
        assertTrue("grey bezel", near(shot.getPixel(Math.round(cx - main.ringHalfWidth * 0.85f), Math.round(cy)), 200, 200, 200));
        // Each needle's colour is sampled at 0.6 of its length along its own direction.
        assertTrue("red magnetic needle", near(shot.getPixel(Math.round(cx), Math.round(cy - 0.6f * length)), 229, 57, 53));
        assertTrue("blue true-north needle", near(shot.getPixel(Math.round(cx - 0.6f * length * (float) Math.sin(rad)),
                Math.round(cy - 0.6f * length * (float) Math.cos(rad))), 144, 202, 249));
        assertTrue("bubble", near(shot.getPixel(Math.round(cx), Math.round(cy)), 181, 230, 29));
        // Each needle's north end is its long point: its tail stops short on the other side.
        assertFalse("short magnetic tail", near(shot.getPixel(Math.round(cx), Math.round(cy + 0.6f * length)), 229, 57, 53));
        assertFalse("short true-north tail", near(shot.getPixel(Math.round(cx + 0.6f * length * (float) Math.sin(rad)),
                Math.round(cy + 0.6f * length * (float) Math.cos(rad))), 144, 202, 249));

        // The bubble rises toward a raised edge: the top edge, then the right edge, up 25°.
        hold(0f, 4.146f, 8.891f, 0f, 20f, -40f);
        bubble = bitmap(frame(), main.bubbleBitmap);
        assertEquals(cx - main.bubbleRadius, bubble.x(), 0.5f);
        assertTrue("up", bubble.y() < cy - main.bubbleRadius - 20);
        hold(4.146f, 0f, 8.891f, 0f, 20f, -40f);
        bubble = bitmap(frame(), main.bubbleBitmap);
        // The same tilt about the other axis moves the bubble right by more than 20 px, and its y
        // stays at the centre.
        assertTrue("right", bubble.x() > cx - main.bubbleRadius + 20);
        assertEquals(cy - main.bubbleRadius, bubble.y(), 0.5f);
    }

    // ----- ring drag

    @Test
    public void dragOnTheRingTurnsTheBezelAndShowsRotationWithTicks() throws Exception {
        start(true, true);
        holdFlatNorth();
        float cx = main.compassCenterX;
        float cy = main.compassCenterY;
        // 0.8 of the ring half width is chosen as a radius on the bezel band, so the down event
        // starts a drag.
        float r = main.ringHalfWidth * 0.8f;
        touch(MotionEvent.ACTION_DOWN, cx - r, cy);
        assertTrue("drag started on the ring band", main.ringTouched);
        // Anticlockwise from 9 o'clock: 45° and 60° at once give one tick, 90° 60 ms later another.
        touch(MotionEvent.ACTION_MOVE, cx - r * 0.7071f, cy + r * 0.7071f);
        touch(MotionEvent.ACTION_MOVE, cx - r * 0.5f, cy + r * 0.866f);
        Thread.sleep(60);
        touch(MotionEvent.ACTION_MOVE, cx, cy + r);
        assertEquals(90f, main.ringPhi, 0f);
        int ticks = 0;
        // Only playbacks at rate 1.5 count as ticks. This leaves out any other playback of the
        // same sound.
        for (ShadowSoundPool.Playback p : shadowOf(main.soundPool).getResourcePlaybacks(R.raw.clcik)) {
            if (p.rate == 1.5f) ticks++;
        }
        assertEquals(2, ticks);

        List<Op> ops = frame();
        assertDrawn(ops, "Rotation", "90°");
        // During the drag the rotation readout replaces the mode panel. Releasing brings the panel
        // back.
        assertNull("no panel meanwhile", text(ops, "Magnetic Field"));
        // The bezel turned with the finger: its top is now at 9 o'clock.
        float[] top = mapped(bitmap(ops, main.ringBitmap), main.ringHalfWidth, 0);
        assertEquals(cx - main.ringHalfWidth, top[0], 0.5f);
        assertEquals(cy, top[1], 0.5f);

        touch(MotionEvent.ACTION_UP, cx, cy + r);
        ops = frame();
        assertNull(text(ops, "Rotation"));
        assertNotNull(text(ops, "Magnetic Field"));
    }

    // ----- mode tabs

    @Test
    public void tabsTappedOrSlidShowFieldLocationHeadingAndPitchRollPanels() throws Exception {
        prefs().putInt("OL_MagNorth_SelectedOption", 0).commit(); // device plane: the tilt keeps heading
        start(true, true);
        // (0, 5, 8.66) has magnitude 10 and tilts the top edge 30°. The field (0, 20, −40) has
        // magnitude about 44.7, expected as "44 µT", and atan(40 / 20) ≈ 63.4° matches
        // "Inclination = 63°".
        hold(0f, 5f, 8.66f, 0f, 20f, -40f); // top edge up 30°, pointing to magnetic north
        List<Op> ops = frame();
        assertTab(ops, main.magnetHlBitmap, 0);
        assertDrawn(ops, "Magnetic Field", "44 µT", "Inclination = 63°");

        tap(tabX(1), tabY());
        ops = frame();
        assertEquals(1, main.readoutMode);
        assertTab(ops, main.locationHlBitmap, 1);
        // Latitude 47.6125 gives 0.6125 × 60 = 36.75 minutes. Longitude −122.3 gives 0.3 × 60 = 18
        // minutes with W, because the value is negative.
        assertDrawn(ops, "GPS Location", "Latitude = 47° 36.7500' N", "Longitude = 122° 18.0000' W",
                "Elevation = 56 m", String.format(Locale.US, "Magnetic Declination = %.2f°", main.declination));

        // A slide along the row: location, heading, then pitch/roll.
        touch(MotionEvent.ACTION_DOWN, tabX(1), tabY());
        touch(MotionEvent.ACTION_MOVE, tabX(2), tabY());
        ops = frame();
        assertEquals(2, main.readoutMode);
        assertTab(ops, main.headingHlBitmap, 2);
        // Needle "Both": the true heading, which is the declination, in quadrant notation.
        assertTrue(main.declination > 11.25f && main.declination < 33.75f);
        assertDrawn(ops, "True", "Heading", (int) main.declination + "°", "N", "E", "NNE");

        touch(MotionEvent.ACTION_MOVE, tabX(3), tabY());
        touch(MotionEvent.ACTION_UP, tabX(3), tabY());
        ops = frame();
        assertEquals(3, main.readoutMode);
        assertTab(ops, main.angleHlBitmap, 3);
        assertEquals(30f, main.pitchAngle, 0.1f);
        assertEquals(0f, main.rollAngle, 0.1f);
        assertDrawn(ops, "Pitch", "30.0°", "Roll", "50", "-20");
        int gauges = 0;
        for (Op op : ops) {
            if (op.what() == main.gaugeTopBitmap) gauges++;
        }
        // The gauge top bitmap is expected twice in this frame.
        assertEquals(2, gauges);
        // Raising the right edge by the same 30° moves the reading from pitch to roll, with a
        // negative sign.
        hold(5f, 0f, 8.66f, 0f, 20f, -40f); // right edge up 30°
        assertEquals(0f, main.pitchAngle, 0.1f);
        assertEquals(-30f, main.rollAngle, 0.1f);
        assertDrawn(frame(), "-30.0°", "-50");
    }

    @Test
    public void quadrantNotationGivesTheQuarterAndTheSixteenPointName() throws Exception {
        // Needle option 0 makes the heading panel show "Magnetic" instead of a true heading.
        prefs().putInt("OL_Needle_SelectedOption", 0).commit();
        start(true, false);
        double field = Math.toRadians(295.5); // a magnetic heading of 205.5°
        // A horizontal field at 295.5° in device axes gives a magnetic heading of 205.5°. That is
        // 25.5° west of south, truncated to "25°", and it falls in SSW's sector of
        // 191.25..213.75°.
        hold(0f, 0f, 9.81f, 20f * (float) Math.cos(field), 20f * (float) Math.sin(field), -40f);
        tap(tabX(2), tabY());
        List<Op> ops = frame();
        assertDrawn(ops, "Magnetic", "Heading", "25°", "S", "W", "SSW");
    }

    // ----- options menu

    @Test
    public void settingsOpensTheMenuChoicesChangeDialAndPanelAndATapElsewhereClosesIt()
            throws Exception {
        start(true, true);
        holdFlatNorth();
        tap(tabX(2), tabY()); // the heading panel, under the menu
        openMenu();

        List<Op> ops = open(1, MainActivity.NORTH_MODE_LABELS);
        // Aqua marks the current choice and white marks the others. Each choice below is checked
        // through that switch of paint.
        assertSame(main.shadowAquaPaint, text(ops, "Both").paint());
        assertSame(main.shadowWhitePaint, text(ops, "Magnetic North").paint());
        choose(1, 0);
        ops = frame();
        assertEquals(0, main.needleOption);
        assertSame(main.shadowAquaPaint, text(ops, "Magnetic North").paint());
        assertNotNull(bitmap(ops, main.magNeedleBitmap));
        // With magnetic only, the true-north needle is no longer drawn, and the panel reads 0° at
        // magnetic north.
        assertNull(bitmap(ops, main.northNeedleBitmap));
        assertDrawn(ops, "Magnetic", "0°", "N", "E");

        open(3, MainActivity.NOTATION_LABELS);
        choose(3, 1);
        ops = frame();
        assertFalse(main.quadrantHeading);
        assertSame(main.shadowAquaPaint, text(ops, "Azimuth Notation").paint());
        assertNotNull(text(ops, "0°"));
        // Azimuth notation drops the quadrant letters, leaving only the degree value.
        assertNull("no quadrant letters", text(ops, "E"));

        // This tap lands on the dial while the menu is open. It must close the menu and clear
        // selectedRow without being taken as the start of a ring drag.
        tap(main.compassCenterX + main.ringHalfWidth * 0.9f, main.compassCenterY);
        assertFalse(main.optionsOpen);
        waitFor("menu closed", () -> main.optionsPercent == 0f);
        ops = frame();
        assertEquals(-1, main.selectedRow);
        assertNull(text(ops, "Bubble"));
        assertFalse("the tap started no drag", main.ringTouched);
    }

    @Test
    public void subMenusShowTheCurrentChoicesAndSetBubbleCoordinatesMagNorthAndLocation()
            throws Exception {
        // Starting in azimuth lets this test choose quadrant and see the choice change.
        prefs().putBoolean("OPTION_QuadrantHeading", false).commit();
        start(true, true);
        holdFlatNorth();
        tap(tabX(1), tabY()); // the location panel, under the menu
        openMenu();

        List<Op> ops = open(0, MainActivity.BUBBLE_STATE_LABELS);
        assertSame("Bubble On is the current choice", main.shadowAquaPaint, text(ops, "On").paint());
        choose(0, 1);
        ops = frame();
        assertFalse(main.bubbleOn);
        assertNull(bitmap(ops, main.bubbleBitmap));

        ops = open(3, MainActivity.NOTATION_LABELS);
        assertSame("Azimuth is the current choice", main.shadowAquaPaint, text(ops, "Azimuth Notation").paint());
        choose(3, 0);
        assertTrue(main.quadrantHeading);

        open(4, MainActivity.ANGLE_FORMAT_LABELS);
        String[] latitude = {"Latitude = 47.612500° N", "Latitude = 47° 36.7500' N",
                "Latitude = 47° 36' 45.00\" N"};
        // In the order 0, 2, 1 every choice differs from the one before. The loop ends on degrees
        // and minutes, the form the location panel shows in the tab test. Seconds come from 0.75 ×
        // 60 = 45.00.
        for (int n : new int[] {0, 2, 1}) {
            choose(4, n);
            ops = frame();
            assertEquals(n, main.coordinateMode);
            assertNotNull(latitude[n], text(ops, latitude[n]));
        }

        open(5, MainActivity.PLANE_LABELS);
        choose(5, 0);
        ops = frame();
        assertEquals(0, main.magNorthOption);
        assertSame(main.shadowAquaPaint, text(ops, "Plane of Device").paint());

        open(2, MainActivity.LOCATION_SOURCE_LABELS);
        choose(2, 4);
        ops = frame();
        assertEquals(4, main.locationMode);
        assertNotNull(text(ops, "Location Switched Off"));
        // Location mode 4 turns the location off. With no declination, the true-north needle is
        // dropped even under the default needle setting.
        assertNull("no true north without a declination", bitmap(ops, main.northNeedleBitmap));
    }

    @Test
    public void unavailableRowsAreGreyedAndCannotBeChosen() throws Exception {
        prefs().putInt("OL_Needle_SelectedOption", 0).commit();
        // GPS is disabled and network is enabled. With no accelerometer and no fix, hold() cannot
        // be used here, because it requires a heading.
        ShadowLocationManager locations = shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        start(false, false); // no accelerometer, no fix: no declination
        openMenu();

        List<Op> ops = open(0, MainActivity.BUBBLE_STATE_LABELS);
        // Rows that cannot work are drawn with translucentPaint. Tapping them leaves the setting
        // unchanged and keeps the menu open.
        assertSame(main.translucentPaint, text(ops, "On").paint());
        assertSame(main.translucentPaint, text(ops, "Calibrate").paint());
        choose(0, 0);
        assertFalse(main.bubbleOn);

        ops = open(1, MainActivity.NORTH_MODE_LABELS);
        assertSame(main.translucentPaint, text(ops, "True North").paint());
        assertSame(main.translucentPaint, text(ops, "Both").paint());
        choose(1, 1);
        assertEquals(0, main.needleOption);

        ops = open(2, MainActivity.LOCATION_SOURCE_LABELS);
        assertSame(main.translucentPaint, text(ops, "GPS").paint());
        // GPS/Network stays the current choice because tapping the greyed GPS row does not move
        // locationMode off 0.
        assertSame(main.shadowAquaPaint, text(ops, "GPS/Network").paint());
        choose(2, 1);
        assertEquals(0, main.locationMode);

        ops = open(5, MainActivity.PLANE_LABELS);
        assertSame(main.translucentPaint, text(ops, "Horizontal Plane").paint());
        choose(5, 1);
        assertEquals(0, main.magNorthOption);
        assertTrue("the menu stays open", main.optionsOpen);
    }

    @Test
    public void locationStatusTextsAndManualSetOpensTheSetLocationScreen() throws Exception {
        start(true, false); // GPS/Network, no fix yet
        tap(tabX(1), tabY());
        // Without a fix, the default source shows a waiting message on the location panel.
        assertNotNull(text(frame(), "Awaiting Location"));

        openMenu();
        open(2, MainActivity.LOCATION_SOURCE_LABELS);
        // Row 3 of the source sub-menu gives locationMode 3. That mode shows no location and adds
        // the Set box, laid out as box(6).
        choose(2, 3);
        List<Op> ops = frame();
        assertEquals(3, main.locationMode);
        assertNotNull(text(ops, "No Location Found"));
        assertDrawnIn(ops, box(6), MainActivity.SET_LABELS);

        choose(6, 0);
        // The Set tap only starts a fade, and setLocationScreen turns true later on the real
        // clock, which is why the test waits.
        assertTrue("fading to Set Location", main.openingSetLocation);
        waitFor("Set Location screen", () -> main.setLocationScreen);
        assertNotNull(text(frame(), "Set Location"));
    }
}
