package com.ralvalor.compass;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.SensorEventListener;
import android.view.SurfaceView;
import android.view.View;
import java.util.Locale;

/**
 * Main screen of the compass. It keeps the sensor readings, layout positions, paints and bitmaps
 * used by the drawing thread in CompassView.
 */
public class MainActivity extends Activity implements SensorEventListener, View.OnTouchListener {
    static boolean active;
    static boolean adLoaded;
    static int consentStatus = -1;
    static boolean stateFlag;

    /**
     * The label arrays are indexed by option values: BUBBLE_STATE_LABELS by modeIndex,
     * NORTH_MODE_LABELS by needleOption, NOTATION_LABELS by displayIndex, ANGLE_FORMAT_LABELS by
     * precisionIndex, and FIELD_UNIT_LABELS with PLANE_LABELS by magNorthOption. Reordering an
     * array changes what each stored value shows.
     */
    static final String[] BUBBLE_OPTIONS_LABELS  = {"Bubble","Needle","Location","Heading","Coordinates","Mag North"};
    static final String[] BUBBLE_STATE_LABELS    = {"On","Off","Calibrate"};
    static final String[] NORTH_MODE_LABELS      = {"Magnetic North","True North","Both"};
    static final String[] LOCATION_SOURCE_LABELS = {"GPS/Network","GPS","Network","Manual","Off"};
    static final String[] SET_LABELS             = {"Set"};
    static final String[] NOTATION_LABELS        = {"Quadrant Notation","Azimuth Notation"};
    static final String[] ANGLE_FORMAT_LABELS    = {"Degrees","Degrees Minutes","Deg Min Sec"};
    static final String[] FIELD_UNIT_LABELS      = {"Max Field in ","Max Field in"};
    static final String[] PLANE_LABELS           = {"Plane of Device","Horizontal Plane"};

    long lastTapTime;
    Canvas canvas;
    float screenWidth;
    float screenHeight;
    float btnCX;
    float btnCY;
    float btnDX;
    float clearCalHalfWidth;
    float cancelHalfWidth;
    float beBubbleSize;
    float beTopSize;
    float beBubbleSmall;
    float headingCenterX;
    float headingCenterY;
    float speedGaugeY;
    float gaugeSizeH;
    float lockIconX;
    float gaugeWidth;
    float pitchGaugeTop;
    float pitchGaugeHeight;
    float toolIconX;
    float toolIconSize;
    float menuX;
    float menuY;
    float infoX;
    float infoY;
    float redTextSizeA;
    float btnDY;
    float gaugeRadius;
    float clearCalY;
    float clearCalX;
    float clearCalWidth;
    float clearCalHeight;
    float cancelY;
    float cancelX;
    float cancelWidth;
    float cancelHeight;
    float titleY;
    float inclinationY;
    float iconX;
    float iconY1;
    float iconY2;
    float iconY3;
    float iconY4;
    float iconY5;
    float dialStep;
    float dialSmallStep;
    float centerX;
    float centerY;
    float halfSizeX;
    float halfSizeY;
    float ringWidth;
    float darkRedTextSize;
    float beigeTextSize2;
    float panelCenterX;
    float panelCenterY;
    float labelX;
    float labelY;
    float valueX;
    float valueY;
    float compassPointX;
    float compassPointY;
    float dotY;
    float fieldLabelX;
    float fieldValueX;
    float inclinationX;
    float fieldLabelY;
    float fieldValueY;
    float declTextX;
    float declTextY;
    float originX;
    float topMarkY;
    float slRowY2;
    float slRowY3;
    float slColX1;
    float slGpsY;
    float slColX2;
    float slRowY4;
    float slColX3;
    float slBottomY;
    float slColX4;
    float slEdgeY;
    float cursorX;
    float shadeX1;
    float titleRowY;
    float shadeX2;
    float buttonRowY1;
    float shadeX3;
    float buttonRowY2;
    float shadeX4;
    float buttonRowY3;
    float settingsX;
    float settingsY;
    float infoIconX;
    float infoIconY;
    float mapX;
    float mapY;
    float mapW;
    float mapH;
    float latTextX;
    float latTextY;
    float lonTextX;
    float lonTextY;
    float elevTextX;
    float elevTextY;
    double gpsLatitude;
    double gpsLongitude;
    double gpsAltitude;
    boolean gpsHasAltitude;
    double networkLatitude;
    double networkLongitude;
    double networkAltitude;
    boolean networkHasAltitude;
    float cursorY;
    Path path;
    float mapOriginX;
    float mapOriginY;
    float mapSize;
    float mapSizeY;
    boolean gpsEnabled;
    double altitude;
    /**
     * Each flag and time pair below is a button highlight that the draw loop clears 500 ms after
     * its time stamp.
     */
    boolean snapActive;
    long snapTime;
    boolean sensorLocked;
    long sensorLockTime;
    boolean tiltLocked;
    long tiltLockTime;
    boolean flipActive;
    long flipTime;
    boolean levelActive;
    long levelTime;
    boolean nightMode;
    long nightModeTime;
    boolean recalibrate;
    long recalibrateTime;
    float azimuth;
    float rollAngle;
    float pitchAngle;
    float tiltAngle;
    long lastFrameTime;
    long frameTime;
    boolean infoPressed;
    long infoPressTime;
    int cellHeight;
    float arrowOffset;
    float halfScaleUnit;
    float gridWidth;
    float gaugeLeftX;
    float gaugeBottomY;
    float spanUnitH;
    long calibrationStart;
    long levelLockStart;
    float actionWidth;
    float actionHeight;
    float gaugeTickC;
    float autoX;
    float autoY;
    float autoWidth;
    float autoItemHeight;
    float gaugeTickJ;
    float gaugeTickM;
    float gaugeTickN;
    float gaugeTickO;
    float gaugeTickP;
    float gaugeTickQ;
    float gaugeTickU;
    float gaugeTickV;
    float gaugeTickW;
    float gaugeTickX;
    float gaugeTickY;
    Paint blackPaint;
    float gaugeLabelC;
    float gaugeLabelD;
    float gaugeLabelE;
    float gaugeLabelF;
    float gaugeLabelG;
    float gaugeLabelJ;
    float gaugeLabelK;
    float gaugeLabelL;
    float gaugeLabelM;
    float gaugeLabelN;
    float gaugeLabelR;
    float gaugeLabelS;
    float gaugeLabelT;
    float gaugeLabelU;
    float gaugeLabelV;
    float actionX;
    float actionY;
    Paint redStrokePaint;
    Paint beigeTextPaint;
    Paint beigeTextPaint2;
    Paint blueTextPaint;
    Paint compassPointPaint;
    Paint salmonTextPaint;
    Paint peachTextPaint;
    Paint periwinkleTextPaint;
    Paint pinkTextPaint;
    Paint brightGreenTextPaint;
    Paint lightGreyTextPaint2;
    Paint whitePaint;
    Paint highlightPaint;
    Paint shadowWhitePaint;
    Paint shadowAquaPaint;
    Paint translucentFillPaint;
    Paint outlineWhitePaint;
    Paint outlineAquaPaint;
    Paint outlineGreenPaint;
    Paint translucentPaint;
    Paint gpsLabelPaint;
    Paint networkLabelPaint;
    Paint customLabelPaint;
    Paint greyLabelPaint;
    Paint calibrationTitlePaint;
    Paint arcPaintB;
    Paint orangeTextPaint;
    Paint greyTextPaint2;
    Paint greyTextPaint;
    Paint orangeStrokePaint;
    Paint clearCalPaint;
    Paint cancelPaint;
    Paint clearCalHighlightPaint;
    Paint cancelHighlightPaint;
    Paint titlePaint;
    Paint darkBluePaint;
    Paint darkTealPaint;
    Paint aquaTextPaint;
    Paint blueBackgroundPaint2;
    Paint rollValuePaint;
    Paint yellowTextPaint;
    Paint redTextPaint2;
    Paint redTextPaint;
    Paint darkRedTextPaint;
    Paint mauveStrokePaint;
    Paint greyStrokePaint;
    Paint greyStrokePaint2;
    Paint oliveTextPaint;
    Paint oliveStrokePaint;
    Paint rollLinePaint;
    Bitmap northNeedleBmp;
    Bitmap worldMapBmp;
    Bitmap slDoneBmp;
    Bitmap slSetBmp;
    Bitmap slFromGpsBmp;
    Bitmap slFromNetworkBmp;
    Bitmap slCancelBmp;
    Paint goldTextPaint;
    Paint coordinatePaint;
    Paint yellowStrokePaint;
    Paint yellowStrokePaint2;
    Bitmap greenTickBmp;
    Bitmap calButtonNormalBmp;   // source for C/D normal state
    Bitmap calButtonHighlightBmp; // source for C/D active/highlighted
    boolean tapped;

    /**
     * Surface view whose thread draws every frame: the loading arc, the Set Location view, the
     * calibration view, or the compass with its menus, and then the fade overlays.
     */
    public class CompassView extends SurfaceView implements Runnable {

