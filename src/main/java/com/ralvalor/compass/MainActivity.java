package com.ralvalor.compass;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Activity that hosts the compass surface and receives its touches, registers as a sensor
 * listener, asks for location permission and then runs the ad consent and banner set-up. Static
 * fields below outlive any one instance within the process, so onCreate resets the ones tied to
 * the old view tree.
 */
public class MainActivity extends Activity implements SensorEventListener, View.OnTouchListener {

    /**
     * Set by chooseAdMode for personalized requests; buildAdLayout reads it after
     * npaAdModeRequested, so the non-personalized flag wins when both are true.
     */
    static boolean active;
    static boolean npaAdModeRequested;
    // -1 not yet known, 0 consent form needed, 1 personalized, 2 non-personalized
    static int consentStatus = -1;
    /**
     * Cleared when e() returns false. chooseAdMode then requests personalized ads whatever
     * consentStatus holds.
     */
    static boolean canRevoke = true;
    static boolean consentReady;
    /**
     * Stays true across activity instances once the SDK has reported initialization. initAds uses
     * it to attach the banner without waiting for a second callback.
     */
    static boolean adLoaded;
    // True if we have created the AdView layout
    static boolean adLayoutBuilt;
    // True if the AdView layout has been added to the screen
    static boolean adAttached;

    /** Content view holding the compass surface plus the ad overlay once added. */
    static FrameLayout adContainer;

    /**
     * Indexed by displayMode, so the default of 0 selects "Bubble".
     */
    final static String[] displayModes = {"Bubble", "Needle", "Location", "Heading", "Coordinates", "Mag North"};
    /**
     * Indexed by magnetometerMode; the default of 2 selects "Calibrate".
     */
    final static String[] magnetometerModes = {"On", "Off", "Calibrate"};
    final static String[] northTypes = {"Magnetic North", "True North", "Both"};
    /**
     * Index order must match providerAvailable: 0 GPS/Network, 1 GPS, 2 Network, 3 Manual, 4 Off.
     */
    final static String[] locationSources = {"GPS/Network", "GPS", "Network", "Manual", "Off"};
    final static String[] setLabels = {"Set"};
    final static String[] notationTypes = {"Quadrant Notation", "Azimuth Notation"};
    /**
     * Indexed by degreeFormat; the default of 1 selects "Degrees Minutes".
     */
    final static String[] degreeFormats = {"Degrees", "Degrees Minutes", "Deg Min Sec"};
    final static String[] maxFieldLabels = {"Max Field in ", "Max Field in"};
    final static String[] planeLabels = {"Plane of Device", "Horizontal Plane"};