        /**
         * Draw loop. Each frame handles calibration timeouts, locks the canvas, draws the active
         * view and posts it. Frames where lockCanvas returns null are skipped.
         */
        @Override
        public void run() {
            while (running) {
                if (!surfaceHolder.getSurface().isValid())
                    continue;
                frameTime = System.currentTimeMillis();
                // The clock is read again after the sleep so that deltaTime below includes the
                // pause. deltaTime is in milliseconds and drives the menu slide.
                if (lastFrameTime - frameTime < 10) {
                    try { Thread.sleep(10); } catch (InterruptedException e) {}
                    frameTime = System.currentTimeMillis();
                }
                float deltaTime = frameTime - lastFrameTime;
                lastFrameTime = frameTime;
                if (!initialized) {
                    Paint letterPaint = new Paint();
                    letterPaint.setColor(Color.argb(255, 255, 255, 250));
                    letterPaint.setTextSize(screenWidth * 0.11f);
                    letterPaint.setStrokeWidth(1);
                    Paint spinePaint = new Paint();
                    Paint tickPaint = new Paint();
                    tickPaint.setColor(Color.argb(255, 0, 150, 255));
                    tickPaint.setStrokeWidth(5);
                    integrateGyroscope();
                    canvas = surfaceHolder.lockCanvas();
                    if (canvas != null) {
                        canvas.drawRGB(0, 0, 0);
                        // The loading arc grows 360/32 degrees per initStep, so it is a full
                        // circle after 32 steps (step 16 gives 180°) and is capped at 360.
                        float arcSpan = initStep * 360.0f / 32;
                        if (arcSpan > 360) arcSpan = 360f;
                        for (float t = 0; t < arcSpan; t += 1) {
                            int alpha = (int) (50 + t * 150 / 360);
                            // Tick alpha ramps from 50 at the top to 200 going clockwise. Once the
                            // arc passes 120°, the first (arcSpan - 120) * 1.5 degrees start from
                            // 104 instead. For example, at arcSpan 180 every tick below 90° uses
                            // the brighter base.
                            if (arcSpan > 120 && t < (arcSpan - 120) * 1.5f) alpha = (int) (104 + t * 150 / 360);
                            tickPaint.setAlpha(alpha);
                            float angle = (float) (Math.PI * (t - 90) / 180);
                            float x1 = screenWidth * 0.3f * (float) Math.cos(angle);
                            float y1 = screenWidth * 0.3f * (float) Math.sin(angle);
                            canvas.drawLine(screenWidth * 0.5f + x1, screenHeight * 0.5f + y1,
                                    screenWidth * 0.5f + x1 * 0.7f, screenHeight * 0.5f + y1 * 0.7f, tickPaint);
                        }
                        float letterHalf = letterPaint.measureText("Loading") * 0.5f;
                        path = new Path();
                        // The "Loading" baseline passes through the screen centre at azimuth +
                        // 90°, so the text turns with the azimuth. The vertical offset of 0.04 *
                        // width lowers the text to sit across the centre.
                        float nAngle = (float) (Math.PI * (azimuth + 90) / 180);
                        float nx = letterHalf * (float) Math.cos(nAngle);
                        float ny = letterHalf * (float) Math.sin(nAngle);
                        path.moveTo(screenWidth * 0.5f - nx, screenHeight * 0.5f - ny);
                        path.lineTo(screenWidth * 0.5f + nx, screenHeight * 0.5f + ny);
                        canvas.drawTextOnPath("Loading", path, 0, screenWidth * 0.04f, letterPaint);
                        surfaceHolder.unlockCanvasAndPost(canvas);
                    }
                    // Until initialization is done, only the loading frame is drawn. Nothing after
                    // this point runs.
                    continue;
                }
                frameTime = System.currentTimeMillis();
                // Calibration overlay animation timeout checks
                if (menuOpen) {
                    // These timeouts are checked before drawing, so the frame that completes a 2 s
                    // hold already shows the green tick and the greyed step text.
                    if (calibrationStarted && frameTime - calibrationStart > 2000) {
                        storeSampleMagnitudes();
                        step1Done = true;
                        calibrationStarted = false;
                    }
                    if (levelLocked && frameTime - levelLockStart > 2000) {
                        // storeRawSample and computeOrientation run before levelReading is copied
                        // into both baselines. Reordering them changes which reading becomes the
                        // baseline.
                        storeRawSample();
                        computeOrientation();
                        // The "Calibration Complete" banner and the exit fade share one start
                        // time. The banner fades over 2400 ms while the screen fades out over
                        // animDuration.
                        calibrationCompleteStart = calibrationExitStart = System.currentTimeMillis();
                        showCalibrationComplete = true;
                        levelBaseline = levelBaselinePrev = levelReading;
                        calibrationDone = true;
                        step2Done = true;
                        levelLocked = false;
                    }
                }
                if (!updatedBySensor) integrateGyroscope();
                canvas = surfaceHolder.lockCanvas();
                if (canvas != null) {
                    canvas.drawRGB(0, 0, 0);
                    if (restoringPosition) {
                        float w = titlePaint.measureText("Set Location") * 0.5f;
                        canvas.drawText("Set Location", mapOriginX + mapSize * 0.5f - w, mapOriginY + mapSizeY * 0.05f + titleY * 0.3f, titlePaint);
                        // The value printed as longitude comes from azimuthDeg and the value
                        // printed as latitude comes from customLatitude. This is the same pairing
                        // the Custom Location readout uses.
                        double savedLon = customLatitude, savedLat = azimuthDeg, savedAlt = customAltitude;
                        boolean savedHasAlt = customHasAltitude;
                        String dir = (savedLat < 0) ? " W" : " E";
                        double absV = Math.abs(savedLat);
                        String lonStr;
                        // coordinateMode selects the format: 0 gives decimal degrees, 1 gives
                        // degrees and decimal minutes, 2 gives degrees, minutes and seconds. For
                        // 12.5125 these give 12.512500°, 12° 30.7500', and 12° 30' 45.00".
                        if (coordinateMode == 0)
                            lonStr = "Longitude = " + String.format(Locale.US, "%.6f", absV) + "°";
                        else if (coordinateMode == 1) {
                            int dd = (int) Math.floor(absV);
                            lonStr = "Longitude = " + String.valueOf(dd) + "° "
                                + String.format(Locale.US, "%.4f", (absV - dd) * 60.0) + "'";
                        } else {
                            int dd = (int) Math.floor(absV);
                            lonStr = "Longitude = " + String.valueOf(dd) + "° ";
                            // The clamps to zero guard the seconds against a small negative
                            // remainder. That remainder can occur because min / 60.0f is computed
                            // in float.
                            double mm = absV - dd; if (mm < 0) mm = 0;
                            int min = (int) Math.floor(mm * 60.0);
                            lonStr += String.valueOf(min) + "' "
                                + String.format(Locale.US, "%.2f", Math.max(0, mm - min / 60.0f) * 3600.0) + "\"";
                        }
                        canvas.drawText(lonStr + dir, lonTextX, lonTextY, coordinatePaint);
                        String latDir = (savedLon < 0) ? " S" : " N";
                        double latAbs = Math.abs(savedLon);
                        String latStr;
                        if (coordinateMode == 0)
                            latStr = "Latitude = " + String.format(Locale.US, "%.6f", latAbs) + "°";
                        else if (coordinateMode == 1) {
                            int ldd = (int) Math.floor(latAbs);
                            latStr = "Latitude = " + String.valueOf(ldd) + "° "
                                + String.format(Locale.US, "%.4f", Math.max(0, (latAbs - ldd)) * 60.0) + "'";
                        } else {
                            int ldd = (int) Math.floor(latAbs);
                            latStr = "Latitude = " + String.valueOf(ldd) + "° ";
                            double lmm = Math.max(0, latAbs - ldd);
                            int lmin = (int) Math.floor(lmm * 60.0);
                            latStr += String.valueOf(lmin) + "' "
                                + String.format(Locale.US, "%.2f", Math.max(0, lmm - lmin / 60.0f) * 3600.0) + "\"";
                        }
                        canvas.drawText(latStr + latDir, latTextX, latTextY, coordinatePaint);
                        String elevStr = savedHasAlt
                            ? "Elevation = " + String.valueOf((int) customAltitude) + " m"
                            : "Elevation = " + "-";
                        canvas.drawText(elevStr, elevTextX, elevTextY, coordinatePaint);
                        String decStr = "Magnetic Declination = " + String.format(Locale.US, "%.2f", fallbackDeclination) + "°";
                        float decW = goldTextPaint.measureText(decStr) * 0.5f;
                        canvas.drawText(decStr, declTextX - decW, declTextY, goldTextPaint);
                        canvas.drawBitmap(worldMapBmp, mapX, mapY, null);
                        canvas.drawLine(mapX, mapY, mapX + mapW, mapY, orangeStrokePaint);
                        canvas.drawLine(mapX, mapY + mapH, mapX + mapW, mapY + mapH, orangeStrokePaint);
                        if (crosshairHighlight) {
                            canvas.drawLine(mapX, cursorY, mapX + mapW, cursorY, yellowStrokePaint2);
                            canvas.drawLine(cursorX, mapY, cursorX, mapY + mapH, yellowStrokePaint2);
                        }
                        canvas.drawLine(mapX, cursorY, mapX + mapW, cursorY, yellowStrokePaint);
                        canvas.drawLine(cursorX, mapY, cursorX, mapY + mapH, yellowStrokePaint);
                        if (snapActive) {
                            // Each button highlight lasts 500 ms after its press time. The flag is
                            // cleared while drawing, so the highlighted bitmap is still drawn on
                            // that final frame.
                            if (frameTime - snapTime > 500) snapActive = false;
                            canvas.drawBitmap(slSetBmp, originX, topMarkY, highlightPaint);
                        } else {
                            canvas.drawBitmap(slSetBmp, originX, topMarkY, null);
                        }
                        if (sensorLocked) {
                            if (frameTime - sensorLockTime > 500) sensorLocked = false;
                            canvas.drawBitmap(slSetBmp, originX, slRowY2, highlightPaint);
                        } else {
                            canvas.drawBitmap(slSetBmp, originX, slRowY2, null);
                        }
                        if (tiltLocked) {
                            if (frameTime - tiltLockTime > 500) tiltLocked = false;
                            canvas.drawBitmap(slSetBmp, originX, slRowY3, highlightPaint);
                        } else {
                            canvas.drawBitmap(slSetBmp, originX, slRowY3, null);
                        }
                        // The "From GPS" and "From Network" buttons are drawn only while a fix
                        // from that source is available.
                        if (gpsFixAvailable) {
                            if (nightMode) {
                                if (frameTime - nightModeTime > 500) nightMode = false;
                                canvas.drawBitmap(slFromGpsBmp, slColX1, slGpsY, highlightPaint);
                            } else {
                                canvas.drawBitmap(slFromGpsBmp, slColX1, slGpsY, null);
                            }
                        }
                        if (networkFixAvailable) {
                            if (recalibrate) {
                                if (frameTime - recalibrateTime > 500) recalibrate = false;
                                canvas.drawBitmap(slFromNetworkBmp, slColX2, slRowY4, highlightPaint);
                            } else {
                                canvas.drawBitmap(slFromNetworkBmp, slColX2, slRowY4, null);
                            }
                        }
                        if (flipActive) {
                            if (frameTime - flipTime > 500) flipActive = false;
                            canvas.drawBitmap(slDoneBmp, slColX3, slBottomY, highlightPaint);
                        } else {
                            canvas.drawBitmap(slDoneBmp, slColX3, slBottomY, null);
                        }
                        if (levelActive) {
                            if (frameTime - levelTime > 500) levelActive = false;
                            canvas.drawBitmap(slCancelBmp, slColX4, slEdgeY, highlightPaint);
                        } else {
                            canvas.drawBitmap(slCancelBmp, slColX4, slEdgeY, null);
                        }
                        if (frameTime - setLocationStartTime < fadeDuration) {
                            // The fade-in alpha is 255 - elapsed * 250 / fadeDuration. It falls to
                            // 5 at the end of the fade, and then the time check stops drawing the
                            // overlay. Halfway through, the alpha is 130.
                            int fadeAlpha = (int) (255 - (frameTime - setLocationStartTime) * 250 / fadeDuration);
                            if (fadeAlpha < 0) fadeAlpha = 0; if (fadeAlpha > 255) fadeAlpha = 255;
                            blackPaint.setAlpha(fadeAlpha);
                            canvas.drawRect(mapOriginX, mapOriginY, mapOriginX + mapSize, mapOriginY + mapSizeY, blackPaint);
                        }
                        if (previewPending) {
                            // The fade-out alpha rises from 0 to 250 over fadeDuration and is
                            // clamped to 0..255.
                            int a = (int) ((frameTime - transitionStart) * 250L / fadeDuration);
                            if (a < 0) a = 0; if (a > 255) a = 255;
                            blackPaint.setAlpha(a);
                            canvas.drawRect(mapOriginX, mapOriginY, mapOriginX + mapSize, mapOriginY + mapSizeY, blackPaint);
                            if (frameTime - transitionStart > fadeDuration) {
                                // When the fade-out ends, pendingSteps is reset to -1 so no "Set"
                                // row stays highlighted. The compass view then fades back in.
                                pendingSteps = -1;
                                fadeInActive = true;
                                fadeInStart = System.currentTimeMillis();
                                restoringPosition = false;
                            }
                        }
                    } else if (menuOpen) {
                        float w = titlePaint.measureText("Calibrate Bubble Level") * 0.5f;
                        canvas.drawText("Calibrate Bubble Level", mapOriginX + mapSize * 0.5f - w, mapOriginY + mapSizeY * 0.06f, titlePaint);
                        canvas.drawBitmap(flatTabletBmp, mapOriginX, mapOriginY + mapSizeY * 0.17f, null);
                        canvas.drawBitmap(perpTabletBmp, mapOriginX, mapOriginY + mapSizeY * 0.57f, null);
                        // Step 1 text is orange with a shadow only while it is the current step.
                        // Otherwise it is greyed.
                        if (!step1Done && !calibrationDone) {
                            canvas.drawText("1. Lay flat & Touch CAL", mapOriginX + mapSize * 0.05f + 2, mapOriginY + mapSizeY * 0.15f + 2, greyTextPaint);
                            canvas.drawText("1. Lay flat & Touch CAL", mapOriginX + mapSize * 0.05f, mapOriginY + mapSizeY * 0.15f, orangeTextPaint);
                        } else {
                            canvas.drawText("1. Lay flat & Touch CAL", mapOriginX + mapSize * 0.05f, mapOriginY + mapSizeY * 0.15f, greyTextPaint2);
                        }
                        if (step1Done && !calibrationDone) {
                            canvas.drawText("2. Stand Horizontal & Touch CAL", mapOriginX + mapSize * 0.05f + 2, mapOriginY + mapSizeY * 0.55f + 2, greyTextPaint);
                            canvas.drawText("2. Stand Horizontal & Touch CAL", mapOriginX + mapSize * 0.05f, mapOriginY + mapSizeY * 0.55f, orangeTextPaint);
                        } else {
                            canvas.drawText("2. Stand Horizontal & Touch CAL", mapOriginX + mapSize * 0.05f, mapOriginY + mapSizeY * 0.55f, greyTextPaint2);
                        }
                        canvas.drawLine(mapOriginX + mapSize * 0.05f, mapOriginY + mapSizeY * 0.5f, mapOriginX + mapSize * 0.95f, mapOriginY + mapSizeY * 0.5f, orangeStrokePaint);
                        float w2 = clearCalX + clearCalWidth * 0.5f - clearCalHalfWidth;
                        float clearCalTextY = clearCalY + clearCalHeight * 0.7f;
                        if (clearCalPressed) {
                            canvas.drawRect(clearCalX, clearCalY, clearCalX + clearCalWidth, clearCalY + clearCalHeight, aquaTextPaint);
                            canvas.drawText("Clear CAL", w2, clearCalTextY, clearCalHighlightPaint);
                            if (frameTime - clearCalPressTime > 400) clearCalPressed = false;
                        } else {
                            canvas.drawRect(clearCalX, clearCalY, clearCalX + clearCalWidth, clearCalY + clearCalHeight, darkBluePaint);
                            canvas.drawText("Clear CAL", w2, clearCalTextY, clearCalPaint);
                        }
                        w2 = cancelX + cancelWidth * 0.5f - cancelHalfWidth;
                        float cancelTextY = cancelY + cancelHeight * 0.7f;
                        if (cancelPressed) {
                            canvas.drawRect(cancelX, cancelY, cancelX + cancelWidth, cancelY + cancelHeight, blueBackgroundPaint2);
                            if (frameTime - cancelPressTime > 400) cancelPressed = false;
                            canvas.drawText("Cancel", w2, cancelTextY, cancelHighlightPaint);
                        } else {
                            canvas.drawRect(cancelX, cancelY, cancelX + cancelWidth, cancelY + cancelHeight, darkTealPaint);
                            canvas.drawText("Cancel", w2, cancelTextY, cancelPaint);
                        }
                        if (!calibrationDone) {
                            // A pressed CAL button stays highlighted for the 2 s sampling period.
                            // The first button greys out once step 1 is done, and the second is
                            // active only between step 1 and completion.
                            if (calButton1Pressed) {
                                canvas.drawBitmap(calButtonHighlightBmp, btnAMatrix, null);
                                if (frameTime - calButton1PressTime > 2000) calButton1Pressed = false;
                            } else if (step1Done) {
                                canvas.drawBitmap(calButtonDisabledBmp, btnAMatrix, null);
                            } else {
                                canvas.drawBitmap(calButtonNormalBmp, btnAMatrix, null);
                            }
                            if (calButton2Pressed) {
                                canvas.drawBitmap(calButtonHighlightBmp, btnBMatrix, null);
                                if (frameTime - calButton2PressTime > 2000) calButton2Pressed = false;
                            } else if (step1Done && !calibrationDone) {
                                canvas.drawBitmap(calButtonNormalBmp, btnBMatrix, null);
                            } else {
                                canvas.drawBitmap(calButtonDisabledBmp, btnBMatrix, null);
                            }
                        } else {
                            canvas.drawBitmap(calButtonDisabledBmp, btnAMatrix, null);
                            canvas.drawBitmap(calButtonDisabledBmp, btnBMatrix, null);
                        }
                        if (calibrationStarted && frameTime - calibrationStart < 2000) {
                            // One full circle is drawn per 2000 ms, in 5° ticks. The elapsed time
                            // is cast to int first, so the angle is computed in whole-number
                            // arithmetic. For example, 1000 ms gives 180°.
                            float animAngle = (int) (frameTime - calibrationStart) * 360 / 2000;
                            for (float angle2 = 0; angle2 < animAngle; angle2 += 5) {
                                int alpha = (int) (25 + angle2 * 150 / 360);
                                if (animAngle > 120 && angle2 < (animAngle - 120) * 1.5f) alpha = (int) (104 + angle2 * 150 / 360);
                                arcPaintB.setAlpha(alpha);
                                float angle2rad = (float) (Math.PI * (angle2 - 90) / 180);
                                float arcX = gaugeRadius * 1.1f * (float) Math.cos(angle2rad);
                                float arcY = gaugeRadius * 1.1f * (float) Math.sin(angle2rad);
                                canvas.drawLine(btnCX + arcX, btnCY + arcY, btnCX + arcX * 0.7f, btnCY + arcY * 0.7f, arcPaintB);
                            }
                        }
                        if (levelLocked && frameTime - levelLockStart < 2000) {
                            float animAngle = (int) (frameTime - levelLockStart) * 360 / 2000;
                            for (float angle2 = 0; angle2 < animAngle; angle2 += 5) {
                                int alpha = (int) (25 + angle2 * 150 / 360);
                                if (animAngle > 120 && angle2 < (animAngle - 120) * 1.5f) alpha = (int) (104 + angle2 * 150 / 360);
                                arcPaintB.setAlpha(alpha);
                                float angle2rad = (float) (Math.PI * (angle2 - 90) / 180);
                                float arcX = gaugeRadius * 1.1f * (float) Math.cos(angle2rad);
                                float arcY = gaugeRadius * 1.1f * (float) Math.sin(angle2rad);
                                canvas.drawLine(btnDX + arcX, btnDY + arcY, btnDX + arcX * 0.7f, btnDY + arcY * 0.7f, arcPaintB);
                            }
                        }
                        if (step1Done) canvas.drawBitmap(greenTickBmp, btnCMatrix, null);
                        if (step2Done) canvas.drawBitmap(greenTickBmp, btnDMatrix, null);
                        if (frameTime - calibrationScreenStart < 400) {
                            int fadeAlpha = (int) (255 - (frameTime - calibrationScreenStart) * 250 / 400);
                            if (fadeAlpha < 0) fadeAlpha = 0; if (fadeAlpha > 255) fadeAlpha = 255;
                            blackPaint.setAlpha(fadeAlpha);
                            canvas.drawRect(mapOriginX, mapOriginY, mapOriginX + mapSize, mapOriginY + mapSizeY, blackPaint);
                        }
                        if (calibrationDone) {
                            // After calibration, the screen fades to black over animDuration and
                            // then leaves the calibration view.
                            int a = (int) ((frameTime - calibrationExitStart) * 250L / animDuration);
                            if (a < 0) a = 0; if (a > 255) a = 255;
                            blackPaint.setAlpha(a);
                            canvas.drawRect(mapOriginX, mapOriginY, mapOriginX + mapSize, mapOriginY + mapSizeY, blackPaint);
                            if (frameTime - calibrationExitStart > animDuration) {
                                fadeInActive = true;
                                fadeInStart = System.currentTimeMillis();
                                menuOpen = false;
                                // modeIndex indexes BUBBLE_STATE_LABELS (0 On, 1 Off, 2
                                // Calibrate). Leaving calibration moves the selection back to On
                                // or Off to match bubbleOn.
                                if (bubbleOn) modeIndex = 0;
                                if (!bubbleOn) modeIndex = 1;
                            }
                        }
                    } else {
                        canvas.drawBitmap(backgroundBmp, mapOriginX, mapOriginY, null);
                        // The ring is turned by -tiltOffset and brought into 0..360 by adding 360.
                        // The same is done for the needle angles below.
                        float flatRotation = -tiltOffset;
                        while (flatRotation < 0) flatRotation += 360;
                        matrixB.reset();
                        matrixB.postRotate(flatRotation, halfSizeX, halfSizeY);
                        matrixB.postTranslate(centerX - halfSizeX, centerY - halfSizeY);
                        canvas.drawBitmap(ringBmp, matrixB, null);
                        // needleOption indexes NORTH_MODE_LABELS. Value 0 draws only the magnetic
                        // needle, 1 only the true-north needle, and 2 both. The true-north needle
                        // also needs declinationReady.
                        if (magneticSensorPresent && needleOption != 1) {
                            float magneedleRotation = 90 - headingAngle;
                            while (magneedleRotation < 0) magneedleRotation += 360;
                            matrixA.reset();
                            matrixA.postRotate(magneedleRotation, dialStep, dialSmallStep);
                            matrixA.postTranslate(centerX - dialStep, centerY - dialSmallStep);
                            canvas.drawBitmap(magneedleBmp, matrixA, null);
                        }
                        if (declinationReady && magneticSensorPresent && needleOption != 0) {
                            // The true-north needle is the magnetic needle turned by a further
                            // -declination.
                            float northRotation = 90 - headingAngle - declination;
                            while (northRotation < 0) northRotation += 360;
                            matrixA.reset();
                            matrixA.postRotate(northRotation, dialStep, dialSmallStep);
                            matrixA.postTranslate(centerX - dialStep, centerY - dialSmallStep);
                            canvas.drawBitmap(northNeedleBmp, matrixA, null);
                        }
                        if (accelerometerRegistered && bubbleOn) {
                            float bubbleTilt = tiltAngle;
                            // Tilts past 90° are folded back, so a face-down device shows the same
                            // offset as face-up. For example, 120° is treated as 60°.
                            if (bubbleTilt > 90) bubbleTilt = 180 - bubbleTilt;
                            float bubblePx;
                            // The bubble offset is a piecewise scale in units of beBubbleSmall. It
                            // is 2 at 2°, 3 at 5°, 4 at 15°, and reaches the 4.25 cap at 30°.
                            // Beyond 30° the bubble stays pinned. For example, 10° gives 3.5
                            // units.
                            if (bubbleTilt <= 2)
                                bubblePx = bubbleTilt * beBubbleSmall;
                            else if (bubbleTilt < 5)
                                bubblePx = (2 + (bubbleTilt - 2) / 3) * beBubbleSmall;
                            else if (bubbleTilt < 15)
                                bubblePx = (3 + (bubbleTilt - 5) / 10) * beBubbleSmall;
                            else {
                                bubblePx = (4 + (bubbleTilt - 15) / 60) * beBubbleSmall;
                                if (bubblePx > beBubbleSmall * 4.25f) bubblePx = beBubbleSmall * 4.25f;
                                if (bubblePx < -beBubbleSmall * 4.25f) bubblePx = -beBubbleSmall * 4.25f;
                            }
                            // The offset is laid along the azimuth angle, measured from the +x
                            // screen axis.
                            double bubbleX = bubblePx * Math.cos(Math.PI * azimuth / 180);
                            double bubbleY = bubblePx * Math.sin(Math.PI * azimuth / 180);
                            float beX = headingCenterX - beBubbleSize + (float) bubbleX;
                            float beY = headingCenterY - beBubbleSize + (float) bubbleY;
                            canvas.drawBitmap(bubbleBeBmp, beX, beY, null);
                            canvas.drawBitmap(beTopBmp, headingCenterX - beTopSize, headingCenterY - beTopSize, null);
                        }
                        // Rotation angle display
                        if (resumedOnce) {
                            String rotStr = String.valueOf((int) tiltOffset) + "°";
                            float rotW = beigeTextPaint2.measureText(rotStr) * 0.5f;
                            canvas.drawText(rotStr, panelCenterX - rotW, panelCenterY, beigeTextPaint2);
                            float labelW = beigeTextPaint.measureText("Rotation") * 0.5f;
                            canvas.drawText("Rotation", panelCenterX - labelW, panelCenterY - beigeTextSize2 * 1.5f, beigeTextPaint);
                        } else if (listenerMode == 0) { // Magnetic field strength
                            if (magneticSensorPresent) {
                                float w3 = pinkTextPaint.measureText("Magnetic Field") * 0.5f;
                                canvas.drawText("Magnetic Field", fieldLabelX - w3, fieldLabelY, pinkTextPaint);
                                String fieldStr = String.valueOf((int) vectorMagnitude) + " µT";
                                w3 = brightGreenTextPaint.measureText(fieldStr) * 0.5f;
                                canvas.drawText(fieldStr, fieldValueX - w3, fieldValueY, brightGreenTextPaint);
                                String distStr = "Inclination = " + String.valueOf((int) elevationAngle) + "°";
                                w3 = lightGreyTextPaint2.measureText(distStr) * 0.5f;
                                canvas.drawText(distStr, inclinationX - w3, inclinationY, lightGreyTextPaint2);
                            } else {
                                canvas.drawText("No Magnetic Sensor Detected!", iconX, iconY2, greyLabelPaint);
                            }
                        } else if (listenerMode == 1) { // Location
                            // The coordinate readout needs declinationReady, because it ends with
                            // the declination line. Location Off (mode 4) skips it.
                            if (locationMode != 4 && declinationReady) {
                                double latitude = 0;
                                double longitude = 0;
                                double sourceAltitude = 0;
                                boolean hasAltitude = false;
                                // locationMode follows LOCATION_SOURCE_LABELS order. 0 uses GPS
                                // when gpsEnabled and Network otherwise, and both need
                                // locationEnabled. 1 forces GPS, 2 forces Network, 3 is Manual and
                                // 4 is Off.
                                if (locationMode == 1 || (locationMode == 0 && gpsEnabled && locationEnabled)) {
                                    canvas.drawText("GPS Location", iconX, iconY1, gpsLabelPaint);
                                    latitude = gpsLatitude;
                                    longitude = gpsLongitude;
                                    sourceAltitude = gpsAltitude;
                                    hasAltitude = gpsHasAltitude;
                                }
                                if (locationMode == 2 || (locationMode == 0 && !gpsEnabled && locationEnabled)) {
                                    canvas.drawText("Network Location", iconX, iconY1, networkLabelPaint);
                                    latitude = networkLatitude;
                                    longitude = networkLongitude;
                                    sourceAltitude = networkAltitude;
                                    hasAltitude = networkHasAltitude;
                                }
                                if (locationMode == 3) {
                                    canvas.drawText("Custom Location", iconX, iconY1, customLabelPaint);
                                    latitude = customLatitude;
                                    longitude = azimuthDeg;
                                    sourceAltitude = customAltitude;
                                    hasAltitude = customHasAltitude;
                                }
                                // Manual mode with no saved position shows a hint instead of
                                // coordinates.
                                if (!customPositionSet && locationMode == 3) {
                                    canvas.drawText("Location not yet set", iconX, iconY2, greyLabelPaint);
                                    canvas.drawText("Settings>Location>Manual>Set", iconX, iconY4, greyLabelPaint);
                                } else {
                                    // Longitude
                                    String lonDir = (longitude < 0) ? " W" : " E";
                                    double absLon = Math.abs(longitude);
                                    String lonStr;
                                    if (coordinateMode == 0)
                                        lonStr = "Longitude = " + String.format(Locale.US, "%.6f", absLon) + "°";
                                    else if (coordinateMode == 1) {
                                        int deg = (int) Math.floor(absLon);
                                        lonStr = "Longitude = " + String.valueOf(deg) + "° "
                                            + String.format(Locale.US, "%.4f", (absLon - deg) * 60.0) + "'";
                                    } else {
                                        int deg = (int) Math.floor(absLon);
                                        lonStr = "Longitude = " + String.valueOf(deg) + "° ";
                                        double minutes = absLon - deg; if (minutes < 0) minutes = 0;
                                        int min = (int) Math.floor(minutes * 60.0);
                                        lonStr += String.valueOf(min) + "' "
                                            + String.format(Locale.US, "%.2f", Math.max(0, minutes - min / 60.0f) * 3600.0) + "\"";
                                    }
                                    canvas.drawText(lonStr + lonDir, iconX, iconY3, greyLabelPaint);
                                    // Latitude
                                    String latDir = (latitude < 0) ? " S" : " N";
                                    double absLat = Math.abs(latitude);
                                    String latStr;
                                    if (coordinateMode == 0)
                                        latStr = "Latitude = " + String.format(Locale.US, "%.6f", absLat) + "°";
                                    else if (coordinateMode == 1) {
                                        int deg = (int) Math.floor(absLat);
                                        latStr = "Latitude = " + String.valueOf(deg) + "° "
                                            + String.format(Locale.US, "%.4f", Math.max(0, (absLat - deg)) * 60.0) + "'";
                                    } else {
                                        int deg = (int) Math.floor(absLat);
                                        latStr = "Latitude = " + String.valueOf(deg) + "° ";
                                        double minutes = Math.max(0, absLat - deg);
                                        int min = (int) Math.floor(minutes * 60.0);
                                        latStr += String.valueOf(min) + "' "
                                            + String.format(Locale.US, "%.2f", Math.max(0, (minutes - min / 60.0f) * 3600.0)) + "\"";
                                    }
                                    canvas.drawText(latStr + latDir, iconX, iconY2, greyLabelPaint);
                                    // Elevation
                                    String elevStr = hasAltitude
                                        ? "Elevation = " + String.valueOf((int) altitude) + " m"
                                        : "Elevation = " + "-";
                                    canvas.drawText(elevStr, iconX, iconY4, greyLabelPaint);
                                    // Declination
                                    String decStr = "Magnetic Declination = " + String.format(Locale.US, "%.2f", declination) + "°";
                                    canvas.drawText(decStr, iconX, iconY5, goldTextPaint);
                                }
                            } else if (locationMode == 4) // Off
                                canvas.drawText("Location Switched Off", iconX, iconY3, greyLabelPaint);
                            else if (locationMode == 3) // Custom
                                canvas.drawText("No Location Found", iconX, iconY3, greyLabelPaint);
                            else if (!locationEnabled)
                                canvas.drawText("No Location Permission/Access", iconX, iconY3, greyLabelPaint);
                            else
                                canvas.drawText("Awaiting Location", iconX, iconY3, greyLabelPaint);
                        } else if (listenerMode == 2) {     // Heading
                            if (magneticSensorPresent) {
                                float relativeHeading;
                                float w;
                                if (needleOption == 0) { // Magnetic Heading
                                    // The heading shown is headingAngle - 90, plus declination for
                                    // true heading. The two loops below bring it into [0, 360).
                                    relativeHeading = 0 - (90 - headingAngle);
                                    w = peachTextPaint.measureText("Magnetic") * 0.5f;
                                    canvas.drawText("Magnetic", labelX - w, dotY, peachTextPaint);
                                    w = peachTextPaint.measureText("Heading") * 0.5f;
                                    canvas.drawText("Heading", labelX - w, labelY, peachTextPaint);
                                } else {    // True Heading
                                    relativeHeading = 0 - (90 - headingAngle - declination);
                                    w = periwinkleTextPaint.measureText("True") * 0.5f;
                                    canvas.drawText("True", labelX - w, dotY, periwinkleTextPaint);
                                    w = periwinkleTextPaint.measureText("Heading") * 0.5f;
                                    canvas.drawText("Heading", labelX - w, labelY, periwinkleTextPaint);
                                }
                                while (relativeHeading < 0) relativeHeading += 360;
                                while (relativeHeading >= 360) relativeHeading -= 360;
                                // Quadrant notation gives the angle from N or S toward E or W. For
                                // example, 135° shows as S 45° E and 200° as S 20° W.
                                if (quadrantHeading) {
                                    // Quadrant bearing heading
                                    String headingStr, northStr, eastStr;
                                    if (relativeHeading < 90) {
                                        headingStr = String.valueOf((int) relativeHeading) + "°";
                                        northStr = "N";
                                        eastStr = "E";
                                    } else if (relativeHeading < 180) {
                                        headingStr = String.valueOf((int) (180 - relativeHeading)) + "°";
                                        northStr = "S";
                                        eastStr = "E";
                                    } else if (relativeHeading < 270) {
                                        headingStr = String.valueOf((int) (relativeHeading - 180)) + "°";
                                        northStr = "S";
                                        eastStr = "W";
                                    } else {
                                        headingStr = String.valueOf((int) (360 - relativeHeading)) + "°";
                                        northStr = "N";
                                        eastStr = "W";
                                    }
                                    float w2 = blueTextPaint.measureText(headingStr) * 0.5f;
                                    canvas.drawText(headingStr, valueX - w2, valueY, blueTextPaint);
                                    // The N/S letter is placed just left of the centred number and
                                    // the E/W letter just right of it.
                                    float w3 = salmonTextPaint.measureText(northStr);
                                    canvas.drawText(northStr, valueX - w2 - w3, valueY, salmonTextPaint);
                                    canvas.drawText(eastStr, valueX + w2, valueY, salmonTextPaint);
                                } else {
                                    // Azimuth bearing heading
                                    String degStr = String.valueOf((int) relativeHeading);
                                    String deg = degStr + "°";
                                    w = blueTextPaint.measureText(deg) * 0.5f;
                                    canvas.drawText(deg, valueX - w, valueY, blueTextPaint);
                                }

                                // Compass point name
                                String compassHeading;
                                // Each of the 16 points covers 22.5° centred on its direction.
                                // Both ends of the range map to N, so 350° shows N.
                                if (relativeHeading < (11.25f)) compassHeading = "N";
                                else if (relativeHeading < (33.75f)) compassHeading = "NNE";
                                else if (relativeHeading < (56.25f)) compassHeading = "NE";
                                else if (relativeHeading < (78.75f)) compassHeading = "ENE";
                                else if (relativeHeading < (101.25f)) compassHeading = "E";
                                else if (relativeHeading < (123.75f)) compassHeading = "ESE";
                                else if (relativeHeading < (146.25f)) compassHeading = "SE";
                                else if (relativeHeading < (168.75f)) compassHeading = "SSE";
                                else if (relativeHeading < (191.25f)) compassHeading = "S";
                                else if (relativeHeading < (213.75f)) compassHeading = "SSW";
                                else if (relativeHeading < (236.25f)) compassHeading = "SW";
                                else if (relativeHeading < (258.75f)) compassHeading = "WSW";
                                else if (relativeHeading < (281.25f)) compassHeading = "W";
                                else if (relativeHeading < (303.75f)) compassHeading = "WNW";
                                else if (relativeHeading < (326.25f)) compassHeading = "NW";
                                else if (relativeHeading < (348.75f)) compassHeading = "NNW";
                                else compassHeading = "N";
                                float w2 = compassPointPaint.measureText(compassHeading) * 0.5f;
                                canvas.drawText(compassHeading, compassPointX - w2, compassPointY, compassPointPaint);
                            } else {
                                canvas.drawText("No Magnetic Sensor Detected!", iconX, iconY2, greyLabelPaint);
                            }
                        } else if (listenerMode == 3) {
                            if (accelerometerRegistered) {   // Pitch and roll gauges
                                float x1 = toolIconX;
                                float cx1 = toolIconX + toolIconSize * 0.15f;
                                float cx2 = toolIconX + toolIconSize * 0.2f;
                                float cx3 = toolIconX + toolIconSize * 0.85f;
                                float cx4 = toolIconX + toolIconSize * 0.8f;
                                float x4 = toolIconX + toolIconSize;
                                float gaugeMidX = toolIconX + toolIconSize * 0.5f;
                                path = new Path();
                                // One tick is drawn per whole degree within ±30° of the current
                                // pitch. Ticks are placed on sin(3 * offset), so ±30° lands on the
                                // gauge edges with a 2 px margin.
                                for (int degree = (int) Math.ceil(pitchAngle - 30); degree < pitchAngle + 30; degree++) {
                                    float deg = degree - pitchAngle;
                                    float y = (float) (pitchGaugeTop + pitchGaugeHeight * 0.5f + (pitchGaugeHeight * 0.5f - 2) * Math.sin(Math.PI * 3 * deg / 180));
                                    // The remainder test also works for negative degrees, because
                                    // a Java remainder is zero for -10, -20 and so on. These get
                                    // long ticks and labels, multiples of 5 get short ticks, and
                                    // other degrees get the thin ticks.
                                    if (degree % 10 == 0) {
                                        canvas.drawLine(x1, y, cx1, y, oliveStrokePaint);
                                        canvas.drawLine(cx3, y, x4, y, oliveStrokePaint);
                                        path.reset();
                                        String text = String.valueOf(degree);
                                        // Label height shrinks with cos(3 * offset), and the text
                                        // is stretched back by the inverse ratio, so labels look
                                        // flattened toward the edges. At a 20° offset the height
                                        // halves and the x scale doubles. Labels under 2 px are
                                        // skipped, which also avoids a zero text size at the edge.
                                        float angle = darkRedTextSize * (float) Math.cos(Math.PI * 3 * deg / 180);
                                        if (angle > 2) {
                                            oliveTextPaint.setTextSize(angle);
                                            oliveTextPaint.setTextScaleX(darkRedTextSize / angle);
                                            float w = oliveTextPaint.measureText(text) * 0.5f;
                                            path.moveTo(gaugeMidX - w, y);
                                            path.lineTo(gaugeMidX + w, y);
                                            // The vertical offset of 0.35 * text size centres the
                                            // label on its tick line.
                                            canvas.drawTextOnPath(text, path, 0,  0 + angle * 0.35f, oliveTextPaint);
                                        }
                                    } else if (degree % 5 == 0) {
                                        canvas.drawLine(x1, y, cx2, y, greyStrokePaint);
                                        canvas.drawLine(cx4, y, x4, y, greyStrokePaint);
                                    } else {
                                        canvas.drawLine(x1, y, cx1, y, greyStrokePaint2);
                                        canvas.drawLine(cx3, y, x4, y, greyStrokePaint2);
                                    }
                                }
                                // Pitch readout
                                float w2 = redTextPaint.measureText("Pitch") * 0.5f;
                                canvas.drawText("Pitch", infoX - w2, infoY - ringWidth, redTextPaint);
                                String dString;
                                // Pitch and roll are formatted without an explicit Locale, so the
                                // decimal separator follows the device locale. The coordinates
                                // above are fixed to Locale.US.
                                if (pitchAngle > 0)
                                    dString = String.format("%.1f", pitchAngle) + "°";
                                else
                                    dString = "-" + String.format("%.1f", Math.abs(pitchAngle)) + "°";
                                w2 = redTextPaint2.measureText(dString) * 0.5f;
                                canvas.drawText(dString, infoX - w2, infoY, redTextPaint2);
                                // Pitch gauge centre line
                                float y = pitchGaugeTop + pitchGaugeHeight * 0.5f;
                                canvas.drawLine(toolIconX + 1, y, toolIconX + toolIconSize - 1, y, redStrokePaint);
                                canvas.drawBitmap(gaugeTopBmp, pitchGaugeMatrix, null);
                                float verticalTop = speedGaugeY;
                                float cy1 = speedGaugeY + gaugeSizeH * 0.15f;
                                float cy2 = speedGaugeY + gaugeSizeH * 0.2f;
                                float cy3 = speedGaugeY + gaugeSizeH * 0.85f;
                                float cy4 = speedGaugeY + gaugeSizeH * 0.8f;
                                float y4 = speedGaugeY + gaugeSizeH;
                                float gaugeMidY = speedGaugeY + gaugeSizeH * 0.5f;
                                // The roll gauge mirrors the pitch gauge on the horizontal axis.
                                // Its label path runs vertically, so labels are drawn turned 90°.
                                for (int degree = (int) Math.ceil(rollAngle - 30); degree < rollAngle + 30; degree++) {
                                    float deg = degree - rollAngle;
                                    float x = (float) (lockIconX + gaugeWidth * 0.5f + (gaugeWidth * 0.5f - 2) * Math.sin(Math.PI * 3 * deg / 180));
                                    if (degree % 10 == 0) {
                                        canvas.drawLine(x, verticalTop, x, cy1, mauveStrokePaint);
                                        canvas.drawLine(x, cy3, x, y4, mauveStrokePaint);
                                        path.reset();
                                        String text = String.valueOf(degree);
                                        float angle = darkRedTextSize * (float) Math.cos(Math.PI * 3 * deg / 180);
                                        if (angle > 2) {
                                            darkRedTextPaint.setTextSize(angle);
                                            darkRedTextPaint.setTextScaleX(darkRedTextSize / angle);
                                            float w = darkRedTextPaint.measureText(text) * 0.5f;
                                            path.moveTo(x , gaugeMidY - w);
                                            path.lineTo(x , gaugeMidY + w);
                                            canvas.drawTextOnPath(text, path, 0,  0 + angle * 0.35f, darkRedTextPaint);
                                        }
                                    } else if (degree % 5 == 0) {
                                        canvas.drawLine(x, verticalTop, x, cy2, greyStrokePaint);
                                        canvas.drawLine(x, cy4, x, y4, greyStrokePaint);
                                    } else {
                                        canvas.drawLine(x, verticalTop, x, cy1, greyStrokePaint2);
                                        canvas.drawLine(x, cy3, x, y4, greyStrokePaint2);
                                    }
                                }
                                float w3 = yellowTextPaint.measureText("Roll") * 0.5f;
                                canvas.drawText("Roll", menuX - w3, menuY - redTextSizeA, yellowTextPaint);
                                String eString;
                                if (rollAngle > 0)
                                    eString = String.format("%.1f", rollAngle) + "°";
                                else
                                    eString = "-" + String.format("%.1f", Math.abs(rollAngle)) + "°";
                                w3 = rollValuePaint.measureText(eString) * 0.5f;
                                canvas.drawText(eString, menuX - w3, menuY, rollValuePaint);
                                float x = lockIconX + gaugeWidth * 0.5f;
                                canvas.drawLine(x, speedGaugeY + 1, x,speedGaugeY + gaugeSizeH - 1, rollLinePaint);
                                canvas.drawBitmap(gaugeTopBmp, lockIconX, speedGaugeY, null);
                            }
                        }
                        // The button for the current listenerMode is drawn highlighted. While
                        // resumedOnce is set, no button is highlighted.
                        if (resumedOnce) {
                            canvas.drawBitmap(magnetBmp, shadeX1, titleRowY, null);
                            canvas.drawBitmap(locationBmp, shadeX2, buttonRowY1, null);
                            canvas.drawBitmap(headingBmp, shadeX3, buttonRowY2, null);
                            canvas.drawBitmap(angleBmp, shadeX4, buttonRowY3, null);
                        } else if (listenerMode == 0) {
                            canvas.drawBitmap(magnetHlBmp, shadeX1, titleRowY, null);
                            canvas.drawBitmap(locationBmp, shadeX2, buttonRowY1, null);
                            canvas.drawBitmap(headingBmp, shadeX3, buttonRowY2, null);
                            canvas.drawBitmap(angleBmp, shadeX4, buttonRowY3, null);
                        } else if (listenerMode == 1) {
                            canvas.drawBitmap(magnetBmp, shadeX1, titleRowY, null);
                            canvas.drawBitmap(locationHlBmp, shadeX2, buttonRowY1, null);
                            canvas.drawBitmap(headingBmp, shadeX3, buttonRowY2, null);
                            canvas.drawBitmap(angleBmp, shadeX4, buttonRowY3, null);
                        } else if (listenerMode == 2) {
                            canvas.drawBitmap(magnetBmp, shadeX1, titleRowY, null);
                            canvas.drawBitmap(locationBmp, shadeX2, buttonRowY1, null);
                            canvas.drawBitmap(headingHlBmp, shadeX3, buttonRowY2, null);
                            canvas.drawBitmap(angleBmp, shadeX4, buttonRowY3, null);
                        } else {
                            canvas.drawBitmap(magnetBmp, shadeX1, titleRowY, null);
                            canvas.drawBitmap(locationBmp, shadeX2, buttonRowY1, null);
                            canvas.drawBitmap(headingBmp, shadeX3, buttonRowY2, null);
                            canvas.drawBitmap(angleHlBmp, shadeX4, buttonRowY3, null);
                        }
                        if (touchActive)
                            canvas.drawBitmap(settingsBmp, settingsX, settingsY, whitePaint);
                        else
                            canvas.drawBitmap(settingsBmp, settingsX, settingsY, null);
                        if (infoPressed) {
                            canvas.drawBitmap(info1Bmp, infoIconX, infoIconY, whitePaint);
                            // The info highlight clears 2 s after the press.
                            if (System.currentTimeMillis() - infoPressTime > 2000) infoPressed = false;
                        } else {
                            canvas.drawBitmap(info1Bmp, infoIconX, infoIconY, null);
                        }
                        if (touchActive) {
                            // deltaTime * 0.2 opens the menu fully (100) in 500 ms and closes it
                            // at the same rate. Fully closing also clears selectedRow.
                            menuProgress += deltaTime * 0.2f;
                            if (menuProgress > 100) menuProgress = 100;
                        } else if (menuProgress > 0) {
                            menuProgress -= deltaTime * 0.2f;
                            if (menuProgress < 0) {
                                menuProgress = 0;
                                selectedRow = -1;
                            }
                        }
                        if (menuProgress > 0) {
                            // The panel slides in over the first half of menuProgress, because
                            // progress is doubled and capped at 100. The labels only appear above
                            // 50.
                            float progress = menuProgress * 2;
                            if (progress > 100) progress = 100;
                            halfScaleUnit = cellHeight * 6;
                            float left = gaugeLeftX - gridWidth * (1 - progress * 0.01f);
                            canvas.drawRect(left, gaugeBottomY - halfScaleUnit, left + gridWidth, gaugeBottomY, translucentFillPaint);
                            canvas.drawRect(left, gaugeBottomY + cellHeight * 0.25f, left + gridWidth, gaugeBottomY + cellHeight * 1.75f, translucentFillPaint);
                            if (menuProgress > 50) {
                                // Label alpha rises from 5 at menuProgress 50 to 255 at 100.
                                int alpha = (int) (255 - ((100 - menuProgress) / 50f) * 250);
                                shadowWhitePaint.setAlpha(alpha);
                                float textPosition = cellHeight * 0.7f;
                                float iconY = cellHeight * 0.65f;
                                float y = gaugeBottomY - halfScaleUnit;
                                // The six rows follow BUBBLE_OPTIONS_LABELS order, and selectedRow
                                // picks the submenu drawn below. "More Settings" sits half a row
                                // lower.
                                for (int j = 0; j < 6; j++) {
                                    canvas.drawLine(gaugeLeftX, y, left + gridWidth, y, outlineGreenPaint);
                                    if (j == selectedRow) {
                                        canvas.drawText(BUBBLE_OPTIONS_LABELS[j], spanUnitH + left, y + textPosition, shadowAquaPaint);
                                        canvas.drawText("▶", gridWidth + left - arrowOffset * 1.2f, y + iconY, outlineAquaPaint);
                                    } else {
                                        canvas.drawText(BUBBLE_OPTIONS_LABELS[j], spanUnitH + left, y + textPosition, shadowWhitePaint);
                                        canvas.drawText("▶", gridWidth + left - arrowOffset * 1.2f, y + iconY, outlineWhitePaint);
                                    }
                                    y += cellHeight;
                                }
                                y += cellHeight * 0.5f;
                                if (tapped) {
                                    canvas.drawText("More Settings", left + spanUnitH, y + textPosition, shadowAquaPaint);
                                    // "More Settings" stays highlighted for 1250 ms after a tap.
                                    if (System.currentTimeMillis() - lastTapTime > 1250) {
                                        tapped = false;
                                    }
                                } else {
                                    canvas.drawText("More Settings", left + spanUnitH, y + textPosition, shadowWhitePaint);
                                }
                            }
                        }
                        // Submenus are drawn only once the main menu is at least 90% open.
                        if (touchActive && menuProgress >= 90) {
                            if (selectedRow == 0) { // Bubble Menu
                                canvas.drawRect(gaugeLabelC, gaugeLabelD, gaugeLabelC + gaugeLabelE, gaugeLabelD + gaugeLabelF * 3, translucentFillPaint);
                                float iconY = gaugeLabelF * 0.7f;
                                float y = gaugeLabelD;
                                for (int j = 0; j < 3; j++) {
                                    canvas.drawLine(gaugeLabelC, y, gaugeLabelC + gaugeLabelE, y, outlineGreenPaint);
                                    // Without the accelerometer, only "Off" is drawn at normal
                                    // strength. "On" and "Calibrate" are greyed.
                                    if (!accelerometerRegistered && j != 1) {
                                        canvas.drawText(BUBBLE_STATE_LABELS[j], gaugeLabelG, y + iconY, translucentPaint);
                                    } else if (j == modeIndex) {
                                        canvas.drawText(BUBBLE_STATE_LABELS[j], gaugeLabelG, y + iconY, shadowAquaPaint);
                                    } else {
                                        canvas.drawText(BUBBLE_STATE_LABELS[j], gaugeLabelG, y + iconY, shadowWhitePaint);
                                    }
                                    y += gaugeLabelF;
                                }
                                canvas.drawLine(gaugeLabelC, y, gaugeLabelC + gaugeLabelE, y, outlineGreenPaint);
                            }
                            if (selectedRow == 1) { // Needle Menu
                                canvas.drawRect(gaugeLabelJ, gaugeLabelK, gaugeLabelJ + gaugeLabelL, gaugeLabelK + gaugeLabelM * 3, translucentFillPaint);
                                float iconY = gaugeLabelM * 0.7f;
                                float y = gaugeLabelK;
                                for (int j = 0; j < 3; j++) {
                                    canvas.drawLine(gaugeLabelJ, y, gaugeLabelJ + gaugeLabelL, y, outlineGreenPaint);
                                    // "True North" and "Both" need the declination. With no
                                    // magnetic sensor, every row is greyed.
                                    if ((!declinationReady && j > 0) || !magneticSensorPresent) {
                                        canvas.drawText(NORTH_MODE_LABELS[j], gaugeLabelN, y + iconY, translucentPaint);
                                    } else if (j == needleOption) {
                                        canvas.drawText(NORTH_MODE_LABELS[j], gaugeLabelN, y + iconY, shadowAquaPaint);
                                    } else {
                                        canvas.drawText(NORTH_MODE_LABELS[j], gaugeLabelN, y + iconY, shadowWhitePaint);
                                    }
                                    y += gaugeLabelM;
                                }
                                canvas.drawLine(gaugeLabelJ, y, gaugeLabelJ + gaugeLabelL, y, outlineGreenPaint);
                            }
                            if (selectedRow == 2) { // Location Menu
                                canvas.drawRect(gaugeLabelR, gaugeLabelS, gaugeLabelR + gaugeLabelT, gaugeLabelS + gaugeLabelU * 5, translucentFillPaint);
                                float iconY = gaugeLabelU * 0.7f;
                                float y = gaugeLabelS;
                                float y2 = cellHeight * 0.65f;
                                for (int j = 0; j < 5; j++) {
                                    canvas.drawLine(gaugeLabelR, y, gaugeLabelR + gaugeLabelT, y, outlineGreenPaint);
                                    // providerAvailable has one entry per LOCATION_SOURCE_LABELS
                                    // row and greys out unavailable rows. The arrow on row 3 marks
                                    // that Manual opens the "Set" box.
                                    if (!providerAvailable[j]) {
                                        canvas.drawText(LOCATION_SOURCE_LABELS[j], gaugeLabelV, y + iconY, translucentPaint);
                                    } else if (j == sourceIndex) {
                                        canvas.drawText(LOCATION_SOURCE_LABELS[j], gaugeLabelV, y + iconY, shadowAquaPaint);
                                        if (j == 3) {
                                            canvas.drawText("▶", gaugeLabelR + gaugeLabelT - arrowOffset * 1.2f, y + y2, outlineAquaPaint);
                                        }
                                    } else {
                                        canvas.drawText(LOCATION_SOURCE_LABELS[j], gaugeLabelV, y + iconY, shadowWhitePaint);
                                        if (j == 3) {
                                            canvas.drawText("▶", gaugeLabelR + gaugeLabelT - arrowOffset * 1.2f, y + y2, outlineWhitePaint);
                                        }
                                    }
                                    y += gaugeLabelU;
                                }
                                canvas.drawLine(gaugeLabelR, y, gaugeLabelR + gaugeLabelT, y, outlineGreenPaint);
                                if (sourceIndex == 3) { // Set Location
                                    canvas.drawRect(actionX, actionY, actionX + actionWidth, actionY + actionHeight * 1, translucentFillPaint);
                                    iconY = actionHeight * 0.7f;
                                    y = actionY;
                                    for (int j = 0; j < 1; j++) {
                                        canvas.drawLine(actionX, y, actionX + actionWidth, y, outlineGreenPaint);
                                        if (j == pendingSteps) {
                                            canvas.drawText(SET_LABELS[j], gaugeTickC, y + iconY, shadowAquaPaint);
                                        } else {
                                            canvas.drawText(SET_LABELS[j], gaugeTickC, y + iconY, shadowWhitePaint);
                                        }
                                        y += actionHeight;
                                    }
                                    canvas.drawLine(actionX, y, actionX + actionWidth, y, outlineGreenPaint);
                                }
                            }
                            if (selectedRow == 3) { // Heading notation menu
                                canvas.drawRect(autoX, autoY, autoX + autoWidth, autoY + autoItemHeight * 2, translucentFillPaint);
                                float iconY = autoItemHeight * 0.7f;
                                float y = autoY;
                                for (int j = 0; j < 2; j++) {
                                    canvas.drawLine(autoX, y, autoX + autoWidth, y, outlineGreenPaint);
                                    if (j == displayIndex) {
                                        canvas.drawText(NOTATION_LABELS[j], gaugeTickJ, y + iconY, shadowAquaPaint);
                                    } else {
                                        canvas.drawText(NOTATION_LABELS[j], gaugeTickJ, y + iconY, shadowWhitePaint);
                                    }
                                    y += autoItemHeight;
                                }
                                canvas.drawLine(autoX, y, autoX + autoWidth, y, outlineGreenPaint);
                            }
                            if (selectedRow == 4) { // Coordinate format menu
                                canvas.drawRect(gaugeTickM, gaugeTickN, gaugeTickM + gaugeTickO, gaugeTickN + gaugeTickP * 3, translucentFillPaint);
                                float iconY = gaugeTickP * 0.7f;
                                float y = gaugeTickN;
                                for (int j = 0; j < 3; j++) {
                                    canvas.drawLine(gaugeTickM, y, gaugeTickM + gaugeTickO, y, outlineGreenPaint);
                                    if (j == precisionIndex) {
                                        canvas.drawText(ANGLE_FORMAT_LABELS[j], gaugeTickQ, y + iconY, shadowAquaPaint);
                                    } else {
                                        canvas.drawText(ANGLE_FORMAT_LABELS[j], gaugeTickQ, y + iconY, shadowWhitePaint);
                                    }
                                    y += gaugeTickP;
                                }
                                canvas.drawLine(gaugeTickM, y, gaugeTickM + gaugeTickO, y, outlineGreenPaint);
                            }
                            if (selectedRow == 5) { // Field plane Option
                                // Each Field plane row holds two text lines, so the rows are 2 *
                                // gaugeTickX tall. "Horizontal Plane" needs the accelerometer.
                                canvas.drawRect(gaugeTickU, gaugeTickV, gaugeTickU + gaugeTickW, gaugeTickV + gaugeTickX * 2 * 2, translucentFillPaint);
                                float iconY = gaugeTickX * 0.7f;
                                float iconRadius = gaugeTickX * 0.1f;
                                float y = gaugeTickV;
                                for (int j = 0; j < 2; j++) {
                                    canvas.drawLine(gaugeTickU, y, gaugeTickU + gaugeTickW, y, outlineGreenPaint);
                                    if (!accelerometerRegistered && j == 1) {
                                        canvas.drawText(FIELD_UNIT_LABELS[j], gaugeTickY, y + iconY + iconRadius, translucentPaint);
                                        canvas.drawText(PLANE_LABELS[j], gaugeTickY, y + iconY - iconRadius + gaugeTickX, translucentPaint);
                                    } else if (j == magNorthOption) {
                                        canvas.drawText(FIELD_UNIT_LABELS[j], gaugeTickY, y + iconY + iconRadius, shadowAquaPaint);
                                        canvas.drawText(PLANE_LABELS[j], gaugeTickY, y + iconY - iconRadius + gaugeTickX, shadowAquaPaint);
                                    } else {
                                        canvas.drawText(FIELD_UNIT_LABELS[j], gaugeTickY, y + iconY + iconRadius, shadowWhitePaint);
                                        canvas.drawText(PLANE_LABELS[j], gaugeTickY, y + iconY - iconRadius + gaugeTickX, shadowWhitePaint);
                                    }
                                    y += gaugeTickX + gaugeTickX;
                                }
                                canvas.drawLine(gaugeTickU, y, gaugeTickU + gaugeTickW, y, outlineGreenPaint);
                            }
                        }
                        if (calibrating) {
                            // The switch into the calibration view happens at 260 ms, when the
                            // alpha is about 162, before the screen is fully black. The
                            // calibration view then starts its own 400 ms fade-in from 255.
                            int a = (int) ((frameTime - calibrationFadeStart) * 250L / 400);
                            if (a < 0) a = 0; if (a > 255) a = 255;
                            blackPaint.setAlpha(a);
                            canvas.drawRect(mapOriginX, mapOriginY, mapOriginX + mapSize, mapOriginY + mapSizeY, blackPaint);
                            if (frameTime - calibrationFadeStart > 260) {
                                calibrating = false;
                                calButton1Pressed = calButton2Pressed = showCalibrationComplete = false;
                                menuOpen = true;
                                calibrationScreenStart = System.currentTimeMillis();
                            }
                        }
                        if (openingSetLocation) { // Fade to black before the Set Location view
                            int a = (int) ((frameTime - openingSetLocationStart) * 250L / fadeDuration);
                            if (a < 0) a = 0; if (a > 255) a = 255;
                            blackPaint.setAlpha(a);
                            canvas.drawRect(mapOriginX, mapOriginY, mapOriginX + mapSize, mapOriginY + mapSizeY, blackPaint);
                            // This fade is cut at 65% of fadeDuration. The Set Location view then
                            // starts its own fade-in from full black.
                            if (frameTime - openingSetLocationStart > fadeDuration * 0.65f) {
                                // Switch to the Set Location view at 65% of the fade
                                openingSetLocation = false;
                                restoringPosition = true;
                                setLocationStartTime = System.currentTimeMillis();
                            }
                        }
                        if (fadeInActive) {
                            // The general fade-in runs from 255 down to 5 over fadeInDuration and
                            // then stops being drawn.
                            int fadeAlpha = (int) (255 - (frameTime - fadeInStart) * 250 / fadeInDuration);
                            if (fadeAlpha < 0) fadeAlpha = 0; if (fadeAlpha > 255) fadeAlpha = 255;
                            blackPaint.setAlpha(fadeAlpha);
                            canvas.drawRect(mapOriginX, mapOriginY, mapOriginX + mapSize, mapOriginY + mapSizeY, blackPaint);
                            if (frameTime - fadeInStart > fadeInDuration) fadeInActive = false;
                        }
                    }
                    // The Complete and Cleared banners are drawn outside the view branches, so
                    // they fade over 2400 ms whichever view is showing.
                    if (showCalibrationComplete) {
                        int fadeAlpha = (int) (255 - (frameTime - calibrationCompleteStart) * 250 / 2400);
                        if (fadeAlpha < 0) fadeAlpha = 0; if (fadeAlpha > 255) fadeAlpha = 255;
                        calibrationTitlePaint.setAlpha(fadeAlpha);
                        float w4 = calibrationTitlePaint.measureText("Calibration") * 0.5f;
                        canvas.drawText("Calibration", mapOriginX + mapSize * 0.5f - w4, mapOriginY + mapSizeY * 0.46f, calibrationTitlePaint);
                        float w5 = calibrationTitlePaint.measureText("Complete") * 0.5f;
                        canvas.drawText("Complete", mapOriginX + mapSize * 0.5f - w5, mapOriginY + mapSizeY * 0.59f, calibrationTitlePaint);
                        if (frameTime - calibrationCompleteStart > 2400) showCalibrationComplete = false;
                    }
                    if (showCalibrationCleared) {
                        int fadeOutAlpha;
                        fadeOutAlpha = (int) (255 - (frameTime - calibrationClearedStart) * 250 / 2400);
                        if (fadeOutAlpha<0) {fadeOutAlpha = 0;}
                        if (fadeOutAlpha > 255) {fadeOutAlpha = 255;}
                        calibrationTitlePaint.setAlpha(fadeOutAlpha);
                        float w4 = calibrationTitlePaint.measureText("Calibration") * 0.5f;
                        canvas.drawText("Calibration", mapOriginX + mapSize * 0.5f - w4, mapOriginY + mapSizeY * 0.46f, calibrationTitlePaint);
                        float w5 = calibrationTitlePaint.measureText("Cleared") * 0.5f;
                        canvas.drawText("Cleared", mapOriginX + mapSize * 0.5f - w5, mapOriginY + mapSizeY * 0.59f, calibrationTitlePaint);
                        if (frameTime - calibrationClearedStart > 2400) showCalibrationCleared = false;
                    }
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
            } // end while (running)
        } // end run()
    } // end CompassView inner class

}