    long lastTapTime;
    long createdTime;
    Canvas canvas;
    CompassView compassView;
    Toast toast;
    SharedPreferences preferences;
    Thread workerThread;
    Handler handler;
    int screenDensity;
    float screenWidth;
    float screenHeight;
    float dialCenterX;
    float dialCenterY;
    float dialRadius;
    float dialWidth;
    float dialHeight;
    float dialLeft;
    float dialTop;
    float dialTextSize;
    float bezelCenterX;
    float bezelCenterY;
    float bezelRadius;
    float bezelWidth;
    float bezelHeight;
    float bezelLeft;
    float bezelTop;
    float bezelTextSize;
    float ringCenterX;
    float ringCenterY;
    float ringRadius;
    float ringWidth;
    float ringHeight;
    float ringLeft;
    float ringTop;
    float ringTextSize;
    float bubbleCenterX;
    float bubbleCenterY;
    float bubbleRadius;
    float bubbleWidth;
    float bubbleHeight;
    float bubbleLeft;
    float bubbleTop;
    float bubbleTextSize;
    float levelCenterX;
    float levelCenterY;
    float levelRadius;
    float levelWidth;
    float levelHeight;
    float levelLeft;
    float levelTop;
    float levelTextSize;
    float needleCenterX;
    float needleCenterY;
    float needleRadius;
    float needleWidth;
    float needleHeight;
    float needleLeft;
    float needleTop;
    float needleTextSize;
    float arrowCenterX;
    float arrowCenterY;
    float arrowRadius;
    float arrowWidth;
    float arrowHeight;
    float arrowLeft;
    float arrowTop;
    float arrowTextSize;
    float cardinalCenterX;
    float cardinalCenterY;
    float cardinalRadius;
    float cardinalWidth;
    float cardinalHeight;
    float cardinalLeft;
    float cardinalTop;
    float cardinalTextSize;
    float tickCenterX;
    float tickCenterY;
    float tickRadius;
    float tickWidth;
    float tickHeight;
    float tickLeft;
    float tickTop;
    float tickTextSize;
    float headingCenterX;
    float headingCenterY;
    float headingRadius;
    float headingWidth;
    float headingHeight;
    float headingLeft;
    float headingTop;
    float headingTextSize;
    float bearingCenterX;
    float bearingCenterY;
    float bearingRadius;
    float bearingWidth;
    float bearingHeight;
    float bearingLeft;
    float bearingTop;
    float bearingTextSize;
    float locationCenterX;
    float locationCenterY;
    float locationRadius;
    float locationWidth;
    float locationHeight;
    float locationLeft;
    float locationTop;
    float locationTextSize;
    float coordinateCenterX;
    float coordinateCenterY;
    float coordinateRadius;
    float coordinateWidth;
    float coordinateHeight;
    float coordinateLeft;
    float coordinateTop;
    float coordinateTextSize;
    float altitudeCenterX;
    float altitudeCenterY;
    float altitudeRadius;
    float altitudeWidth;
    float altitudeHeight;
    float altitudeLeft;
    float altitudeTop;
    float altitudeTextSize;
    float declinationCenterX;
    float declinationCenterY;
    float declinationRadius;
    float declinationWidth;
    float declinationHeight;
    float declinationLeft;
    float declinationTop;
    float declinationTextSize;
    float fieldCenterX;
    float fieldCenterY;
    float fieldRadius;
    float fieldWidth;
    float fieldHeight;
    float fieldLeft;
    float fieldTop;
    float fieldTextSize;
    float accuracyCenterX;
    float accuracyCenterY;
    float accuracyRadius;
    float accuracyWidth;
    float accuracyHeight;
    float accuracyLeft;
    float accuracyTop;
    float accuracyTextSize;
    float menuCenterX;
    float menuCenterY;
    float menuRadius;
    float menuWidth;
    float menuHeight;
    float menuLeft;
    float menuTop;
    float menuTextSize;
    float buttonCenterX;
    float buttonCenterY;
    float buttonRadius;
    float buttonWidth;
    float buttonHeight;
    float buttonLeft;
    float buttonTop;
    float buttonTextSize;
    float labelCenterX;
    float labelCenterY;
    float labelRadius;
    float labelWidth;
    float labelHeight;
    float labelLeft;
    float labelTop;
    float labelTextSize;
    float titleCenterX;
    float titleCenterY;
    float titleRadius;
    float titleWidth;
    float titleHeight;
    float titleLeft;
    float titleTop;
    float titleTextSize;
    float panelCenterX;
    float panelCenterY;
    float panelRadius;
    double manualLatitude;
    double manualLongitude;
    double manualAltitude;
    boolean manualAltitudeSet;
    double savedLatitude;
    double savedLongitude;
    double savedAltitude;
    boolean savedAltitudeSet;
    float panelWidth;
    Path drawPath;
    float needleLength;
    float needleBaseWidth;
    float needleTipX;
    float needleTipY;
    SoundPool soundPool;
    int backSoundId;
    int clickSoundId;
    int clickSoundId2;
    LocationManager locationManager;
    boolean gpsEnabled;
    boolean networkEnabled;
    Location lastLocation;
    double latitude;
    double longitude;
    double altitude;
    GeomagneticField geomagneticField;
    LocationListener gpsListener;
    LocationListener networkListener;
    String magnetometerName;
    float magnetometerPower;
    String magnetometerVendor;
    boolean modePressed;
    long modePressTime;
    boolean northPressed;
    long northPressTime;
    boolean locationPressed;
    long locationPressTime;
    boolean setPressed;
    long setPressTime;
    boolean notationPressed;
    long notationPressTime;
    boolean formatPressed;
    long formatPressTime;
    boolean planePressed;
    long planePressTime;
    Sensor accelerometer;
    Sensor magnetometer;
    SensorManager sensorManager;
    float sensorMaxRange;
    float sensorResolution;
    int magnetometerAccuracy;
    float roll;
    float inclination;
    float fieldMagnitude;
    float bubbleOffsetX;
    float bubbleOffsetY;
    float bubbleTargetX;
    float bubbleTargetY;
    float bubbleVelocityX;
    float bubbleVelocityY;
    float calMinX;
    float calMinY;
    float calMinZ;
    float calMaxX;
    float calMaxY;
    float calMaxZ;
    float calOffsetX;
    float calOffsetY;
    float calOffsetZ;
    float calRangeX;
    float calRangeY;
    float calRangeZ;
    float azimuth;
    float pitch;
    long startTickTime;
    long lastFlipTime;
    boolean fpsCounting;
    long fpsStartTime;
    int selectedMenu;
    float displayMenuLeft;
    float displayMenuTop;
    float displayMenuRight;
    float displayMenuBottom;
    float displayMenuItemHeight;
    float displayMenuTextSize;
    long calibrationStartTime;
    long calibrationEndTime;
    float setMenuRight;
    float setMenuBottom;
    float setMenuItemHeight;
    float notationMenuLeft;
    float notationMenuTop;
    float notationMenuRight;
    float notationMenuBottom;
    float notationMenuItemHeight;
    float degreeMenuLeft;
    float degreeMenuTop;
    float degreeMenuRight;
    float degreeMenuBottom;
    float degreeMenuItemHeight;
    float planeMenuLeft;
    float planeMenuTop;
    float planeMenuRight;
    float planeMenuBottom;
    float planeMenuItemHeight;
    Paint backgroundPaint;
    float magnetometerMenuLeft;
    float magnetometerMenuTop;
    float magnetometerMenuRight;
    float magnetometerMenuBottom;
    float magnetometerMenuItemHeight;
    float northMenuLeft;
    float northMenuTop;
    float northMenuRight;
    float northMenuBottom;
    float northMenuItemHeight;
    float locationMenuLeft;
    float locationMenuTop;
    float locationMenuRight;
    float locationMenuBottom;
    float locationMenuItemHeight;
    float setMenuLeft;
    float setMenuTop;
    Paint dialPaint;
    Paint dialEdgePaint;
    Paint tickPaint;
    Paint majorTickPaint;
    Paint cardinalPaint;
    Paint northPaint;
    Paint needlePaint;
    Paint needleNorthPaint;
    Paint needleSouthPaint;
    Paint needleEdgePaint;
    Paint bubblePaint;
    Paint bubbleEdgePaint;
    Paint levelPaint;
    Paint levelEdgePaint;
    Paint textPaint;
    Paint smallTextPaint;
    Paint largeTextPaint;
    Paint titleTextPaint;
    Paint headingTextPaint;
    Paint coordinateTextPaint;
    Paint fieldTextPaint;
    Paint menuPaint;
    Paint menuEdgePaint;
    Paint menuTextPaint;
    Paint menuSelectedPaint;
    Paint buttonPaint;
    Paint buttonEdgePaint;
    Paint buttonTextPaint;
    Paint buttonPressedPaint;
    Paint highlightPaint;
    Paint shadowPaint;
    Paint gridPaint;
    Paint axisPaint;
    Paint xAxisPaint;
    Paint yAxisPaint;
    Paint zAxisPaint;
    Paint graphPaint;
    Paint graphXPaint;
    Paint graphYPaint;
    Paint graphZPaint;
    Paint markerPaint;
    Paint arrowPaint;
    Paint trueNorthPaint;
    Paint magneticNorthPaint;
    Paint declinationPaint;
    Paint warningPaint;
    Paint errorPaint;
    Paint infoPaint;
    Paint bitmapPaint;
    Paint overlayPaint;
    Paint ringPaint;
    Paint outerRingPaint;
    Bitmap dialBitmap;
    Bitmap bezelBitmap;
    Bitmap needleBitmap;
    Bitmap bubbleBitmap;
    Bitmap levelBitmap;
    Bitmap backgroundBitmap;
    Bitmap menuBitmap;
    boolean adSpaceReserved;
    boolean adSpaceMeasured;
    float bannerOriginX;
    float bannerExtentY;
    float bannerExtentX;
    float bannerOriginY;
    private ConsentForm consentForm;
    Paint innerRingPaint;
    Paint crosshairPaint;
    Paint calibrationPaint;
    Paint progressPaint;
    Bitmap settingsBitmap;
    Bitmap infoBitmap;
    Bitmap locationBitmap;
    Bitmap gpsBitmap;
    Bitmap networkBitmap;
    Bitmap manualBitmap;
    Bitmap calibrateBitmap;
    Bitmap soundOnBitmap;
    Bitmap soundOffBitmap;
    Bitmap vibrateBitmap;
    Bitmap lockBitmap;
    Bitmap unlockBitmap;
    Bitmap northBitmap;
    Bitmap headingBitmap;
    Bitmap coordinatesBitmap;
    Bitmap magNorthBitmap;
    Bitmap arrowBitmap;
    Bitmap backBitmap;
    Bitmap closeBitmap;
    Bitmap helpBitmap;
    Bitmap shareBitmap;
    Bitmap starBitmap;
    RelativeLayout adLayout;
    Vibrator vibrator;
    boolean screenLocked;
    boolean animating = true;
    boolean amazonStoreEnabled = false;
    boolean drawEnabled = true;
    boolean useTestAds = false;
    boolean adShowing = false;
    boolean adPending = false;
    /** True once the location permission has been granted. */
    boolean locationEnabled = false;
    /** True once the location permission question has been settled. */
    boolean refreshPending = false;
    boolean orientationEnabled = true;
    /** True if the device has a vibrator. */
    boolean paused = false;
    int vibrateDuration = 50;
    int shortVibrateDuration = 25;
    boolean vibrateEnabled = false;
    boolean keepScreenOn = true;
    float soundVolume = 1.0F;
    boolean soundEnabled = true;
    boolean hasLocation = false;
    int locationState = 0;
    boolean locationRequested = false;
    boolean locationUpdating = false;
    boolean gpsFixAvailable = false;
    double gpsLatitude = 0.0;
    double gpsLongitude = 0.0;
    double gpsAltitude = 0.0;
    boolean networkFixAvailable = false;
    float gpsDeclination = -5.54F;
    double networkLatitude = 0.0;
    double networkLongitude = 0.0;
    double networkAltitude = 0.0;
    boolean manualLocationSet = false;
    float networkDeclination = 0.0F;
    boolean manualFixAvailable = false;
    boolean savedFixAvailable = false;
    int repeatCount = 1;
    boolean buttonHeld = false;
    long buttonPressTime = 0L;
    int repeatDelay = 400;
    boolean menuPressed = false;
    long menuPressTime = 0L;
    boolean backPressed = false;
    long backPressTime = 0L;
    boolean sensorsRegistered = false;
    boolean accelerometerUpdated = false;
    boolean magnetometerUpdated = false;
    boolean readingsActive = false;
    float fieldScale = 1000.0F;
    float fieldX = 0.0F;
    float fieldY = 0.0F;
    float fieldZ = 0.0F;
    float fieldStrength = 0.0F;
    float accelX = 0.0F;
    float accelY = 0.0F;
    float accelZ = 0.0F;
    float accelStrength = 0.0F;
    float[] fieldHistoryX = new float[220];
    float[] fieldHistoryY = new float[220];
    float[] fieldHistoryZ = new float[220];
    long[] fieldHistoryTimes = new long[220];
    int fieldHistoryIndex = 0;
    float[] accelHistoryX = new float[100];
    float[] accelHistoryY = new float[100];
    float[] accelHistoryZ = new float[100];
    long[] accelHistoryTimes = new long[100];
    int accelHistoryIndex = 0;
    float rawMagX = 0.0F;
    float rawMagY = 0.0F;
    float rawMagZ = 0.0F;
    float rawAccelX = 0.0F;
    float rawAccelY = 0.0F;
    float rawAccelZ = 0.0F;
    float smoothMagX = 0.0F;
    float smoothMagY = 0.0F;
    float smoothMagZ = 0.0F;
    float smoothAccelX = 0.0F;
    float smoothAccelY = 0.0F;
    float smoothAccelZ = 0.0F;
    float calScaleX = 1.0F;
    float calScaleY = 1.0F;
    float calScaleZ = 1.0F;
    long lastSensorTime = 0L;
    float baseAngle = 0.0F;
    float startBeta = 0.0F;
    float startGamma = 0.0F;
    float startEpsilon = 0.0F;
    float deltaBeta = 0.0F;
    float deltaGamma = 0.0F;
    float initialZOffset = 0.0F;
    float angleZOffset = 0.0F;
    float needleAngle = 0.0F;
    boolean needleInitialised = false;
    float needleVelocity = 0.0F;
    float needleTarget = 0.0F;
    boolean firstFieldReading = true;
    boolean firstAccelReading = true;
    int sampleCount = 0;
    boolean menuVisible = false;
    boolean settingsVisible = false;
    boolean infoVisible = false;
    boolean calibrating = false;
    boolean calibrationDone = false;
    boolean locationDialogVisible = false;
    boolean messageVisible = false;
    long messageTime = 0L;
    boolean flipped = false;
    boolean flipPending = false;
    long lastDrawTime = 0L;
    long lastFrameTime = 0L;
    long frameTime = 0L;
    long lastUpdateTime = 0L;
    long lastLocationTime = 0L;
    boolean showHeading = false;
    boolean showCoordinates = false;
    boolean showDeclination = false;
    boolean showFieldStrength = false;
    boolean showAccuracy = false;
    boolean showTilt = false;
    boolean showSpeed = false;
    boolean showAltitude = false;
    boolean showGrid = false;
    boolean showTicks = false;
    long lastBeepTime = 0L;
    int beepInterval = 1200;
    boolean toastVisible = false;
    long toastTime = 0L;
    boolean longPressActive = false;
    long longPressTime = 0L;
    boolean doubleTapPending = false;
    long doubleTapTime = 0L;
    int longPressDelay = 1200;
    int touchCount = 0;
    boolean fpsVisible = false;
    float framesPerSecond = 0.0F;
    long frameCount = 0L;
    int previousDisplayMode = -1;
    int displayMode = 0;
    int magnetometerMode = 2;
    int northType = 0;
    /**
     * One flag per locationSources entry. onCreate clears only 0 to 2, so Manual and Off always
     * stay selectable.
     */
    boolean[] providerAvailable = {true, true, true, true, true};
    int locationSource = 0;
    int setSelection = 0;
    int notationType = 0;
    int degreeFormat = 1;
    Matrix dialMatrix = new Matrix();
    Matrix needleMatrix = new Matrix();
    Matrix bubbleMatrix = new Matrix();
    Matrix bezelMatrix = new Matrix();
    Matrix arrowMatrix = new Matrix();
    Matrix northMatrix = new Matrix();
    Matrix headingMatrix = new Matrix();
    Matrix iconMatrix = new Matrix();
    /**
     * Created during construction on the main thread, so everything posted here runs on the UI
     * thread. The consent and ad runnables rely on this to touch views.
     */
    final Handler handler2 = new Handler();
    // Waits until the permission question is settled, then asks for the consent status
    Runnable consentCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // A denied permission also sets refreshPending, so either answer ends this wait. If
            // the grant results come back empty, it stays false and polling continues every 250
            // ms.
            if (MainActivity.this.refreshPending) {
                MainActivity.this.loadConsentStatus();
                MainActivity.this.handler2.post(MainActivity.this.consentResultRunnable);
            } else {
                MainActivity.this.handler2.postDelayed(MainActivity.this.consentCheckRunnable, 250L);
            }
        }
    };
    // Waits until the consent status has arrived, then acts on it
    Runnable consentResultRunnable = new Runnable() {
        @Override
        public void run() {
            // consentReady is only set in onConsentInfoUpdated. If the update fails, nothing sets
            // it and this keeps re-posting every 250 ms.
            if (MainActivity.consentReady) {
                MainActivity.this.handleConsentResult();
            } else {
                MainActivity.this.handler2.postDelayed(MainActivity.this.consentResultRunnable, 250L);
            }
        }
    };
    /**
     * Repeats the work of the SDK init callback for the case where initialization had already
     * finished before initAds ran.
     */
    Runnable addAdRunnable = new Runnable() {
        @Override
        public void run() {
            if (MainActivity.this.drawEnabled && !MainActivity.this.adShowing && !MainActivity.this.adPending) {
                if (!MainActivity.adLayoutBuilt) {
                    MainActivity.this.buildAdLayout();
                }
                // adAttached guards addView. Adding a view that already has a parent throws
                // IllegalStateException.
                if (MainActivity.adLayoutBuilt && !MainActivity.adAttached) {
                    MainActivity.adContainer.addView(MainActivity.this.adLayout);
                    MainActivity.adAttached = true;
                }
            }
        }
    };
    // Repeats about every 100 ms, less the time the update took, kept between 20 ms and 1 s
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            long startTime = System.currentTimeMillis();
            if (MainActivity.this.readingsActive) {
                MainActivity.this.updateReadings();
            }
            // For example, an update taking 30 ms gives a 70 ms delay, and one taking 95 ms gives
            // 5, raised to 20. The 1000 cap applies only if the clock steps back by more than 900
            // ms during the update.
            int delay = 100 - (int) (System.currentTimeMillis() - startTime);
            if (delay < 20) {
                delay = 20;
            }
            int clampedDelay = delay > 1000 ? 1000 : delay;
            MainActivity.this.handler.postDelayed(this, clampedDelay);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A launcher start on top of an existing task just closes this extra instance.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    && Intent.ACTION_MAIN.equals(intent.getAction())) {
                finish();
                return;
            }
        }

        // Each onCreate builds a new adContainer, so a layout built or attached for an earlier
        // instance must not count.
        adLayoutBuilt = false;
        adAttached = false;

        if (drawEnabled) {
            // Reset consent state for a fresh resolution.
            active = false;
            npaAdModeRequested = false;
            consentStatus = -1;
            canRevoke = true;
            consentReady = false;
        }

        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        screenDensity = (int) getResources().getDisplayMetrics().densityDpi;
        screenWidth = (int) getResources().getDisplayMetrics().widthPixels;
        screenHeight = (int) getResources().getDisplayMetrics().heightPixels;

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int DisplayOrientation = display.getRotation();

        if(DisplayOrientation == Surface.ROTATION_0) {baseAngle = 0f; angleZOffset = 90f; }
        if(DisplayOrientation == Surface.ROTATION_90) { baseAngle = 90f; angleZOffset = 180f; }
        if(DisplayOrientation == Surface.ROTATION_180) { baseAngle = 180f; angleZOffset = -90f; }
        if(DisplayOrientation == Surface.ROTATION_270) { baseAngle = 270f; angleZOffset = 0f; }

        // This overwrites both offsets set just above. For ROTATION_90 both end up as 180, and for
        // ROTATION_0 both end up as 90.
        initialZOffset = angleZOffset = baseAngle + 90f;

        startBeta = 0f;
        startGamma = 0f;
        startEpsilon = 0f;

        locationEnabled = false;
        refreshPending = false;

        // Below Android M, permissions are granted at install, so the permission question counts
        // as already settled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            locationEnabled = true;
            refreshPending = true;
        } else {
            if ((checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)) {
                // Request code 2 is matched in onRequestPermissionsResult. The answer arrives
                // later, so refreshPending stays false until then.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION
                        , Manifest.permission.ACCESS_COARSE_LOCATION}, 2);

            } else {
                // Location permission is enabled
                locationEnabled = true;
                refreshPending = true;
            }
        }

        // Determine which location providers are available.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Provider state is read once here. A provider switched on later is not picked up by this
        // code.
        gpsEnabled = locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
        networkEnabled = locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
        if (!gpsEnabled) {
            providerAvailable[1] = false;
        }
        if (!networkEnabled) {
            providerAvailable[2] = false;
        }
        // The combined GPS/Network choice is disabled only when both providers are off.
        if ((!gpsEnabled) && (!networkEnabled)) {
            providerAvailable[0] = false;
        }
        // Check whether the device has a vibrator.
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        this.paused = vibrator.hasVibrator();

        this.orientationEnabled = false;

        clickSoundId2 = 0;
        clickSoundId = 0;
        backSoundId = 0;
        soundEnabled = true;

        createdTime = System.currentTimeMillis();

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        startTickTime = System.currentTimeMillis();
        lastFlipTime = startTickTime;
        startInitThread();

        compassView = new CompassView(this);
        compassView.setOnTouchListener(this);

        // The container holds the compass surface, and later the ad layout on top of it
        adContainer = new FrameLayout(this);
        adContainer.addView(compassView);
        // compassView is added first, so the ad layout added later draws on top of it.
        setContentView(adContainer);

    }  // end of onCreate()

    /**
     * Asks for the current consent information and stores the resulting status:
     * 0 when the consent form is needed, 1 for personalized ads, 2 for non-personalized ads.
     * Outside the EEA an unknown status counts as personalized.
     */
    private void loadConsentStatus() {
        String[] publisherIds = {"pub-0000000000000000"};
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                consentReady = true;
                // When e() is true, UNKNOWN maps to 0 and the form is shown. Otherwise UNKNOWN
                // counts as personalized (1) and canRevoke is cleared.
                if (ConsentInformation.getInstance(getBaseContext()).e()) {
                    canRevoke = true;
                    switch (consentStatus) {
                        case UNKNOWN:
                            MainActivity.consentStatus = 0;
                            break;
                        case PERSONALIZED:
                            MainActivity.consentStatus = 1;
                            break;
                        case NON_PERSONALIZED:
                            MainActivity.consentStatus = 2;
                            break;
                        default:
                            // Any other value leaves consentStatus as it was. After the reset in
                            // onCreate that is -1, which handleConsentResult passes to
                            // chooseAdMode.
                            break;
                    }
                } else {
                    canRevoke = false;
                    switch (consentStatus) {
                        case UNKNOWN:
                            MainActivity.consentStatus = 1;
                            break;
                        case PERSONALIZED:
                            MainActivity.consentStatus = 1;
                            break;
                        case NON_PERSONALIZED:
                            MainActivity.consentStatus = 2;
                            break;
                        default:
                            break;
                    }
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
            }
        });
    }

    /** Build and show the consent form for the current user. */
    private void showConsentForm() {
        URL privacyUrl = null;
        try {
            // If the URL is malformed, privacyUrl stays null and the builder still runs.
            privacyUrl = new URL("https://www.developer.example/privacy_policy/pp40.html");
        } catch (MalformedURLException e) {
        }
        consentForm = new ConsentForm.Builder(this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void a() {
                        // Consent form loaded -- present it. Guard against
                        // WindowManager.BadTokenException when our window token is no longer valid.
                        if (!isFinishing()) {
                            try {
                                consentForm.b();
                            } catch (WindowManager.BadTokenException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus,
                                    Boolean userPrefersAdFree) {
                        // Every result other than PERSONALIZED, including UNKNOWN, is treated as
                        // non-personalized (2).
                        if (consentStatus.equals(ConsentStatus.PERSONALIZED)) {
                            MainActivity.consentStatus = 1;
                            MainActivity.this.chooseAdMode();
                        } else {
                            MainActivity.consentStatus = 2;
                            MainActivity.this.chooseAdMode();
                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // Form failed; the consent form is still needed.
                        MainActivity.consentStatus = 0;
                    }

                    @Override
                    public void b() {
                    }
                })
                .a()
                .b()
                .c();
        consentForm.a();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called once the consent status is known. Presents the consent form if it is still needed,
     * otherwise proceeds to choosing the ad mode.
     */
    private void handleConsentResult() {
        // Only status 0 shows the form. Statuses 1, 2 and -1 go straight to chooseAdMode.
        boolean showing = false;
        if (consentStatus == 0) {
            showConsentForm();
            showing = true;
        }

        if (!showing) {
            chooseAdMode();
        }
    }

    /**
     * Pick the ad mode from the cached consent state and canRevoke flag, then initialize ads.
     */
    private void chooseAdMode() {
        // With canRevoke true, a status of 0 or -1 initializes nothing, so no banner appears until
        // a later form result arrives.
        if (canRevoke) {
            if (consentStatus == 1) {
                active = true;
                initAds();
            } else if (consentStatus == 2) {
                npaAdModeRequested = true;
                initAds();
            }
        } else {
            active = true;
            initAds();
        }
    }

    /**
     * Apply the "G" content rating, then initialize the Mobile Ads SDK and add the ad layout
     * once initialization completes.
     */
    private void initAds() {
        MobileAds.a(
            MobileAds.a().d()
                .a("G")
                .a()
        );

        // A previous instance may already have initialized the SDK. The delayed post attaches the
        // banner through the same guards as the callback below.
        if (adLoaded) {
            handler2.postDelayed(addAdRunnable, 250);
        }

        MobileAds.initialize(MainActivity.this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                adLoaded = true;
                // adShowing and adPending are checked together with drawEnabled, so the banner is
                // attached only while neither is set.
                if (drawEnabled && !adShowing && !adPending) {
                    if (!adLayoutBuilt) {
                        buildAdLayout();
                    }
                    if (adLayoutBuilt && !adAttached) {
                        adContainer.addView(adLayout);
                        adAttached = true;
                    }
                }
            }
        });
    }

    /**
     * Build the RelativeLayout containing the banner AdView, placed at the reserved banner area.
     */
    private void buildAdLayout() {
        // Returning before adLayoutBuilt is set makes callers skip addView, since they check
        // adLayoutBuilt first.
        if (!adLoaded) return;
        if (!drawEnabled) return;

        // Create the Adview layout
        adLayout = new RelativeLayout(this);

        // The height comes from bannerExtentY and the width spans the full screen width in pixels.
        int adviewheight = (int) bannerExtentY;
        RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams((int) screenWidth, adviewheight);
        rlp2.leftMargin = (int) 0;
        rlp2.topMargin = (int) (int) bannerOriginX;

        LinearLayout linearLayout = new LinearLayout (this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        if (drawEnabled) {
            AdView adView = new AdView(this);
            AdSize adSize = AdSize.a;
            adView.setAdSize(adSize);

            // The test path always sends the "npa" extra, whatever the consent result.
            if ((useTestAds)) {
                adView.setAdUnitId("ca-app-pub-3940256099942544/6300978111"); // Test app banner ad unit
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                AdRequest adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .a();
                adView.loadAd(adRequest);
                linearLayout.addView(adView); // Banner Ad

            } else if ((npaAdModeRequested)) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                AdRequest adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .a();
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                adView.loadAd(adRequest); // Non-personalized ad request
                linearLayout.addView(adView); // Banner Ad
            } else if (active) {
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                adView.loadAd(new AdRequest.Builder().a());
                linearLayout.addView(adView); // Banner Ad
            }
        }

        adLayout.addView(linearLayout,rlp2);
        adLayoutBuilt = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // Only grantResults[0] is read. It belongs to ACCESS_FINE_LOCATION, the first permission
        // requested, so the coarse result is ignored.
        if (requestCode == 2) {
            // An empty result array leaves refreshPending false, so the consent check keeps
            // waiting.
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    locationEnabled = true;
                    refreshPending = true;
                } else {
                    locationEnabled = false;
                    refreshPending = true;
                    // Cancelling the previous toast stops messages from queueing up behind each
                    // other.
                    if (toast != null) { toast.cancel(); };
                    toast = Toast.makeText(this, "Location Permission has been denied.  You can change the granted permissions for this app in the Android settings.", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0,0);
                    toast.show();
                }
            }
        } else if (requestCode == 3 && grantResults.length > 0){
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (toast != null) { toast.cancel(); };
                toast = Toast.makeText(this, "Coarse Location Permission has been denied.  You can change the granted permissions for this app in the Android settings.", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0,0);
                toast.show();
            }
        }

    }

}
