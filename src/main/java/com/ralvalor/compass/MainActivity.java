/*
 * Runs a full-screen compass. Magnetometer events fill a 220-slot ring buffer. updateReadings,
 * posted on the UI thread about every 100 ms, time-weights that buffer into a field vector, a
 * heading and an inclination. On the draw thread, calcAngle averages a 100-slot accelerometer
 * buffer into tilt, pitch, roll and the bubble direction. A location source, chosen in onResume or
 * in the options panel, gives a magnetic declination through GeomagneticField, which drives the
 * true-north needle. A worker thread builds the layout, paints and bitmaps; until it sets
 * initialized, CompassView draws a loading arc and onTouch ignores input.
 */
package com.ralvalor.compass;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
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
import java.util.Locale;

public class MainActivity extends Activity implements SensorEventListener, View.OnTouchListener {

    /**
     * Ad mode flags set by chooseAdMode and read by buildAdLayout. buildAdLayout tests useTestAds
     * first, then npaAdModeRequested, then this flag, so a non-personalized request wins if both
     * are set. The flags are static and outlive a single activity instance, which is why onCreate
     * clears them whenever ads are enabled.
     */
    static boolean personalizedAdModeRequested;
    static boolean npaAdModeRequested;
    // -1 not yet known, 0 consent form needed, 1 personalized, 2 non-personalized
    static int consentStatus = -1;
    /**
     * Cleared when the consent update succeeds and takes the else branch of loadConsentStatus.
     * From then on, chooseAdMode requests personalized ads whatever consentStatus holds, and the
     * settings dialog keeps the revoke button invisible. It stays true after a failed update.
     */
    static boolean canRevoke = true;
    /** ad state, shared across activity instances **/
    static boolean consentReady;
    /**
     * Set by the Mobile Ads initialization callback and never cleared. buildAdLayout returns
     * without building until it is true. A later initAds call that finds it set also posts
     * addAdRunnable.
     */
    static boolean adsInitialized;
    // True if we have created the AdView layout
    static boolean adLayoutBuilt;
    // True if the AdView layout has been added to the screen
    static boolean adAttached;

    /** Content view holding the compass surface plus the ad overlay once added. */
    static FrameLayout adContainer;

    final static String[] displayModes = {"Bubble", "Needle", "Location", "Heading", "Coordinates", "Mag North"};
    final static String[] magnetometerModes = {"On", "Off", "Calibrate"};
    final static String[] northTypes = {"Magnetic North", "True North", "Both"};
    final static String[] locationSources = {"GPS/Network", "GPS", "Network", "Manual", "Off"};
    final static String[] setLabels = {"Set"};
    final static String[] notationTypes = {"Quadrant Notation", "Azimuth Notation"};
    final static String[] degreeFormats = {"Degrees", "Degrees Minutes", "Deg Min Sec"};
    final static String[] maxFieldLabels = {"Max Field in ", "Max Field in"};
    final static String[] planeLabels = {"Plane of Device", "Horizontal Plane"};

    /**
     * Time of the last tap on the More Settings band. While tapped is set, the draw loop draws
     * that label in the highlight colour, and it clears tapped 1250 ms after this time.
     */
    long lastTapTime;
    long createdTime;
    Canvas canvas;
    /** view with functions for drawing & calculating **/
    CompassView compassView;
    Toast toast;
    SharedPreferences preferences;
    /** thread for initializing app's graphics **/
    Thread workerThread;
    /**
     * Created anew in each onResume and used only to repeat updateRunnable. onPause removes that
     * callback, so only one update chain runs per resume.
     */
    Handler handler;
    /**
     * Pixel size of the screen, read once in onCreate. layoutViews derives the whole frame from
     * these two numbers. The settings and info dialogs size themselves to 95 percent of them, and
     * the loading screen draws relative to them.
     */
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
    float labelCenterX;
    float labelCenterY;
    float labelRadius;
    float labelWidth;
    float labelHeight;
    float labelLeft;
    float labelTop;
    float titleCenterX;
    float titleCenterY;
    float titleRadius;
    float titleWidth;
    float titleHeight;
    float titleLeft;
    float titleTop;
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
    /**
     * Set by layoutViews to twice needleHalfLength, which is 0.8 of the truncated frame width.
     * Both needle bitmaps are scaled to needleWidth by needleLength and rotated about their centre
     * point.
     */
    float needleLength;
    float needleBaseWidth;
    float needleTipX;
    float needleTipY;
    /** sound **/
    SoundPool soundPool;
    int backSoundId;
    /**
     * Sound IDs loaded in onResume. clickSoundId2 plays at clickVolume for accepted presses;
     * clickSoundId plays at volume 0.1 when a calibration button press is refused. Every play call
     * first checks for a non-zero ID, and onPause resets the IDs to 0 when it releases the pool.
     */
    int clickSoundId;
    int clickSoundId2;
    /** location **/
    LocationManager locationManager;
    /**
     * Provider states read only in onCreate. onResume, the Location tab and the source menu
     * consult them without asking the LocationManager again, and providerAvailable is derived from
     * them once.
     */
    boolean gpsEnabled;
    boolean networkEnabled;
    /**
     * Last known position, fetched when onResume runs or the location source changes. onResume
     * clears it first, so null means the selected provider had nothing cached.
     */
    Location lastLocation;
    /**
     * Active position for the selected source, used to compute the declination. It is written by
     * onResume, by the location listeners and by Done on the Set Location screen. altitude is 0
     * whenever the source has no altitude.
     */
    double latitude;
    double longitude;
    double altitude;
    GeomagneticField geomagneticField;
    /**
     * Listeners created by startGPS and startGSM. The objects are kept after they unregister
     * themselves, so onResume can register the same listener again when onPause found it active.
     */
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
    /**
     * Sensors fetched in onResume and in registerMagnetSensor. onSensorChanged compares
     * event.sensor against these by reference to decide which ring buffer receives the values.
     */
    Sensor accelerometer;
    Sensor magnetometer;
    /**
     * Obtained in each onResume. When either sensor was registered, onPause unregisters this
     * activity from all sensors through it.
     */
    SensorManager sensorManager;
    /**
     * Magnetometer range and resolution, copied by registerMagnetSensor for the sensor details in
     * the info dialog.
     */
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
    /**
     * Direction of the tilt in degrees, -180 to 180, computed by calcAngle from the Y and X parts
     * of the corrected acceleration. The bubble is pushed along this angle, and the loading screen
     * turns its text by it.
     */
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
    float bannerExtentX;
    /**
     * The form built by showConsentForm, kept in a field so that its load callback can present the
     * same instance.
     */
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
    /** for the ad **/
    RelativeLayout adLayout;
    Vibrator vibrator;
    boolean screenLocked;
    /**
     * Store flags read only by the more-apps link in the info dialog. Each flag that is true
     * starts its own view intent, so both can fire on one tap.
     */
    boolean playStoreEnabled = true;
    boolean amazonStoreEnabled = false;
    /**
     * Master ad switch. When it is false, onCreate leaves the static consent state alone, onResume
     * starts no consent chain, buildAdLayout returns at once, and no dialog dismissal attaches a
     * banner.
     */
    boolean adsEnabled = true;
    /**
     * Checked first in buildAdLayout. When true, it selects the test ad unit with non-personalized
     * extras, regardless of the consent flags.
     */
    boolean useTestAds = false;
    /**
     * While either dialog flag is true, onResume, addAdRunnable and the SDK initialization
     * callback leave the banner detached. Each dialog sets its flag before showing and clears it
     * in its dismiss listener, which then attaches the banner again.
     */
    boolean infoDialogShowing = false;
    boolean settingsDialogShowing = false;
    /** True once the location permission has been granted. */
    boolean locationEnabled = false;
    /** True once the location permission question has been settled. */
    boolean permissionSettled = false;
    /**
     * Haptic feedback on presses needs both this flag and vibratorPresent. onCreate sets it false
     * on every creation, and only the Done button of the settings dialog or Reset All change it.
     */
    boolean vibrateOn = true;
    /** True if the device has a vibrator. */
    boolean vibratorPresent = false;
    int vibrateDuration = 50;
    int shortVibrateDuration = 25;
    boolean vibrateEnabled = false;
    /**
     * When true, onResume adds FLAG_KEEP_SCREEN_ON to the window. The stay-awake checkbox adds or
     * clears the flag as soon as it changes.
     */
    boolean keepScreenOn = true;
    float soundVolume = 1.0F;
    /**
     * Gates every click sound in the app. The settings checkbox changes it immediately and also
     * switches the system click sounds of the dialog's own controls.
     */
    boolean soundEnabled = true;
    boolean hasLocation = false;
    int locationState = 0;
    boolean locationRequested = false;
    boolean locationUpdating = false;
    /**
     * Set once any GPS position has been read, from the last known location or from the listener,
     * and never cleared. It controls both the drawing and the hit test of the From GPS button on
     * the Set Location screen.
     */
    boolean gpsFixAvailable = false;
    double gpsLatitude = 0.0;
    double gpsLongitude = 0.0;
    double gpsAltitude = 0.0;
    /**
     * Network counterpart of gpsFixAvailable. It is set by the first network position and gates
     * the From Network button.
     */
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
    /**
     * Display rotation in degrees (0, 90, 180 or 270), set once in onCreate. onSensorChanged
     * rotates the magnetometer's x and y by it, and the default Z alignment is baseAngle + 90.
     */
    float baseAngle = 0.0F;
    float startBeta = 0.0F;
    float startGamma = 0.0F;
    float startEpsilon = 0.0F;
    float deltaBeta = 0.0F;
    float deltaGamma = 0.0F;
    float initialZOffset = 0.0F;
    /**
     * Default Z alignment, equal to baseAngle + 90 after onCreate. Clear CAL puts alignAngleZ back
     * to this value, and Reset All recomputes both from baseAngle.
     */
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
     * Indexed like LOCATION_SOURCE_LABELS: 0 GPS/Network, 1 GPS, 2 Network, 3 Manual, 4 Off.
     * onCreate clears entry 1 or 2 for a disabled provider, and entry 0 only when both are
     * disabled. Manual and Off are never cleared, so the fallback to 4 in onResume always lands on
     * an available entry.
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
	 * Whether the last GPS or network position carried an altitude. When false, the matching
	 * altitude is stored as 0 and the Location readout prints a dash instead of a number.
	 */
	boolean gpsHasAltitude;
	boolean networkHasAltitude;

	/** sensor variables **/
	String sensorVendor;
	float sensorPower;
	String sensorName;
	int sensorVersion;

	/** orientation angles & scales saved while the side menu is open **/
	float bufferBeta;
	float bufferGamma;
	float bufferEpsilon;
	float previousScaleX;
	float previousScaleY;
	float previousScaleZ;

	boolean pendingAdLaunch;
	/**
	 * onPause clears both flags, then sets one for each listener that is registered at that
	 * moment. onResume registers those same listeners again with a 1000 ms minimum interval.
	 */
	boolean gpsResumePending;
	boolean networkResumePending;
	/**
	 * Vibration length in milliseconds for every press that vibrates.
	 */
	int vibrateLong = 50;
	int gaugeMin = 25;
	/**
	 * True once a declination has been computed for the current source. onResume clears it before
	 * choosing a source, and mode 4 clears it. While it is false, the true-north needle is not
	 * drawn, the True North and Both options are greyed and refused, and the Location readout
	 * shows a status line instead of coordinates.
	 */
	boolean declinationReady = false;
	/**
	 * Location source: 0 GPS with network fallback, 1 GPS only, 2 network only, 3 custom position,
	 * 4 off. It is persisted as LocationMode and mirrored by sourceIndex in the menu. onResume
	 * indexes providerAvailable with it, so it must stay within 0..4.
	 */
	int locationMode = 0;
	/**
	 * True from the requestLocationUpdates call in startGPS until the listener unregisters itself,
	 * so startGPS never registers a second listener while one is active. networkListening plays
	 * the same role for startGSM.
	 */
	boolean gpsListening = false;
	boolean networkListening = false;
	/**
	 * Set by Done on the Set Location screen, and persisted. Until it is true, custom mode
	 * computes no declination and the Location readout asks the user to set a position.
	 */
	boolean customPositionSet = false;
	/**
	 * Custom position edited on the Set Location screen and persisted as floats. customDeclination
	 * follows every edit so the screen can show it, but the active declination changes only on
	 * Done, when the Set action opens the screen, or when the source menu picks mode 3.
	 */
	double customLatitude = 0.0;
	double customLongitude = 0.0;
	double customAltitude = 0.0;
	boolean customHasAltitude = false;
	float customDeclination = -5.54F;
	/** custom position values to restore when leaving the coordinate menu **/
	double previousLatitude = 0.0;
	double previousLongitude = 0.0;
	double previousAltitude = 0.0;
	boolean previousHasAltitude = false;
	float previousDeclination = 0.0F;
	/**
	 * Coordinate format: 0 decimal degrees, 1 degrees and decimal minutes, 2 degrees, minutes and
	 * seconds. It selects how the readouts print and how the latitude and longitude dialogs fill
	 * in their fields.
	 */
	int coordinateMode = 1;
	/**
	 * Set Location screen state. openingSetLocation runs the fade to black started by the Set
	 * action; at 65 percent of fadeDuration the draw loop sets setLocationScreen, which routes
	 * touches and drawing to that screen. setLocationDone starts the fade out at
	 * setLocationFinishTime, and after fadeDuration the draw loop clears setLocationScreen.
	 */
	boolean setLocationScreen = false;
	boolean openingSetLocation = false;
	boolean setLocationDone = false;
	long setLocationFinishTime = 0L;
	/**
	 * True from a tap inside the world map until the finger lifts or the gesture is cancelled.
	 * While it is set, the draw loop adds a thicker crosshair. onResume also clears it.
	 */
	boolean worldMapPressed = false;
	/**
	 * Sensor availability, decided in onResume. Without the accelerometer, the bubble is forced
	 * off and the horizontal-plane option is greyed and refused. Without the magnetometer, no
	 * needle and no field readout is drawn.
	 */
	boolean accelerometerRegistered = false;
	boolean magneticSensorPresent = false;
	/**
	 * Magnetic declination in degrees from GeomagneticField, positive east. The true-north needle
	 * is rotated by 90 - headingAngle - declination, and the true heading readout adds it.
	 */
	float declination = 0.0F;
	/**
	 * Per-axis multipliers applied to the averaged acceleration in calcAngle. Clear CAL and Reset
	 * All leave them at 1, and cancelling a calibration restores the previousScale values.
	 */
	float scaleX = 1.0F;
	float scaleY = 1.0F;
	float scaleZ = 1.0F;
	/**
	 * Calibration rotation in degrees, persisted as Beta, Gamma and Epsilon. calcAngle applies the
	 * X and Y rotations only when at least one of them is non-zero, and it always rotates about Z
	 * by alignAngleZ.
	 */
	float alignAngleX = 0.0F;
	float alignAngleY = 0.0F;
	float alignAngleZ = 0.0F;
	/**
	 * True while a drag that began on the bezel annulus is in progress. On the same down it blocks
	 * the settings and info buttons. While it is set, the rotation value is drawn in place of the
	 * readout and no tab is highlighted.
	 */
	boolean ringTouched = false;
	/**
	 * Bubble display switch, persisted. bubbleOption mirrors it as 0 or 1; choosing Calibrate
	 * leaves it unchanged.
	 */
	boolean bubbleOn = true;
	/**
	 * True selects quadrant bearings such as N45°E, false selects azimuth degrees. headingOption
	 * mirrors it as 0 or 1.
	 */
	boolean quadrantHeading = true;
	/**
	 * Readout below the tab row: 0 field strength, 1 location, 2 heading, 3 pitch and roll gauges.
	 * It picks the draw branch and the highlighted tab. Value 1 also keeps the location listeners
	 * running after their first position.
	 */
	int readoutMode = 0;
	/**
	 * Calibration screen flag. The draw loop sets it 260 ms into the calibrating fade and clears
	 * it when the fade after calibrationFinished completes. While it is set, onTouch handles only
	 * the calibration buttons and ignores moves.
	 */
	boolean calibrateScreen = false;
	/**
	 * Set at the end of onResume. onTouch does nothing until both this and initialized are true.
	 */
	boolean resumed = false;
	/**
	 * Set by the worker thread after the last bitmap loads. Until then the draw loop shows the
	 * loading arc and onTouch ignores input, because the hit rectangles and bitmaps are not ready.
	 */
	boolean initialized = false;
	long cancelPressTime = 0L;
	boolean cancelPressed = false;
	/**
	 * Calibration progress. step1Done is set when the flat sample is stored, and step2Done when
	 * the upright sample finishes. calibrationFinished is set by completion, Cancel, back or Clear
	 * CAL; once it is set, the buttons stop reacting and the screen fades out.
	 */
	boolean step1Done = false;
	boolean calibrationFinished = false;
	boolean step2Done = false;
	/**
	 * Fade-out timing when leaving calibration. The overlay alpha grows by 250 over animDuration
	 * milliseconds from animationStart. Cancel and back use 300 ms, and opening calibration resets
	 * it to 1200.
	 */
	long animationStart = 0L;
	int animDuration = 1200;
	/**
	 * Length of the fade back in after leaving calibration or Set Location, set by whichever path
	 * exits: 300 ms after a calibration cancel, 400 ms after Set Location, 1200 ms otherwise.
	 */
	int fadeInDuration = 1200;
	/**
	 * Count of finished loading stages. layoutViews and initPaints add one each and loadBitmaps
	 * adds 30. The count therefore reaches 32, and the loading arc of initStep * 360 / 32 degrees
	 * closes into a full circle.
	 */
	int initStep = 0;
	/**
	 * Needle choice, indexing NORTH_MODE_LABELS: 0 magnetic needle only, 1 true-north needle only,
	 * 2 both. Values 1 and 2 can be chosen only while declinationReady is true.
	 */
	int needleOption = 2;
	/**
	 * Field frame: 0 the device plane, 1 the horizontal plane. updateReadings rotates the field
	 * into the horizontal frame only when this is 1 and an acceleration sample exists. Without an
	 * accelerometer it is forced to 0.
	 */
	int magNorthOption = 1;

    /**
     * Time of the last drag click. A new click plays only when more than 50 ms have passed, so a
     * fast drag does not stack sounds.
     */
    long lastDragTime;
    /**
     * Slide state of the options panel, from 0 to 100. The draw loop moves it by 0.2 per
     * millisecond of frame time, so a full slide takes 500 ms. handleTouch reacts only above 50,
     * the option boxes draw only from 90, and a ring drag can start only while it is below 1.
     */
    float optionsPercent;
    /**
     * Centres of the two calibration buttons: A for the flat step, B for the upright step. A press
     * counts when it lies within 1.1 × buttonRadius of the centre.
     */
    float btnAX;
    float btnAY;
    float btnBX;
    float btnBY;
    /**
     * Top-left corner of the settings icon; the icon is settingsWidth by settingsHeight.
     */
    float settingsX;
    float settingsY;
    /**
     * Press highlights for the Set Location buttons. Each flag is set together with its press
     * time, and the draw loop draws that button with highlightPaint until 500 ms have passed.
     */
    boolean slSet1Pressed;
    long snapStartTime;
    boolean longitudePressed;
    long longitudePressTime;
    boolean slSet3Pressed;
    long slSet3PressTime;
    boolean slDonePressed;
    long flipStart;
    boolean slCancelPressed;
    long levelStart;
    boolean slFromGpsPressed;
    long nightModeStart;
    boolean slFromNetworkPressed;
    long recalibrateStart;
    long infoPressTime;
    long aPressTime;
    long bPressTime;
    boolean tiltSnapped = false;
    boolean levelVisible = true;
    /**
     * Left and right volume for accepted click sounds.
     */
    float clickVolume = 1.0F;
    /**
     * Bezel rotation in whole degrees, 0 to 359, changed only by dragging the ring. It is not
     * persisted, and Reset All sets it back to 0.
     */
    float ringPhi = 0.0F;
    /**
     * Ring-drag anchor: the touch angle where the drag began, normalized to -180..180, and the
     * ringPhi value at that moment. Each move computes the new rotation relative to these two.
     */
    float dragStartAngle = 0.0F;
    float dragStartOffset = 0.0F;
    /**
     * While true, the draw loop stops calling calcAngle, so tilt, pitch, roll and azimuth keep
     * their last values. Clear CAL sets it false.
     */
    boolean levelCaptured = false;
    boolean knobPressed = false;
    /**
     * Pending calibration samples: doCal1 after the CAL press of step 1, doCal2 after the lock
     * press of step 2. The draw loop acts on each 2000 ms after its start time and then clears it.
     */
    boolean doCal2 = false;
    long calButton1PressTime = 0L;
    long calButton2PressTime = 0L;
    /**
     * Start of the fading Calibration Cleared message, which is drawn for 2400 ms.
     */
    long calibrationClearedStart = 0L;
    boolean calButton1Pressed = false;
    boolean calButton2Pressed = false;
    boolean clearCalPressed = false;
    boolean showCalibrationCleared = false;
    long clearCalPressTime = 0L;
    /**
     * Options panel flag. While it is true, the draw loop slides optionsPercent toward 100, and
     * back toward 0 when it is false. Any tab press, the settings button, or an unmatched down in
     * handleTouch closes the panel.
     */
    boolean optionsOpen = false;
    /**
     * Selected row of the options column, 0 to 5 following BUBBLE_OPTIONS_LABELS, or -1 for none.
     * Only the selected row's option box is drawn and hit-tested, and the selection is cleared
     * when the panel finishes closing.
     */
    int selectedRow = -1;
    /**
     * Menu indices mirroring the settings: headingOption for quadrantHeading, sourceIndex for
     * locationMode, bubbleOption for bubbleOn (2 while Calibrate is chosen), coordinatesOption for
     * coordinateMode. setManualLocationOption is 0 while the Set action is highlighted and -1
     * otherwise.
     */
    int headingOption = 0;
    int sourceIndex = 0;
    int setManualLocationOption = 0;
    int bubbleOption = 0;
    int coordinatesOption = 0;

	float layoutOffset;
	boolean pressed = false;
	/**
	 * Position read when the source menu changes source, used only there to compute a fresh
	 * declination.
	 */
	double currentLatitude;
	double currentLongitude;
	long openingSetLocationStart = 0;
	boolean slSet2Pressed;
	boolean doCal1 = false;

	/**
	 * Start of the fade to black that leads into the calibration screen. The draw loop switches
	 * screens 260 ms after it.
	 */
	long calibrationFadeStart = 0;
	boolean orientationLocked = false;
	/**
	 * Set action box beside the Manual row of the source menu. It responds only while locationMode
	 * is 3.
	 */
	float actionWidth;
	float actionHeight;
	float precisionMenuX;
	float precisionMenuY;
	float precisionMenuWidth;
	float precisionMenuItemHeight;
	float magNorthMenuX;
	float magNorthMenuY;
	float magNorthMenuWidth;
	float magNorthMenuItemHeight;
	float modeMenuX;
	float modeMenuY;
	float modeMenuWidth;
	float modeMenuItemHeight;
	float needleMenuX;
	float needleMenuY;
	float needleMenuWidth;
	float needleMenuItemHeight;
	float sourceMenuX;
	float sourceMenuY;
	float sourceMenuWidth;
	float sourceMenuItemHeight;
	float actionX;
	float actionY;
	/**
	 * Highlights the More Settings label after a tap, until 1250 ms after lastTapTime.
	 */
	boolean tapped;

  /**
   * Set on the first magnetometer event and never cleared. Until then, updateRunnable skips
   * updateReadings, because every magX slot still holds zero with time 0.
   */
  boolean magneticDataReceived = false;

  /**
   * Ring buffer of the last 220 magnetometer samples in the display-rotated frame, with their
   * wall-clock times. magIndex is the next slot to write, so the newest sample sits at magIndex -
   * 1, wrapping to 219.
   */
  float[] magX = new float[220];
  float[] magY = new float[220];
  float[] magZ    = new float[220];
  long [] magTimes = new long [220];
  int magIndex = 0;

  /**
   * Ring buffer of the last 100 accelerometer samples; accelIndex is the next slot to write.
   * accelSampleCount counts every sample ever written and is never reset, and calcAngle uses it to
   * stop before reaching slots that were never filled.
   */
  float[] accelX    = new float[100];
  float[] accelY    = new float[100];
  float[] accelZ    = new float[100];
  long [] accelTimes = new long[100];
  int accelIndex = 0;
  long accelSampleCount = 0;

  /**
   * Set while calcAngle reads the acceleration buffers. That method waits for accelWriting
   * to clear before it sets this flag.
   */
  boolean bufferLocked = false;
  /**
   * True while onSensorChanged writes an acceleration slot. calcAngle and the calibration sampling
   * methods wait for it to clear before reading.
   */
  boolean accelWriting = false;

	/**
	 * Pitch and roll in degrees, computed by calcAngle for the gauges. Pitch comes from atan and
	 * stays within -90..90; roll comes from atan2 and covers -180..180.
	 */
	float pitchAngle;
	float rollAngle;
	/**
	 * Length of the corrected acceleration vector. tiltAngle is computed only when it is above
	 * zero, so a zero vector keeps the previous tilt.
	 */
	float vectDelkaAccel;
	/**
	 * Angle in degrees between the corrected acceleration and the +Z axis, 0 to 180. The bubble
	 * folds anything over 90 back, so 170 is drawn like 10.
	 */
	float tiltAngle;
	
	/**
	 * Smoothing window in milliseconds. A magnetometer sample weighs 1 when new, and the weight
	 * falls linearly to 0 at this age; for example, a sample 250 ms old weighs 0.75.
	 */
	float magSensorTimeConst = 1000;
	
	/**
	 * Magnitude of the smoothed field in the sensor's units. The field readout prints it as whole
	 * µT.
	 */
	float vectorMagnitude = 0;
	
	/* Smoothed values */
	float smoothX = 0;
	float smoothY = 0;
	float smoothZ = 0;
	
	/**
	 * Field direction results of updateReadings. angleHorMag is the angle from +Z, elevationAngle
	 * is angleHorMag - 90, and headingAngle is the direction of the x-y part, 0 to 360
	 * counter-clockwise from +x. The magnetic needle is drawn rotated by 90 - headingAngle.
	 */
	float angleHorMag = 0;
	float headingAngle = 0;
	float elevationAngle = 0;
	
	/**
	 * Time-weighted acceleration average computed by calcAngle, before the scale and alignment are
	 * applied.
	 */
	float GPSaccel_avgX = 0;
	float GPSaccel_avgY = 0;
	float GPSaccel_avgZ = 0;
	
	/**
	 * Copy of the latest average, read by the calibration sampling methods.
	 */
	float averagedAccelX = 0;
	float averagedAccelY = 0;
	float averagedAccelZ = 0;
	
	/**
	 * Acceleration after the calibration scale and the X/Y rotation, and then after the Z
	 * rotation. Tilt, pitch, roll and azimuth come from these values.
	 */
	float GPSaccelKorigovaneX = 0;
	float GPSaccelKorigovaneY = 0;
	float GPSaccelKorigovaneZ = 0;
	
	/**
	 * Snapshot of the corrected acceleration taken before the Z rotation. calcAngle writes it on
	 * the draw thread, and updateReadings reads it to choose which axis points up.
	 */
	float GPSaccelFilteredX = 0;
	float GPSaccelFilteredY = 0;
	float GPSaccelFilteredZ = 0;

    /**
     * Paints created by initPaints on the worker thread, from sizes that layoutViews set. The draw
     * loop reads them only once initialized is true.
     */
    Paint dimmedPaint, lightGreyTextPaint, lightGreyTextPaint2, blueTextPaint, redTextPaint, redTextPaint2, yellowTextPaint, yellowTextPaint2, shadowWhitePaint, translucentPaint, shadowAquaPaint,
    outlineWhitePaint, outlineAquaPaint, outlineGreenPaint, blackPaint, strokeBluePaint, darkTextPaint, greyTextPaint,
    orangeTextPaint, orangeStrokePaint, yellowStrokePaint, yellowStrokePaint2, darkRedTextPaint, oliveTextPaint,
    redStrokePaint, oliveStrokePaint, greyStrokePaint, greyStrokePaint2, mauveStrokePaint, brownStrokePaint, labelPaint,
    mintTextPaint, beigeTextPaint, goldTextPaint, paleTextPaint, periwinkleTextPaint, tanTextPaint,
    salmonTextPaint, peachTextPaint, greyLabelPaint, calibrationTitlePaint, clearCalPaint, greenLabelPaint,
    clearCalHighlightPaint, cancelPaint, cancelHighlightPaint, translucentFillPaint, darkBluePaint, darkTealPaint, blueBackgroundPaint, blueBackgroundPaint2,
    pinkTextPaint, brightGreenTextPaint, aquaTextPaint, sageTextPaint;

    Paint beigeTextPaint2;
    float ringWidth, darkRedTextSize, cancelHalfWidth, calibrationHalfWidth, buttonTextSize, smallTextSize, clearCalHalfWidth;
    float halfScaleUnit;
    float sampledX, sampledY, sampledZ;
    float storedX, storedY, storedZ;
    float savedX, savedY, savedZ;
    float maxAbsA, maxAbsB, maxAbsC;
    boolean enabled = true;
    float adjustedX = 0.0f;
    float adjustedY = 0.0f;
    float adjustedZ = 0.0f;
    boolean processing = false;

	float panelRightX;
	float panelTopY;
	float smallGaugeSize;
	float largeGaugeSize;
	float panelLeftX;
	float topRowY;
	float largeGaugeRadius;
	float smallGaugeRadius;
	float btnCX;
	float btnCY;
	float btnDX;
	float bullseyeRadius;
	float bubbleLimitRadius;
	float markerAX;
	float markerAY;
	float markerARadius;
	float markerBX;
	float markerBY;
	float markerBRadius;
	float hGaugeTop;
	float hGaugeHeight;
	float hGaugeLeft;
	float hGaugeWidth;
	float vGaugeTop;
	float vGaugeHeight;
	float vGaugeLeft;
	float vGaugeWidth;
	float hGaugeTextX;
	float hGaugeTextY;
	float vGaugeTextX;
	float vGaugeTextY;
	float angleTextSize;
	float btnDY;
	float calBaseSize;
	float calButtonSize;
	float tabletScale;
	float tickSize;
	float gaugeHalfW;
	float gaugeHalfH;
	float gaugeBaseH;
	float labelInsetA;
	float labelInsetB;
	float textPadding;
	float cornerTextSize;
	float cornerTitleSize;
	float infoLine3Y;
	float infoLine4Y;
	float infoLine1Size;
	float infoLine2Size;
	float infoLine3Size;
	float infoLine4Size;
	float listTextSize;
	float listSmallTextSize;
	float listX;
	float listRow1Y;
	float listRow2Y;
	float listRow3Y;
	float listRow4Y;
	float listRow5Y;
	float needleHalfWidth;
	float needleHalfLength;
	float compassCenterX;
	float compassCenterY;
	float ringHalfWidth;
	float ringHalfHeight;
	float tabIconWidth;
	float tabIconHeight;
	float angleLabelTextSize;
	float levelSmallTextSize;
	float angleSmallTextSize;
	float centerTextSize;
	float centerLargeTextSize;
	float centerTextX;
	float centerTextY;
	float stepTextSize;
	float stepLargeTextSize;
	float stepMediumTextSize;
	float stepSmallTextSize;
	float stepImageX;
	float stepImageY;
	float stepTextX;
	float stepTextY;
	float stepTickX;
	float stepTickY;
	float stepHintX;
	float stepHintY;
	float infoLine1X;
	float infoLine2X;
	float infoLine3X;
	float infoLine4X;
	float infoLine1Y;
	float infoLine2Y;
	float mapTextSize;
	float mapCaptionX;
	float mapCaptionY;
	float setLocationX;
	float setLocationY;
	float setLocationWidth;
	float setLocationHeight;
	float setLocationRow1Y;
	float setLocationRow2Y;
	float gpsButtonX;
	float gpsButtonY;
	float gpsButtonWidth;
	float gpsButtonHeight;
	float networkButtonX;
	float networkButtonY;
	float networkButtonWidth;
	float networkButtonHeight;
	float doneButtonX;
	float doneButtonY;
	float doneButtonWidth;
	float doneButtonHeight;
	float cancelButtonX;
	float cancelButtonY;
	float cancelButtonWidth;
	float cancelButtonHeight;
	float mapMarkerX;
	float tab1X;
	float tab1Y;
	float tab2X;
	float tab2Y;
	float tab3X;
	float tab3Y;
	float tab4X;
	float tab4Y;
	float settingsWidth;
	float settingsHeight;
	float infoX;
	float infoY;
	float infoWidth;
	float infoHeight;
	float mapLeft;
	float mapTop;
	float mapWidth;
	float mapHeight;
	float mapLine1X;
	float mapLine1Y;
	float mapLine2X;
	float mapLine2Y;
	float mapLine3X;
	float mapLine3Y;
	float mapMarkerY;
	float frameLeft;
	float frameTop;
	float frameWidth;
	float frameHeight;
	int rowUnit;
	float rowTextInset;
	float labelX;
	float rowsBottomY;
	float rowTextOffset;
	float option4TextX;
	float option5X;
	float option5Y;
	float option5Width;
	float option5Height;
	float option5TextX;
	float option6TextX;
	float option7TextX;
	float option1TextX;
	float option2TextX;
	float option3TextX;
	Bitmap northNeedleBitmap;
	Bitmap worldMapBitmap;
	Bitmap doneBitmap;
	Bitmap setLocationBitmap;
	Bitmap fromGpsBitmap;
	Bitmap fromNetworkBitmap;
	Bitmap cancelBitmap;
	float bannerLeft;
	float bannerBottom;
	float bannerRight;
	float bannerTop;
	Bitmap greenTickBitmap;
	Bitmap calButtonNhBitmap;
	Bitmap calButtonHBitmap;
	Bitmap calButtonDBitmap;
	Bitmap flatTabletBitmap;
	Bitmap perpTabletBitmap;
	Bitmap beTopBitmap;
	Bitmap gaugeTopBitmap;
	Bitmap magnetBitmap;
	Bitmap magnetHlBitmap;
	Bitmap locationHlBitmap;
	Bitmap headingHlBitmap;
	Bitmap angleBitmap;
	Bitmap angleHlBitmap;
	Bitmap ringBitmap;
	Bitmap magNeedleBitmap;

	Matrix btnAMatrix = new Matrix();
	Matrix btnBMatrix = new Matrix();
	Matrix btnCMatrix = new Matrix();
	Matrix btnDMatrix = new Matrix();
	Matrix vGaugeMatrix = new Matrix();

    static boolean stateFlag;

    /**
     * The label arrays are indexed by option values: BUBBLE_STATE_LABELS by bubbleOption,
     * NORTH_MODE_LABELS by needleOption, NOTATION_LABELS by headingOption, ANGLE_FORMAT_LABELS by
     * coordinatesOption, and FIELD_UNIT_LABELS with PLANE_LABELS by magNorthOption. Reordering an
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
    float clearCalY;
    float clearCalX;
    float clearCalWidth;
    float clearCalHeight;
    float cancelY;
    float cancelX;
    float cancelWidth;
    float cancelHeight;
    float titleY;
    Path path;
    long slSet1PressTime;
    long slSet2PressTime;
    long slDonePressTime;
    long slCancelPressTime;
    long slFromGpsPressTime;
    long slFromNetworkPressTime;
    boolean infoPressed;
    long doCal1StartTime;
    long doCal2StartTime;

    // Read by the draw loop in CompassView.run().
    Matrix compassNeedleMatrix = new Matrix();
    Matrix ringMatrix = new Matrix();
    boolean showCalibrationComplete;
    long calibrationCompleteStart;
    boolean fadeInActive;
    long fadeInStart;
    long calibrationScreenStart;
    long setLocationStartTime;
    /** Length in ms of the Set Location fade in and fade out. */
    int fadeDuration = 400;

    final Handler consentHandler = new Handler();
    // Waits until the permission question is settled, then asks for the consent status
    Runnable consentCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // A denied permission also sets permissionSettled, so either answer ends this wait. If
            // the grant results come back empty, it stays false and polling continues every 250
            // ms.
            if (MainActivity.this.permissionSettled) {
                MainActivity.this.loadConsentStatus();
                MainActivity.this.consentHandler.post(MainActivity.this.consentResultRunnable);
            } else {
                MainActivity.this.consentHandler.postDelayed(MainActivity.this.consentCheckRunnable, 250L);
            }
        }
    };
    // Waits until the consent status has arrived, then acts on it
    Runnable consentResultRunnable = new Runnable() {
        @Override
        public void run() {
            // consentReady is set when the consent update succeeds or fails; until then this
            // re-posts every 250 ms.
            if (MainActivity.consentReady) {
                MainActivity.this.handleConsentResult();
            } else {
                MainActivity.this.consentHandler.postDelayed(MainActivity.this.consentResultRunnable, 250L);
            }
        }
    };
    Runnable addAdRunnable = new Runnable() {
        @Override
        public void run() {
            if (MainActivity.this.adsEnabled && !MainActivity.this.infoDialogShowing && !MainActivity.this.settingsDialogShowing) {
                if (!MainActivity.adLayoutBuilt) {
                    MainActivity.this.buildAdLayout();
                }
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
            if (MainActivity.this.magneticDataReceived) {
                MainActivity.this.updateReadings();
            }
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

        adLayoutBuilt = false;
        adAttached = false;

        if (adsEnabled) {
            // Reset consent state for a fresh resolution.
            personalizedAdModeRequested = false;
            npaAdModeRequested = false;
            consentStatus = -1;
            canRevoke = true;
            consentReady = false;
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        screenDensity = getResources().getDisplayMetrics().densityDpi;
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int DisplayOrientation = display.getRotation();

        if(DisplayOrientation == Surface.ROTATION_0) {baseAngle = 0f; angleZOffset = 90f; }
        if(DisplayOrientation == Surface.ROTATION_90) { baseAngle = 90f; angleZOffset = 180f; }
        if(DisplayOrientation == Surface.ROTATION_180) { baseAngle = 180f; angleZOffset = -90f; }
        if(DisplayOrientation == Surface.ROTATION_270) { baseAngle = 270f; angleZOffset = 0f; }

        // This overwrites both offsets set just above. For ROTATION_90 both end up as 180, and for
        // ROTATION_0 both end up as 90.
        // The Z alignment starts there too, as Clear CAL and Reset All set it.
        initialZOffset = angleZOffset = alignAngleZ = baseAngle + 90f;

        startBeta = 0f;
        startGamma = 0f;
        startEpsilon = 0f;

        locationEnabled = false;
        permissionSettled = false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            locationEnabled = true;
            permissionSettled = true;
        } else {
            if ((checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)) {
                // Request code 2 is matched in onRequestPermissionsResult. The answer arrives
                // later, so permissionSettled stays false until then.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION
                        , Manifest.permission.ACCESS_COARSE_LOCATION}, 2);

            } else {
                // Location permission is enabled
                locationEnabled = true;
                permissionSettled = true;
            }
        }

        // Determine which location providers are available.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        gpsEnabled = locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
        networkEnabled = locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
        if (!gpsEnabled) {
            providerAvailable[1] = false;
        }
        if (!networkEnabled) {
            providerAvailable[2] = false;
        }
        if ((!gpsEnabled) && (!networkEnabled)) {
            providerAvailable[0] = false;
        }
        // Check whether the device has a vibrator.
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        this.vibratorPresent = vibrator.hasVibrator();

        this.vibrateOn = false;

        clickSoundId2 = 0;
        clickSoundId = 0;
        backSoundId = 0;
        soundEnabled = true;

        createdTime = System.currentTimeMillis();

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        startTickTime = System.currentTimeMillis();
        lastFlipTime = startTickTime;
        startThread();

        compassView = new CompassView(this);
        compassView.setOnTouchListener(this);

        // The container holds the compass surface, and later the ad layout on top of it
        adContainer = new FrameLayout(this);
        adContainer.addView(compassView);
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
                // The status stays unknown (-1), so no ads are set up, and the wait ends.
                consentReady = true;
            }
        });
    }

    /** Build and show the consent form for the current user. */
    private void showConsentForm() {
        URL privacyUrl = null;
        try {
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
        if (canRevoke) {
            if (consentStatus == 1) {
                personalizedAdModeRequested = true;
                initAds();
            } else if (consentStatus == 2) {
                npaAdModeRequested = true;
                initAds();
            }
        } else {
            personalizedAdModeRequested = true;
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

        if (adsInitialized) {
            consentHandler.postDelayed(addAdRunnable, 250);
        }

        MobileAds.initialize(MainActivity.this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                adsInitialized = true;
                // infoDialogShowing and settingsDialogShowing are checked together with adsEnabled,
                // so the banner is attached only while neither is set.
                if (adsEnabled && !infoDialogShowing && !settingsDialogShowing) {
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
        if (!adsInitialized) return;
        if (!adsEnabled) return;

        // Create the Adview layout
        adLayout = new RelativeLayout(this);

        // The height comes from bannerBottom and the width spans the full screen width in pixels.
        int adviewheight = (int) bannerBottom;
        RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams((int) screenWidth, adviewheight);
        rlp2.leftMargin = 0;
        rlp2.topMargin = (int) bannerTop;

        LinearLayout linearLayout = new LinearLayout (this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        if (adsEnabled) {
            AdView adView = new AdView(this);
            AdSize adSize = AdSize.a;
            adView.setAdSize(adSize);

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
            } else if (personalizedAdModeRequested) {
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

        if (requestCode == 2) {
            // An empty result array leaves permissionSettled false, so the consent check keeps
            // waiting.
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    locationEnabled = true;
                    permissionSettled = true;
                } else {
                    locationEnabled = false;
                    permissionSettled = true;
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

	@Override
	protected void onPause() {
		super.onPause();

		compassView.pause();

		/** make sure the callbacks are removed so the handler doesn't run with an activity that's not attached to the window **/
		consentHandler.removeCallbacks(consentResultRunnable);
		consentHandler.removeCallbacks(consentCheckRunnable);
		if (adLayoutBuilt && adAttached) {
			adContainer.removeView(adLayout);
			adAttached = false;
		}

		soundPool.release();
		clickSoundId2 = 0;
		clickSoundId = 0;
		backSoundId = 0;
		// Relies on preferences having been set by loadPreferences in an earlier onResume.
		savePreferences();

		gpsResumePending = false;
		networkResumePending = false;
		/** remove the gps listener **/
		if (gpsListening) {
			if (gpsListener != null) {
				locationManager.removeUpdates(gpsListener);
			}
			gpsResumePending = true;
		}
		/** remove the network location listener **/
		if (networkListening) {
			if (networkListener != null) {
				locationManager.removeUpdates(networkListener);
			}
			networkResumePending = true;
		}

		/** try to join the thread **/
		if (workerThread.isAlive()) {
			try {
				workerThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		/** unregister sensor listeners **/
		if (magneticSensorPresent || accelerometerRegistered) sensorManager.unregisterListener(this);
		handler.removeCallbacks(updateRunnable);
	}

	@Override
	protected void onResume() {
		super.onResume();

		compassView.resume();
		if (adsEnabled) {
			if (!consentReady) {
				consentHandler.post(consentCheckRunnable);
			} else if (!infoDialogShowing && !settingsDialogShowing) {
				if (!adLayoutBuilt) {
					buildAdLayout();
				}
				if (adLayoutBuilt && !adAttached) {
					adContainer.addView(adLayout);
					adAttached = true;
				}
			}
		}
		ringTouched = false;
		declinationReady = false;
		gpsListening = false;
		infoPressed = false;
		setLocationScreen = false;
		openingSetLocation = false;
		worldMapPressed = false;

		/** restart the gps updates that were running before the pause **/
		if (gpsResumePending && gpsListener != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
			}
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0.0F, gpsListener);
		}

		/** restart the network location updates that were running before the pause **/
		if (networkResumePending && networkListener != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
			}
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 0.0F, networkListener);
		}
		loadPreferences();
		resetState();

		if (keepScreenOn) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		clickSoundId = soundPool.load(this, R.raw.click, 1);
		clickSoundId2 = soundPool.load(this, R.raw.clcik, 1);

		if (!providerAvailable[locationMode]) {
			locationMode = 4;
		}

		lastLocation = null;
		geomagneticField = null;
		/** check locationMode & available location providers, then start listening for gps or network updates (or not) **/
		if (locationMode == 0) {
			if (gpsEnabled && locationEnabled) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
				}
				lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (lastLocation != null) {
					gpsLatitude = latitude = lastLocation.getLatitude();
					gpsLongitude = longitude = lastLocation.getLongitude();
					gpsHasAltitude = lastLocation.hasAltitude();
					if (gpsHasAltitude) {
						gpsAltitude = altitude = lastLocation.getAltitude();
					} else {
						altitude = 0.0;
						gpsAltitude = 0.0;
					}
					gpsFixAvailable = true;
					declination = new GeomagneticField((float) latitude, (float) longitude, (float) altitude,
							System.currentTimeMillis()).getDeclination();
					declinationReady = true;
				}
				startGPS();
			} else if (networkEnabled && locationEnabled) {
				lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (lastLocation != null) {
					networkLatitude = latitude = lastLocation.getLatitude();
					networkLongitude = longitude = lastLocation.getLongitude();
					networkHasAltitude = lastLocation.hasAltitude();
					if (networkHasAltitude) {
						networkAltitude = altitude = lastLocation.getAltitude();
					} else {
						altitude = 0.0;
						networkAltitude = 0.0;
					}
					networkFixAvailable = true;
					declination = new GeomagneticField((float) latitude, (float) longitude, (float) altitude,
							System.currentTimeMillis()).getDeclination();
					declinationReady = true;
				}
				startGSM();
			} else {
				Toast toast = Toast.makeText(this, "Unable to get position from GPS or Network!  Location access might be disabled on your device.  Try entering location manually instead.", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		} else if (locationMode == 1) {
			if (gpsEnabled && locationEnabled) {
				lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (lastLocation != null) {
					gpsLatitude = latitude = lastLocation.getLatitude();
					gpsLongitude = longitude = lastLocation.getLongitude();
					gpsHasAltitude = lastLocation.hasAltitude();
					if (gpsHasAltitude) {
						gpsAltitude = altitude = lastLocation.getAltitude();
					} else {
						altitude = 0.0;
						gpsAltitude = 0.0;
					}
					gpsFixAvailable = true;
					declination = new GeomagneticField((float) latitude, (float) longitude, (float) altitude,
							System.currentTimeMillis()).getDeclination();
					declinationReady = true;
				}
				startGPS();
			} else {
				Toast toast = Toast.makeText(this, "Unable to start GPS!", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		} else if (locationMode == 2) {
			if (networkEnabled && locationEnabled) {
				try {
					lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				} catch (SecurityException | IllegalArgumentException e) {}
				if (lastLocation != null) {
					networkLatitude = latitude = lastLocation.getLatitude();
					networkLongitude = longitude = lastLocation.getLongitude();
					networkHasAltitude = lastLocation.hasAltitude();
					if (networkHasAltitude) {
						networkAltitude = altitude = lastLocation.getAltitude();
					} else {
						altitude = 0.0;
						networkAltitude = 0.0;
					}
					networkFixAvailable = true;
					declination = new GeomagneticField((float) latitude, (float) longitude, (float) altitude,
							System.currentTimeMillis()).getDeclination();
					declinationReady = true;
				}
				startGSM();
			} else {
				Toast toast = Toast.makeText(this, "Unable to get location from Network!", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		} else if (locationMode == 3) { /** custom coordinates **/
			// Without a saved custom position, declinationReady stays false from the reset above.
			if (customPositionSet) {
				latitude = customLatitude;
				longitude = customLongitude;
				altitude = customAltitude;
				declination = new GeomagneticField((float) latitude, (float) longitude, (float) altitude,
						System.currentTimeMillis()).getDeclination();
				declinationReady = true;
			}
		} else {
			declinationReady = false;
		}

		/** initialize the Sensor Manager **/
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		if (sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() == 0) {
			accelerometerRegistered = false;
			toast = Toast.makeText(this, "No Accelerometer Sensor Detected!", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			accelerometerRegistered = true;
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			sensorManager.registerListener(this, accelerometer, 25000);
		}
		/** without an accelerometer there is no level bubble **/
		if (!accelerometerRegistered) {
			bubbleOn = false;
			magNorthOption = 0;
		}
		if (sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD).size() == 0) {
			magneticSensorPresent = false;
			Toast toast = Toast.makeText(this, "No Magnetic Field Sensor Detected!", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			magneticSensorPresent = true;
			registerMagnetSensor();
		}

		handler = new Handler();
		handler.postDelayed(updateRunnable, 150L);
		resumed = true;
	}

	@Override
	public void onBackPressed() {
		if (setLocationScreen) {
			/** leave the coordinate menu, restoring the previous custom position **/
			customLatitude = previousLatitude;
			customLongitude = previousLongitude;
			customAltitude = previousAltitude;
			customHasAltitude = previousHasAltitude;
			customDeclination = previousDeclination;
			fadeInDuration = 400;
			setLocationDone = true;
			setLocationFinishTime = System.currentTimeMillis();
		} else if (calibrateScreen) {
			if (!calibrationFinished) {
				if (backSoundId != 0 && soundEnabled) {
					soundPool.play(backSoundId, 0.1F, 0.1F, 0, 0, 1.0F);
				}
				/** restore the orientation & scale from before the side menu was opened **/
				alignAngleX = bufferBeta;
				alignAngleY = bufferGamma;
				alignAngleZ = bufferEpsilon;
				scaleX = previousScaleX;
				scaleY = previousScaleY;
				scaleZ = previousScaleZ;
				step1Done = false;
				step2Done = false;
				calibrationFinished = true;
				startGamma = startEpsilon = startBeta;
				animationStart = cancelPressTime = System.currentTimeMillis();
				animDuration = 300;
				fadeInDuration = 300;
				cancelPressed = true;
			}
		} else {
			finish();
		}
	}

	private void startGPS() {
		if (!gpsListening) {
			gpsListener = new LocationListener() {
				@Override
				public void onLocationChanged(Location loc) {
					gpsLatitude = loc.getLatitude();
					gpsLongitude = loc.getLongitude();
					gpsHasAltitude = loc.hasAltitude();
					if (gpsHasAltitude) {
						gpsAltitude = loc.getAltitude();
					} else {
						gpsAltitude = 0.0;
					}
					gpsFixAvailable = true;
					if (locationMode == 0 || locationMode == 1) {
						latitude = gpsLatitude;
						longitude = gpsLongitude;
						altitude = gpsAltitude;
						GeomagneticField field = new GeomagneticField((float) latitude, (float) longitude,
								(float) altitude, System.currentTimeMillis());
						declination = field.getDeclination();
						declinationReady = true;
					}
					/** stop listening unless continuous updates are wanted for a gps mode **/
					if (readoutMode != 1 || locationMode > 1) {
						gpsListening = false;
						locationManager.removeUpdates(gpsListener);
					}
				}

				@Override
				public void onProviderDisabled(String provider) {}

				@Override
				public void onProviderEnabled(String provider) {}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {}
			};
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
			}
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 0.0F, gpsListener);
			gpsListening = true;
		}
	}

	private void startGSM() {
		if (!networkListening) {
			networkListener = new LocationListener() {
				@Override
				public void onLocationChanged(Location loc) {
					networkLatitude = loc.getLatitude();
					networkLongitude = loc.getLongitude();
					networkHasAltitude = loc.hasAltitude();
					if (networkHasAltitude) {
						networkAltitude = loc.getAltitude();
					} else {
						networkAltitude = 0.0;
					}
					networkFixAvailable = true;
					if (locationMode == 0 || locationMode == 2) {
						latitude = networkLatitude;
						longitude = networkLongitude;
						altitude = networkAltitude;
						GeomagneticField field = new GeomagneticField((float) latitude, (float) longitude,
								(float) altitude, System.currentTimeMillis());
						declination = field.getDeclination();
						declinationReady = true;
					}
					/** stop listening unless continuous updates are wanted for a network mode **/
					if (readoutMode != 1 || locationMode == 1 || locationMode == 3 || locationMode == 4) {
						networkListening = false;
						locationManager.removeUpdates(networkListener);
					}
				}

				@Override
				public void onProviderDisabled(String provider) {}

				@Override
				public void onProviderEnabled(String provider) {}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {}
			};
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
			}
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000L, 0.0F, networkListener);
			networkListening = true;
		}
	}

	private void registerMagnetSensor() {
		if (magneticSensorPresent) {
			magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			sensorManager.registerListener(this, magnetometer, 25000);
			sensorName = magnetometer.getName();
			sensorVendor = magnetometer.getVendor();
			sensorVersion = magnetometer.getVersion();
			sensorResolution = magnetometer.getResolution();
			sensorMaxRange = magnetometer.getMaximumRange();
			sensorPower = magnetometer.getPower();
		}
	}

	/**
	 * Runs initialisation off the UI thread. initStep counts finished stages from 0 to 2, and
	 * initialized is set only after the bitmaps load.
	 */
	private void startThread() {
		workerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				layoutViews();
				initStep++;
				initPaints();
				initStep++;
				loadBitmaps();
				initialized = true;
			}
		});
		workerThread.start();
	}

	/** write defaults for missing preferences, then read all preferences **/
	private void loadPreferences() {
		preferences = getSharedPreferences("prefs", MODE_PRIVATE);
		SharedPreferences.Editor spe = preferences.edit();
		if (!preferences.contains("Beta")) {
			spe.putFloat("Beta", alignAngleX);
		}
		if (!preferences.contains("Gamma")) {
			spe.putFloat("Gamma", alignAngleY);
		}
		if (!preferences.contains("Epsilon")) {
			spe.putFloat("Epsilon", alignAngleZ);
		}
		if (!preferences.contains("OL_Needle_SelectedOption")) {
			spe.putInt("OL_Needle_SelectedOption", needleOption);
		}
		if (!preferences.contains("LocationMode")) {
			spe.putInt("LocationMode", locationMode);
		}
		if (!preferences.contains("OPTION_BubbleOn")) {
			spe.putBoolean("OPTION_BubbleOn", bubbleOn);
		}
		if (!preferences.contains("OPTION_QuadrantHeading")) {
			spe.putBoolean("OPTION_QuadrantHeading", quadrantHeading);
		}
		if (!preferences.contains("OPTION_CoordinateMode")) {
			spe.putInt("OPTION_CoordinateMode", coordinateMode);
		}
		if (!preferences.contains("OL_MagNorth_SelectedOption")) {
			spe.putInt("OL_MagNorth_SelectedOption", magNorthOption);
		}
		if (!preferences.contains("CustomPostitionSet")) {
			spe.putBoolean("CustomPostitionSet", customPositionSet);
		}
		if (!preferences.contains("CustomLatitude")) {
			spe.putFloat("CustomLatitude", (float) customLatitude);
		}
		if (!preferences.contains("CustomLongitude")) {
			spe.putFloat("CustomLongitude", (float) customLongitude);
		}
		if (!preferences.contains("CustomAltitude")) {
			spe.putFloat("CustomAltitude", (float) customAltitude);
		}
		if (!preferences.contains("CustomhasAltitude")) {
			spe.putBoolean("CustomhasAltitude", customHasAltitude);
		}
		spe.commit();

		alignAngleX = preferences.getFloat("Beta", alignAngleX);
		alignAngleY = preferences.getFloat("Gamma", alignAngleY);
		alignAngleZ = preferences.getFloat("Epsilon", alignAngleZ);
		needleOption = preferences.getInt("OL_Needle_SelectedOption", needleOption);
		locationMode = preferences.getInt("LocationMode", locationMode);
		bubbleOn = preferences.getBoolean("OPTION_BubbleOn", bubbleOn);
		quadrantHeading = preferences.getBoolean("OPTION_QuadrantHeading", quadrantHeading);
		coordinateMode = preferences.getInt("OPTION_CoordinateMode", coordinateMode);
		magNorthOption = preferences.getInt("OL_MagNorth_SelectedOption", magNorthOption);
		customPositionSet = preferences.getBoolean("CustomPostitionSet", customPositionSet);
		customLatitude = preferences.getFloat("CustomLatitude", (float) customLatitude);
		customLongitude = preferences.getFloat("CustomLongitude", (float) customLongitude);
		customAltitude = preferences.getFloat("CustomAltitude", (float) customAltitude);
		customHasAltitude = preferences.getBoolean("CustomhasAltitude", customHasAltitude);
	}

	private void savePreferences() {
		SharedPreferences.Editor spe = preferences.edit();
		spe.putFloat("Beta", alignAngleX);
		spe.putFloat("Gamma", alignAngleY);
		spe.putFloat("Epsilon", alignAngleZ);
		spe.putInt("OL_Needle_SelectedOption", needleOption);
		spe.putInt("LocationMode", locationMode);
		spe.putBoolean("OPTION_BubbleOn", bubbleOn);
		spe.putBoolean("OPTION_QuadrantHeading", quadrantHeading);
		spe.putInt("OPTION_CoordinateMode", coordinateMode);
		spe.putInt("OL_MagNorth_SelectedOption", magNorthOption);
		spe.putBoolean("CustomPostitionSet", customPositionSet);
		spe.putFloat("CustomLatitude", (float) customLatitude);
		spe.putFloat("CustomLongitude", (float) customLongitude);
		spe.putFloat("CustomAltitude", (float) customAltitude);
		spe.putBoolean("CustomhasAltitude", customHasAltitude);
		spe.commit();
	}



    @Override
    public boolean onTouch (View v, MotionEvent ev) {

        if (initialized && resumed) {

        final int action = ev.getActionMasked();
        final int pid = ev.getActionIndex();

        switch (action) {

            case MotionEvent.ACTION_DOWN: {

                    final float x0 = ev.getX(pid), y0 = ev.getY(pid);

                    if (setLocationScreen) {
                    //set latitude
                    if (x0 > setLocationX && x0 < setLocationX + setLocationWidth &&
                            y0 > setLocationY && y0 < setLocationY + setLocationHeight) {
                        // A zero sound ID means no clip is loaded, so play is skipped. Vibration
                        // needs both flags and lasts vibrateLong milliseconds.
                        if (clickSoundId2 != 0 && soundEnabled)
                            soundPool.play(clickSoundId2, clickVolume, clickVolume, 0, 0, 1f);
                        if (vibratorPresent && vibrateOn) vibrator.vibrate(vibrateLong);
                        slSet1Pressed = true;
                        slSet1PressTime = System.currentTimeMillis();
                        LayoutInflater factory = LayoutInflater.from(MainActivity.this);
                        final View setLatView = factory.inflate(R.layout.set_latitude, null);
                        AlertDialog.Builder set_lat_builder = new AlertDialog.Builder(MainActivity.this);
                        set_lat_builder.setView(setLatView);
                        final EditText latDegET = setLatView.findViewById(R.id.editText1);
                        final EditText latMinET = setLatView.findViewById(R.id.editText2);
                        final EditText latSecET = setLatView.findViewById(R.id.editText3);
                        final RadioButton latNorth = setLatView.findViewById(R.id.radioButton1);
                        final RadioButton latSouth = setLatView.findViewById(R.id.radioButton2);


                        //set selected button based on current direction
                        if (customLatitude > 0) {
                            latNorth.setChecked(true);
                        } else {
                            latSouth.setChecked(true);
                        }
                        //set field values based on the current format
                        double latAbs = Math.abs(customLatitude);
                        if (coordinateMode == 0) {
                            latDegET.setText(String.format(Locale.US, "%.6f", latAbs));
                            latMinET.setText("0");
                            latSecET.setText("0");
                        } else if (coordinateMode == 1) {
                            int degrees = (int) Math.floor(latAbs);
                            latDegET.setText(String.valueOf(degrees));
                            latMinET.setText(String.format(Locale.US, "%.4f", (latAbs - degrees) * 60));
                            latSecET.setText("0");
                        } else {
                            int degrees = (int) Math.floor(latAbs);
                            latDegET.setText(String.valueOf(degrees));
                            double remainder = latAbs - degrees;
                            if (remainder < 0) remainder = 0;
                            int minutes = (int) Math.floor(remainder * 60);
                            latMinET.setText(String.valueOf(minutes));
                            double fractionalMin = remainder - (minutes / 60f);
                            if (fractionalMin < 0) fractionalMin = 0;
                            double seconds = fractionalMin * 3600;
                            latSecET.setText(String.format(Locale.US, "%.2f", seconds));
                        }

                        set_lat_builder.setNegativeButton("Cancel", new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).setPositiveButton("OK", new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //convert to decimal
                                boolean valid = true;
                                float d = 0, m = 0, s = 0;
                                try {
                                    String degText = latDegET.getText().toString();
                                    d = degText.length() > 0 ? Float.valueOf(degText) : 0;
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                    toast = Toast.makeText(MainActivity.this, "Could not covert degrees to a number!", Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                    valid = false;
                                }
                                if (valid) {
                                    try {
                                        String minText = latMinET.getText().toString();
                                        m = minText.length() > 0 ? Float.valueOf(minText) : 0;
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                        toast = Toast.makeText(MainActivity.this, "Could not covert minutes to a number!", Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                        valid = false;
                                    }
                                }
                                if (valid) {
                                    try {
                                        String secText = latSecET.getText().toString();
                                        s = secText.length() > 0 ? Float.valueOf(secText) : 0;
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                        toast = Toast.makeText(MainActivity.this, "Could not covert seconds to a number!", Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                        valid = false;
                                    }
                                }
                                if (valid) {
                                    double decimal = d + (m / 60f) + (s / 3600f);
                                    if (decimal < 0 || decimal > 90) {
                                        toast = Toast.makeText(MainActivity.this, "Must be between 90" + "\u00B0" + " S and 90" + "\u00B0" + " N!", Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    } else {
                                        if (latNorth.isChecked()) {
                                            customLatitude = decimal;
                                        } else {
                                            customLatitude = -decimal;
                                        }
                                        clampCursor();
                                    }
                                }
                            }
                        });
                        set_lat_builder.create().show();
                    }

                    //set longitude
                    if (x0 > setLocationX && x0 < setLocationX + setLocationWidth &&
                            y0 > setLocationRow1Y && y0 < setLocationRow1Y + setLocationHeight) {
                        if (clickSoundId2 != 0 && soundEnabled)
                            soundPool.play(clickSoundId2, clickVolume, clickVolume, 0, 0, 1f);
                        if (vibratorPresent && vibrateOn) vibrator.vibrate(vibrateLong);
                        slSet2Pressed = true;
                        slSet2PressTime = System.currentTimeMillis();
                        // Inflate and display our dialog from XML R.layout.set_longitude
                        LayoutInflater factory = LayoutInflater.from(MainActivity.this);
                        final View setLativude = factory.inflate(R.layout.set_longitude, null);
                        AlertDialog.Builder set_lat_builder = new AlertDialog.Builder(MainActivity.this);
                        set_lat_builder.setView(setLativude);
                        final EditText xEditText = setLativude.findViewById(R.id.editText1);
                        final EditText yEditText = setLativude.findViewById(R.id.editText2);
                        final EditText zEditText = setLativude.findViewById(R.id.editText3);
                        final RadioButton longEast = setLativude.findViewById(R.id.radioButton1);
                        final RadioButton longWest = setLativude.findViewById(R.id.radioButton2);

                        if (customLongitude > 0) {
                            longEast.setChecked(true);
                        } else {
                            longWest.setChecked(true);
                        }

                        double longAbs = Math.abs(customLongitude);

                        if (coordinateMode == 0) {
                            xEditText.setText(String.format(java.util.Locale.US, "%.6f", longAbs));
                            yEditText.setText("0");
                            zEditText.setText("0");
                        } else if (coordinateMode == 1) {
                            int degrees = (int) Math.floor(longAbs);
                            xEditText.setText(String.valueOf(degrees));
                            double frac = longAbs - degrees;
                            yEditText.setText(String.format(java.util.Locale.US, "%.4f", frac * 60));
                            zEditText.setText("0");
                        } else {
                            int degrees = (int) Math.floor(longAbs);
                            xEditText.setText(String.valueOf(degrees));
                            double remainder = longAbs - degrees;
                            if (remainder < 0) remainder = 0;
                            int minutes = (int) Math.floor(remainder * 60);
                            yEditText.setText(String.valueOf(minutes));
                            double frac2 = remainder - (minutes / 60f);
                            if (frac2 < 0) frac2 = 0;
                            double seconds = frac2 * 3600;
                            zEditText.setText(String.format(java.util.Locale.US, "%.2f", seconds));

                        }
                        set_lat_builder.setNegativeButton("Cancel", new OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        }).setPositiveButton("OK", new OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                boolean valid;
                                float d, m, s;
                                valid = true;
                                d = m = s = 0f;
                                try {
                                    String xStr = xEditText.getText().toString();
                                    d = (xStr.length() > 0) ? Float.valueOf(xStr) : 0f;
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                    toast = Toast.makeText(MainActivity.this, "Could not covert degrees to a number!", Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                    valid = false;
                                }
                                if (valid) {
                                    try {
                                        String yStr = yEditText.getText().toString();
                                        m = (yStr.length() > 0) ? Float.valueOf(yStr) : 0f;
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                        toast = Toast.makeText(MainActivity.this, "Could not covert minutes to a number!", Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                        valid = false;
                                    }
                                }
                                if (valid) {
                                    try {
                                        String zStr = zEditText.getText().toString();
                                        s = (zStr.length() > 0) ? Float.valueOf(zStr) : 0f;
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                        toast = Toast.makeText(MainActivity.this, "Could not covert seconds to a number!", Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                        valid = false;
                                    }
                                }
                                if (valid) {
                                    double decimal = d + (m / 60f) + (s / 3600f);
                                    if (decimal < 0 || decimal > 180) {
                                        toast = Toast.makeText(MainActivity.this, "Must be between 180" + "\u00B0 W and 180" + "\u00B0 E!", Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    } else {
                                        if (longEast.isChecked()) {
                                            customLongitude = decimal;
                                        } else {
                                            customLongitude = -decimal;
                                        }
                                        clampCursor();
                                    }
                                }
                            }
                        });
                        set_lat_builder.create().show();
                    }

                    //set elevation
                    if (x0 > setLocationX && x0 < setLocationX + setLocationWidth &&
                            y0 > setLocationRow2Y && y0 < setLocationRow2Y + setLocationHeight) {
                        if (clickSoundId2 != 0 && soundEnabled)
                            soundPool.play(clickSoundId2, clickVolume, clickVolume, 0, 0, 1f);
                        if (vibratorPresent && vibrateOn) vibrator.vibrate(vibrateLong);
                        slSet3Pressed = true;
                        slSet3PressTime = System.currentTimeMillis();
                        // Inflate and display our dialog from XML R.layout.set_elevation
                        LayoutInflater factory = LayoutInflater.from(MainActivity.this);
                        final View setAltView = factory.inflate(R.layout.set_elevation, null);
                        AlertDialog.Builder setAltBuilder = new AlertDialog.Builder(MainActivity.this);
                        setAltBuilder.setView(setAltView);
                        final EditText altitudeEditText = setAltView.findViewById(R.id.editText1);
                        TextView dialogTextView = setAltView.findViewById(R.id.textView1);
                        dialogTextView.setText("\nEnter new elevation in meters:");
                        if (customHasAltitude) {
                            altitudeEditText.setText(String.valueOf(customAltitude));
                        } else {
                            altitudeEditText.setText("0");
                        }

                        setAltBuilder.setNegativeButton("Cancel", new OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        }).setPositiveButton("OK", new OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                float altitudeValue;
                                boolean valid;
                                valid = true;
                                altitudeValue = 0f;
                                try {
                                    altitudeValue = Float.valueOf(altitudeEditText.getText().toString());
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                    toast = Toast.makeText(MainActivity.this, "Could not covert to a number!", Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                    valid = false;
                                }
                                if (valid) {
                                    customAltitude = altitudeValue;
                                    customHasAltitude = true;
                                }
                            }
                        });

                        AlertDialog altDialog = setAltBuilder.create();
                        altDialog.show();
                    }

                    //done button
                    if (x0 > doneButtonX && x0 < doneButtonX + doneButtonWidth && y0 > doneButtonY && y0 < doneButtonY+doneButtonHeight) {
                        if (clickSoundId2 != 0 && soundEnabled)
                            soundPool.play(clickSoundId2, clickVolume, clickVolume, 0, 0, 1f);
                        if (vibratorPresent && vibrateOn) vibrator.vibrate(vibrateLong);
                        fadeInDuration = 400;
                        setLocationDone = true;
                        setLocationFinishTime = System.currentTimeMillis();
                        customPositionSet = true;
                        latitude = customLatitude;
                        // On this screen customLongitude holds the entered longitude, so it is
                        // copied into longitude.
                        longitude = customLongitude;
                        altitude = customHasAltitude ? customAltitude : 0;
                        // GeomagneticField takes degrees, altitude in meters and time in epoch
                        // milliseconds. Its declination, in degrees, becomes both the active value
                        // and the custom declination.
                        GeomagneticField field = new GeomagneticField((float) latitude, (float) longitude, (float) altitude, System.currentTimeMillis());
                        declination = field.getDeclination();
                        customDeclination = declination;
                        declinationReady = true;
                        savePreferences();
                        slDonePressed = true;
                        slDonePressTime = System.currentTimeMillis();
                    }
                    //cancel button
                    if (x0 > cancelButtonX && x0 < cancelButtonX + cancelButtonWidth && y0 > cancelButtonY && y0 < cancelButtonY + cancelButtonHeight) {
                        if (clickSoundId2 != 0 && soundEnabled)
                            soundPool.play(clickSoundId2, clickVolume, clickVolume, 0, 0, 1f);
                        if (vibratorPresent && vibrateOn) vibrator.vibrate(vibrateLong);
                        // Restore previous values
                        fadeInDuration = 400;
                        setLocationDone = true;
                        setLocationFinishTime = System.currentTimeMillis();
                        // Cancel throws away edits by restoring the previous* snapshot, including
                        // the custom declination. The active latitude, longitude and declination
                        // are not touched.
                        customLatitude = previousLatitude;
                        customLongitude = previousLongitude;
                        customAltitude = previousAltitude;
                        customHasAltitude = previousHasAltitude;
                        customDeclination = previousDeclination;
                        slCancelPressed = true;
                        slCancelPressTime = System.currentTimeMillis();
                    }

                    //GPS button
                    if (x0 > gpsButtonX && x0 < gpsButtonX + gpsButtonWidth && y0 > gpsButtonY && y0 < gpsButtonY + gpsButtonHeight && gpsFixAvailable) {
                        customLatitude = gpsLatitude;
                        customLongitude = gpsLongitude;
                        if (gpsHasAltitude) { customAltitude = gpsAltitude; customHasAltitude = true; }
                        else { customAltitude = 0; customHasAltitude = false; }
                        GeomagneticField field = new GeomagneticField((float) customLatitude, (float) customLongitude, (float) customAltitude, System.currentTimeMillis());
                        customDeclination = field.getDeclination();
                        clampCursor();
                        slFromGpsPressed = true;
                        slFromGpsPressTime = System.currentTimeMillis();
                    }
                    //Network button
                    if (x0 > networkButtonX && x0 < networkButtonX + networkButtonWidth && y0 > networkButtonY && y0 < networkButtonY + networkButtonHeight && networkFixAvailable) {
                        customLatitude = networkLatitude;
                        customLongitude = networkLongitude;
                        if (networkHasAltitude) { customAltitude = networkAltitude; customHasAltitude = true; }
                        else { customAltitude = 0; customHasAltitude = false; }
                        GeomagneticField field = new GeomagneticField((float) customLatitude, (float) customLongitude, (float) customAltitude, System.currentTimeMillis());
                        customDeclination = field.getDeclination();
                        clampCursor();
                        slFromNetworkPressed = true;
                        slFromNetworkPressTime = System.currentTimeMillis();
                    }

                    // Map cursor tap
                    if (x0 > mapLeft && x0 < mapLeft + mapWidth && y0 > mapTop && y0 < mapTop + mapHeight) {
                        float lon = (x0 - (mapLeft + mapWidth * 0.5f)) / (mapWidth * 0.5f) * 180f;
                        boolean valid = true;
                        if (lon < -180f || lon > 180f) valid = false;
                        float lat = ((mapTop + mapHeight * 0.5f) - y0) / (mapHeight * 0.5f) * 90f;
                        if (lat < -90f || lat > 90f) valid = false;
                        if (valid) {
                            customLongitude = lon;
                            customLatitude = lat;
                            GeomagneticField field = new GeomagneticField((float) customLatitude, (float) customLongitude, (float) customAltitude, System.currentTimeMillis());
                            customDeclination = field.getDeclination();
                            clampCursor();
                        }
                        worldMapPressed = true;  // lift sets flag back false
                    }

                    break;
                }

                // --- Full screen when menu door is open ---
                if (calibrateScreen) {
                    // a-level button
                    if (x0 > clearCalX && x0 < (clearCalX + clearCalWidth) &&
                            y0 > clearCalY && y0 < (clearCalY + clearCalHeight) && !calibrationFinished) {
                        if (clickSoundId2 != 0 && soundEnabled)
                            soundPool.play(clickSoundId2, clickVolume, clickVolume, 0, 0, 1f);
                        alignAngleY = 0;
                        alignAngleX = 0;
                        alignAngleZ = angleZOffset;
                        scaleZ = 1f;
                        scaleY = 1f;
                        scaleX = 1f;
                        savePreferences();
                        levelCaptured = false;
                        step1Done = false;
                        step2Done = false;
                        calibrationFinished = true;
                        startGamma = startEpsilon = startBeta;
                        showCalibrationCleared = true;
                        long now = System.currentTimeMillis();
                        clearCalPressTime = now;
                        calibrationClearedStart = now;
                        animationStart = now;
                        clearCalPressed = true;
                    }

                    // b-level button
                    if (x0 > cancelX && x0 < (cancelX + cancelWidth) &&
                            y0 > cancelY && y0 < (cancelY + cancelHeight) && !calibrationFinished) {
                        if (clickSoundId2 != 0 && soundEnabled)
                            soundPool.play(clickSoundId2, clickVolume, clickVolume, 0, 0, 1f);
                        alignAngleX = bufferBeta; alignAngleY = bufferGamma; alignAngleZ = bufferEpsilon;
                        scaleX = previousScaleX; scaleY = previousScaleY; scaleZ = previousScaleZ;
                        step1Done = false;
                        step2Done = false;
                        calibrationFinished = true;
                        startGamma = startEpsilon = startBeta;
                        animationStart = cancelPressTime = System.currentTimeMillis();
                        animDuration = 300;
                        fadeInDuration = 300;
                        cancelPressed = true;
                    }

                    // knob button
                    final float kx = btnAX - x0, ky = btnAY - y0;
                    final float kR = buttonRadius * 1.1f;
                    if ((float) Math.sqrt(kx * kx + ky * ky) < kR) {
                        if (!step1Done && !calibrationFinished && !calButton1Pressed) {
                            if (clickSoundId2 != 0 && soundEnabled)
                                soundPool.play(clickSoundId2, clickVolume, clickVolume, 0, 0, 1f);
                            doCal1StartTime = calButton1PressTime = System.currentTimeMillis();
                            calButton1Pressed = true;
                            doCal1 = true;
                        } else {
                            if (clickSoundId != 0 && soundEnabled)
                                soundPool.play(clickSoundId, 0.1f, 0.1f, 0, 0, 1f);
                        }
                    }

                    // lock button
                    final float lx = btnBX - x0, ly = btnBY - y0;
                    if ((float) Math.sqrt(lx * lx + ly * ly) < kR) {
                        // The lock button takes the reverse case. It needs a target, with neither
                        // calibrationFinished nor calButton2Pressed set.
                        if (step1Done && !calibrationFinished && !calButton2Pressed) {
                            if (clickSoundId2 != 0 && soundEnabled)
                                soundPool.play(clickSoundId2, clickVolume, clickVolume, 0, 0, 1f);
                            doCal2StartTime = calButton2PressTime = System.currentTimeMillis();
                            calButton2Pressed = true;
                            doCal2 = true;
                        } else {
                            if (clickSoundId != 0 && soundEnabled)
                                soundPool.play(clickSoundId, 0.1f, 0.1f, 0, 0, 1f);
                        }
                    }
                    break;
                }

                // mode icon row
                if (x0 > tab1X && y0 > tab1Y && y0 <= (tab1Y+ tabIconHeight)) {
                    // The icon cells are tested left to right by their right edges only, so
                    // tab1X..tab4X must ascend. A tap right of the last cell does nothing. Any
                    // icon tap also closes the presets panel. Sound and vibration fire only when
                    // the mode actually changes.
                    if (x0 < tab1X + tabIconWidth) {
                        if (optionsOpen) { optionsOpen = false; }
                        if (readoutMode != 0) {
                            readoutMode = 0;
                            if (clickSoundId2 != 0 && soundEnabled) soundPool.play(clickSoundId2, clickVolume, clickVolume, 0, 0, 1f);
                            if (vibratorPresent && vibrateOn) vibrator.vibrate(vibrateLong);
                        }
                    } else if (x0 < tab2X + tabIconWidth) {
                        if (optionsOpen) { optionsOpen = false; }
                        if (readoutMode != 1) {
                            readoutMode = 1;
                            if (clickSoundId2 != 0 && soundEnabled) soundPool.play(clickSoundId2, clickVolume, clickVolume, 0, 0, 1f);
                            if (vibratorPresent && vibrateOn) vibrator.vibrate(vibrateLong);
                            if (locationMode == 0) {
                                if (gpsEnabled && locationEnabled) {
                                    if (!gpsListening) startGPS();
                                } else if (networkEnabled && locationEnabled && !networkListening) {
                                    startGSM();
                                }
                            } else if (locationMode == 1) {
                                if (gpsEnabled && locationEnabled && !gpsListening) startGPS();
                            } else if (locationMode == 2) {
                                if (networkEnabled && locationEnabled && !networkListening) startGSM();
                            }
                        }
                    } else if (x0 < tab3X + tabIconWidth) {
                        if (optionsOpen) { optionsOpen = false; }
                        if (readoutMode != 2) {
                            readoutMode = 2;
                            if (clickSoundId2 != 0 && soundEnabled) soundPool.play(clickSoundId2, clickVolume, clickVolume, 0, 0, 1f);
                            if (vibratorPresent && vibrateOn) vibrator.vibrate(vibrateLong);
                        }
                    } else if (x0 < tab4X + tabIconWidth) {
                        if (optionsOpen) { optionsOpen = false; }
                        if (readoutMode != 3) {
                            readoutMode = 3;
                            if (clickSoundId2 != 0 && soundEnabled) soundPool.play(clickSoundId2, clickVolume, clickVolume, 0, 0, 1f);
                            if (vibratorPresent && vibrateOn) vibrator.vibrate(vibrateLong);
                        }
                    }
                }

                // === Presets panel active =====================================

                if (optionsOpen) {
                    // While the presets panel is open, a tap on the settings button closes it.
                    // Every other press goes to handleTouch as ACTION_DOWN (moves pass 1), and
                    // nothing below runs.
                    if (x0 > settingsX && x0 < settingsX + settingsWidth && y0 > settingsY && y0 < settingsY + settingsHeight) {
                        optionsOpen = false;
                        if (clickSoundId2 != 0 && soundEnabled) soundPool.play(clickSoundId2, clickVolume, clickVolume, 0, 0, 1f);
                        if (vibratorPresent && vibrateOn)
                            vibrator.vibrate(vibrateLong);
                        break;
                    }

                    handleTouch(x0, y0, MotionEvent.ACTION_DOWN);
                    break;
                }

                // === Gesture drag on the ring adjusts the offset ===
                if (optionsPercent < 1) {
                    // A ring drag can start only below this line, inside the annulus between 60%
                    // and 100% of ringHalfWidth from the centre. The angle is normalized to -180..180
                    // and stored with the current offset as the drag's starting point.
                    if (y0 > frameTop + frameHeight - ringHeight) {
                        final float gdx = x0 - compassCenterX, gdy = y0 - compassCenterY;
                        final float gdist = (float) Math.sqrt(gdx * gdx + gdy * gdy);
                        float gStart = vectorAngle(gdx, gdy) + 90;
                        while (gStart < -180) gStart += 360;
                        while (gStart > 180) gStart -= 360;
                        if (gdist < ringHalfWidth && gdist > ringHalfWidth * 0.6f) {
                            dragStartAngle = gStart;
                            dragStartOffset = ringPhi;
                            ringTouched = true;
                        }
                    }

                    // settings button
                    if (!ringTouched && x0 > settingsX && x0 < settingsX + settingsWidth && y0 > settingsY && y0 < settingsY + settingsHeight) {
                        // The panel indices are loaded from the current settings, with no row
                        // selected and setManualLocationOption at -1.
                        if (bubbleOn) { bubbleOption = 0; }
                        if (!bubbleOn) { bubbleOption = 1; }
                        sourceIndex = locationMode;
                        if (quadrantHeading) { headingOption = 0; }
                        if (!quadrantHeading) { headingOption = 1; }
                        coordinatesOption = coordinateMode;
                        selectedRow = -1;
                        optionsOpen = true;
                        setManualLocationOption = -1;
                        if (clickSoundId2 != 0 && soundEnabled) soundPool.play(clickSoundId2, clickVolume, clickVolume, 0, 0, 1f);
                        if (vibratorPresent && vibrateOn) vibrator.vibrate(vibrateLong);
                    }

                    // info button
                    if (!ringTouched && x0 > infoX && x0 < infoX + infoWidth && y0 > infoY && y0 < infoY + infoHeight) {
                        // This is ignored while the info dialog is showing. The banner is detached
                        // before the info dialog opens, and adAttached is cleared so it is not
                        // removed twice.
                        if (!infoDialogShowing) {
                            infoPressTime = System.currentTimeMillis();
                            infoPressed = true;
                            if (clickSoundId2 != 0 && soundEnabled)
                                soundPool.play(clickSoundId2, clickVolume, clickVolume, 0, 0, 1f);
                            if (vibratorPresent && vibrateOn) vibrator.vibrate(vibrateLong);
                            // Remove banner from view hierarchy
                            if (adLayoutBuilt && adAttached) {
                                adContainer.removeView(adLayout);
                                adAttached = false;
                            }
                            showInfoDialog();
                        }
                    }
                }

                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {

                break;
            }
            case MotionEvent.ACTION_MOVE: {
                final float x0 = ev.getX(pid), y0 = ev.getY(pid);

                // === Set-position screen ===
                if (setLocationScreen) {
                    // map
                    if (x0 > mapLeft && x0 < mapLeft + mapWidth && y0 > mapTop && y0 < mapTop + mapHeight) {
                        float lon = (x0 - (mapLeft + mapWidth * 0.5f)) / (mapWidth * 0.5f) * 180f;
                        boolean valid = true;
                        if (lon < -180f || lon > 180f) valid = false;
                        float lat = ((mapTop + mapHeight * 0.5f) - y0) / (mapHeight * 0.5f) * 90f;
                        if (lat < -90f || lat > 90f) valid = false;
                        if (valid) {
                            customLongitude = lon;
                            customLatitude = lat;
                            GeomagneticField field = new GeomagneticField((float) customLatitude, (float) customLongitude, (float) customAltitude, System.currentTimeMillis());
                            customDeclination = field.getDeclination();
                            clampCursor();
                        }
                    }
                    break;
                }

                if (calibrateScreen) { break; }

                if (optionsOpen) {
                    handleTouch(x0, y0, 1);
                }

                if (ringTouched) {

                    if (y0 > frameTop + frameHeight - ringHeight) {
                        final float gdx = x0 - compassCenterX, gdy = y0 - compassCenterY;
                        final float gdist = (float) Math.sqrt(gdx * gdx + gdy * gdy);
                        float gStart = vectorAngle(gdx, gdy) + 90;
                        while (gStart < -180) gStart += 360;
                        while (gStart > 180) gStart -= 360;
                        if (gdist < ringHalfWidth && gdist > ringHalfWidth * 0.6f) {
                            float deltaAngle = gStart - dragStartAngle;
                            while (deltaAngle < -180) deltaAngle += 360;
                            while (deltaAngle > 180) deltaAngle -= 360;
                            int newVal = (int) (dragStartOffset - deltaAngle);
                            while (newVal < 0) newVal += 360;
                            while (newVal >= 360) newVal -= 360;
                            if (newVal != ringPhi) {
                                ringPhi = newVal;
                                if (System.currentTimeMillis() - lastDragTime > 50) {
                                    if (clickSoundId2 != 0 && soundEnabled)
                                        soundPool.play(clickSoundId2, clickVolume, clickVolume, 0, 0, 1.5f);
                                    lastDragTime = System.currentTimeMillis();
                                }
                            }
                        } else {
                            ringTouched = false;
                        }
                    } else {
                        ringTouched = false;
                    }
                    break;
                }


                // === Mode icon row ===
                if (x0 > tab1X && y0 > tab1Y && y0 <= (tab1Y+tabIconHeight)) {
                    if (x0 < tab1X+tabIconWidth) {
                        if (optionsOpen) { optionsOpen = false; }
                        if (readoutMode != 0) {
                            readoutMode = 0;
                            if (clickSoundId2 != 0 && soundEnabled) soundPool.play(clickSoundId2, clickVolume, clickVolume, 0, 0, 1f);
                            if (vibratorPresent && vibrateOn) vibrator.vibrate(vibrateLong);
                        }
                    } else if (x0 < tab2X+tabIconWidth) {
                        if (optionsOpen) { optionsOpen = false; }
                        if (readoutMode != 1) {
                            readoutMode = 1;
                            if (clickSoundId2 != 0 && soundEnabled) soundPool.play(clickSoundId2, clickVolume, clickVolume, 0, 0, 1f);
                            if (vibratorPresent && vibrateOn) vibrator.vibrate(vibrateLong);
                            if (locationMode == 0) {
                                if (gpsEnabled && locationEnabled) {
                                    if (!gpsListening) startGPS();
                                } else if (networkEnabled && locationEnabled && !networkListening) {
                                    startGSM();
                                }
                            } else if (locationMode == 1) {
                                if (gpsEnabled && locationEnabled && !gpsListening) startGPS();
                            } else if (locationMode == 2) {
                                if (networkEnabled && locationEnabled && !networkListening) startGSM();
                            }
                        }
                    } else if (x0 < tab3X+tabIconWidth) {
                        if (optionsOpen) { optionsOpen = false; }
                        if (readoutMode != 2) {
                            readoutMode = 2;
                            if (clickSoundId2 != 0 && soundEnabled) soundPool.play(clickSoundId2, clickVolume, clickVolume, 0, 0, 1f);
                            if (vibratorPresent && vibrateOn) vibrator.vibrate(vibrateLong);
                        }
                    } else if (x0 < tab4X+tabIconWidth) {
                        if (optionsOpen) { optionsOpen = false; }
                        if (readoutMode != 3) {
                            readoutMode = 3;
                            if (clickSoundId2 != 0 && soundEnabled) soundPool.play(clickSoundId2, clickVolume, clickVolume, 0, 0, 1f);
                            if (vibratorPresent && vibrateOn) vibrator.vibrate(vibrateLong);
                        }
                    }
                }

                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {

                break;
            }
            case MotionEvent.ACTION_UP: {
                ringTouched = false;
				worldMapPressed = false;

                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                ringTouched = false;
                worldMapPressed = false;

                break;
            }
        }
        }
        return true;
    }

	// Hit-tests a touch against the menu column and the option panel of the selected menu row.
	private void handleTouch(float touchX, float touchY, int action) {
		boolean handled = false;

		if (optionsPercent > 50.0f) {
			if (touchX < labelX + labelWidth) {
				if (touchX > labelX && touchY < rowsBottomY) {
					// Rows count upward from the bottom edge: rowUnit 100, rowsBottomY 1000,
					// touchY 950 gives floor(0.5) = 0, so row 5; touchY 420 gives floor(5.8) = 5,
					// so row 0; touchY 380 gives 6, so row -1 and the selection is cleared.
					int row = (5 - (int) Math.floor((rowsBottomY - touchY) / rowUnit));
					if (row < 0 || row >= 6) {
						selectedRow = -1;
					} else {
						selectedRow = row;
					}
					handled = true;
				}

				// The settings tap band runs from 0.25 to 1.75 cell heights below the gauge, on
				// ACTION_DOWN only. settingsDialogShowing stays true from showSettingsDialog until its dismiss
				// listener runs, so a second tap cannot open a second dialog.
				if (action == MotionEvent.ACTION_DOWN && touchY > rowsBottomY + rowUnit * 0.25F && touchY < rowsBottomY + rowUnit * 1.75F && !settingsDialogShowing) {
					lastTapTime = System.currentTimeMillis();
					tapped = true;
					if (clickSoundId2 != 0 && soundEnabled) {
						soundPool.play(clickSoundId2, clickVolume, clickVolume, 0, 0, 1);
					}
					if (vibratorPresent && vibrateOn) {
						vibrator.vibrate(vibrateLong);
					}
					if (adLayoutBuilt && adAttached) {
						adContainer.removeView(adLayout);
						adAttached = false;
					}
					showSettingsDialog();
				}
			} else {
				if (selectedRow == 0 && touchX > modeMenuX && touchX < modeMenuX + modeMenuWidth && touchY > modeMenuY && touchY < modeMenuY + modeMenuItemHeight * 3.0F) {
					int row = (int) Math.floor((touchY - modeMenuY) / modeMenuItemHeight);
					if (row >= 0 && row < 3 && row != bubbleOption && accelerometerRegistered) {
						bubbleOption = row;
						if (bubbleOption == 0) {
							bubbleOn = true;
						}
						if (bubbleOption == 1) {
							bubbleOn = false;
						}
						if (bubbleOption == 2) {
							if (clickSoundId2 != 0 && soundEnabled) {
								soundPool.play(clickSoundId2, clickVolume, clickVolume, 0, 0, 1);
							}
							calibrationFadeStart = System.currentTimeMillis();
							cancelPressed = false;
							orientationLocked = false;
							tiltSnapped = false;
							calButton1Pressed = false;
							doCal2 = false;
							doCal1 = false;
							step1Done = false;
							calibrationFinished = false;
							step2Done = false;
							calibrating = true;
							// Before calibration starts, the alignment angles are copied into
							// buffer* and the scales into previousScale*, and every lock and
							// progress flag is cleared.
							bufferBeta = alignAngleX;
							bufferGamma = alignAngleY;
							bufferEpsilon = alignAngleZ;
							previousScaleX = scaleX;
							previousScaleY = scaleY;
							previousScaleZ = scaleZ;
							animDuration = 1200;
							fadeInDuration = 1200;
						}
					}
					handled = true;
				}

				if (selectedRow == 1 && touchX > needleMenuX && touchX < needleMenuX + needleMenuWidth && touchY > needleMenuY && touchY < needleMenuY + needleMenuItemHeight * 3.0F) {
					int row = (int) Math.floor((touchY - needleMenuY) / needleMenuItemHeight);
					if (row >= 0 && row < 3 && row != needleOption) {
						if (!declinationReady) {
							if (row == 0) {
								needleOption = row;
							}
						} else {
							needleOption = row;
						}
					}
					handled = true;
				}

				if (selectedRow == 2) {
					if (touchX > sourceMenuX && touchX < sourceMenuX + sourceMenuWidth && touchY > sourceMenuY && touchY < sourceMenuY + sourceMenuItemHeight * 5.0F) {
						int row = (int) Math.floor((touchY - sourceMenuY) / sourceMenuItemHeight);
						if (row >= 0 && row < 5 && row != sourceIndex && providerAvailable[row]) {
							sourceIndex = row;
							locationMode = sourceIndex;
							if (locationMode == 0) {
								if (gpsEnabled && locationEnabled) {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
										checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
									}
									lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
									if (lastLocation != null) {
										currentLatitude = lastLocation.getLatitude();
										currentLongitude = lastLocation.getLongitude();
										gpsLatitude = currentLatitude;
										gpsLongitude = currentLongitude;
										gpsHasAltitude = lastLocation.hasAltitude();
										gpsFixAvailable = true;
										if (gpsHasAltitude) {
											altitude = lastLocation.getAltitude();
											gpsAltitude = altitude;
										} else {
											altitude = 0.0;
											gpsAltitude = 0.0;
										}
										declination = new GeomagneticField((float) currentLatitude, (float) currentLongitude, (float) altitude, System.currentTimeMillis()).getDeclination();
										declinationReady = true;
									}
									if (!gpsListening) {
										startGPS();
									}
								} else if (networkEnabled && locationEnabled) {
									lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
									if (lastLocation != null) {
										currentLatitude = lastLocation.getLatitude();
										currentLongitude = lastLocation.getLongitude();
										networkLatitude = currentLatitude;
										networkLongitude = currentLongitude;
										networkHasAltitude = lastLocation.hasAltitude();
										networkFixAvailable = true;
										if (networkHasAltitude) {
											altitude = lastLocation.getAltitude();
											networkAltitude = altitude;
										} else {
											altitude = 0.0;
											networkAltitude = 0.0;
										}
										declination = new GeomagneticField((float) currentLatitude, (float) currentLongitude, (float) altitude, System.currentTimeMillis()).getDeclination();
										declinationReady = true;
									}
									if (!networkListening) {
										startGSM();
									}
								}
							} else if (locationMode == 1) {
								if (gpsEnabled && locationEnabled) {
									lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
									if (lastLocation != null) {
										currentLatitude = lastLocation.getLatitude();
										currentLongitude = lastLocation.getLongitude();
										gpsLatitude = currentLatitude;
										gpsLongitude = currentLongitude;
										gpsHasAltitude = lastLocation.hasAltitude();
										gpsFixAvailable = true;
										if (gpsHasAltitude) {
											altitude = lastLocation.getAltitude();
											gpsAltitude = altitude;
										} else {
											altitude = 0.0;
											gpsAltitude = 0.0;
										}
										declination = new GeomagneticField((float) currentLatitude, (float) currentLongitude, (float) altitude, System.currentTimeMillis()).getDeclination();
										declinationReady = true;
									}
									if (!gpsListening) {
										startGPS();
									}
								}
							} else if (locationMode == 2) {
								if (networkEnabled && locationEnabled) {
									lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
									if (lastLocation != null) {
										currentLatitude = lastLocation.getLatitude();
										currentLongitude = lastLocation.getLongitude();
										networkLatitude = currentLatitude;
										networkLongitude = currentLongitude;
										networkHasAltitude = lastLocation.hasAltitude();
										networkFixAvailable = true;
										if (networkHasAltitude) {
											altitude = lastLocation.getAltitude();
											networkAltitude = altitude;
										} else {
											altitude = 0.0;
											networkAltitude = 0.0;
										}
										declination = new GeomagneticField((float) currentLatitude, (float) currentLongitude, (float) altitude, System.currentTimeMillis()).getDeclination();
										declinationReady = true;
									}
									if (!networkListening) {
										startGSM();
									}
								}
							} else if (locationMode == 3) {
								if (customPositionSet) {
									currentLatitude = customLatitude;
									// In custom mode, customLongitude is the value used as the
									// longitude.
									currentLongitude = customLongitude;
									if (customHasAltitude) {
										altitude = customAltitude;
									} else {
										altitude = 0.0;
									}
									declination = new GeomagneticField((float) currentLatitude, (float) currentLongitude, (float) altitude, System.currentTimeMillis()).getDeclination();
									declinationReady = true;
								}
							} else {
								declinationReady = false;
							}
						}
						handled = true;
					}

					// The action button saves the previous custom position and declination into
					// previous*, then recomputes. The new declination also becomes
					// customDeclination; openingSetLocation and openingSetLocationStart mark when that
					// save happened.
					if (locationMode == 3 && touchX > actionX && touchX < actionX + actionWidth && touchY > actionY && touchY < actionY + actionHeight * 1.0f) {
						previousLatitude = customLatitude;
						previousLongitude = customLongitude;
						previousAltitude = customAltitude;
						previousHasAltitude = customHasAltitude;
						previousDeclination = customDeclination;
						clampCursor();
						slSet1Pressed = false;
						slSet2Pressed = false;
						slSet3Pressed = false;
						slDonePressed = false;
						slCancelPressed = false;
						slFromGpsPressed = false;
						slFromNetworkPressed = false;
						setManualLocationOption = 0;
						GeomagneticField field;
						if (customHasAltitude) {
							field = new GeomagneticField((float) customLatitude, (float) customLongitude, (float) customAltitude, System.currentTimeMillis());
						} else {
							field = new GeomagneticField((float) customLatitude, (float) customLongitude, 0.0f, System.currentTimeMillis());
						}
						customDeclination = declination = field.getDeclination();
						openingSetLocationStart = System.currentTimeMillis();
						setLocationDone = false;
						openingSetLocation = true;
						handled = true;
					}
				}

				if (selectedRow == 3 && touchX > option5X && touchX < option5X + option5Width && touchY > option5Y && touchY < option5Y + option5Height * 2.0f) {
					int row = (int) Math.floor((touchY - option5Y) / option5Height);
					if (row >= 0 && row < 2 && row != headingOption) {
						headingOption = row;
						if (headingOption == 0) {
							quadrantHeading = true;
						}
						if (headingOption == 1) {
							quadrantHeading = false;
						}
					}
					handled = true;
				}

				if (selectedRow == 4 && touchX > precisionMenuX && touchX < precisionMenuX + precisionMenuWidth && touchY > precisionMenuY && touchY < precisionMenuY + precisionMenuItemHeight * 3.0F) {
					int row = (int) Math.floor((touchY - precisionMenuY) / precisionMenuItemHeight);
					if (row >= 0 && row < 3 && row != coordinatesOption) {
						coordinatesOption = row;
						coordinateMode = coordinatesOption;
					}
					handled = true;
				}

				if (selectedRow == 5 && touchX > magNorthMenuX && touchX < magNorthMenuX + magNorthMenuWidth && touchY > magNorthMenuY && touchY < magNorthMenuY + magNorthMenuItemHeight * 2.0F * 2.0F) {
					int row = (int) Math.floor((touchY - magNorthMenuY) / (magNorthMenuItemHeight + magNorthMenuItemHeight));
					if (row >= 0 && row < 2 && row != magNorthOption && accelerometerRegistered) {
						magNorthOption = row;
					}
					handled = true;
				}
			}
		}

		// A down touch that hits no region clears optionsOpen; moves and ups leave it alone.
		if (!handled && action == MotionEvent.ACTION_DOWN) {
			optionsOpen = false;
		}
	}

	public void showSettingsDialog() {
		settingsDialogShowing = true;
		View dialogView = LayoutInflater.from(this).inflate(R.layout.settings, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(dialogView);
		final CheckBox soundCheckBox = dialogView.findViewById(R.id.checkBoxSoundOn);
		final CheckBox vibrateCheckBox = dialogView.findViewById(R.id.checkBoxVibrateOn);
		final CheckBox stayAwakeCheckBox = dialogView.findViewById(R.id.checkBoxStayAwake);
		final Button resetButton = dialogView.findViewById(R.id.ResetAll);
		final Button revokeButton = dialogView.findViewById(R.id.revoke);

		if (consentReady && canRevoke && adsEnabled) {
			revokeButton.setVisibility(View.VISIBLE);
		} else {
			revokeButton.setVisibility(View.INVISIBLE);
		}

		soundCheckBox.setChecked(soundEnabled);
		// The vibrate box can be changed only while vibratorPresent is true; its checked state
		// always follows vibrateOn.
		vibrateCheckBox.setEnabled(vibratorPresent);

		if (vibrateOn) {
			vibrateCheckBox.setChecked(true);
		} else {
			vibrateCheckBox.setChecked(false);
		}

		stayAwakeCheckBox.setChecked(keepScreenOn);
		soundCheckBox.setSoundEffectsEnabled(soundEnabled);
		vibrateCheckBox.setSoundEffectsEnabled(soundEnabled);
		stayAwakeCheckBox.setSoundEffectsEnabled(soundEnabled);
		resetButton.setSoundEffectsEnabled(soundEnabled);
		revokeButton.setSoundEffectsEnabled(soundEnabled);
		builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				vibrateOn = vibrateCheckBox.isChecked();
				keepScreenOn = stayAwakeCheckBox.isChecked();
				soundEnabled = soundCheckBox.isChecked();
				savePreferences();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface unused) {
				settingsDialogShowing = false;
				if (adsEnabled) {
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

		dialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		dialog.show();
		if (!soundEnabled) {
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setSoundEffectsEnabled(false);
		}

		// Window size is applied after show() so it replaces the dialog's default size: 95% of the
		// screen, centred.
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		layoutParams.copyFrom(dialog.getWindow().getAttributes());
		layoutParams.width = (int) (screenWidth * 0.95F);
		layoutParams.height = (int) (screenHeight * 0.95F);
		layoutParams.x = 0;
		layoutParams.y = 0;
		layoutParams.gravity = Gravity.CENTER;
		dialog.getWindow().setAttributes(layoutParams);

		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View unused) {
				View sureView = LayoutInflater.from(MainActivity.this).inflate(R.layout.are_you_sure_all, null);
				AlertDialog.Builder sureBuilder = new AlertDialog.Builder(MainActivity.this);
				sureBuilder.setView(sureView);
				sureBuilder
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						})
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								soundEnabled = true;
								soundCheckBox.setChecked(true);
								vibrateOn = false;
								vibrateCheckBox.setChecked(false);
								if (!keepScreenOn) {
									keepScreenOn = true;
									stayAwakeCheckBox.setChecked(true);
								}
								locationMode = 0;
								alignAngleX = 0.0f;
								alignAngleY = 0.0f;
								alignAngleZ = angleZOffset = baseAngle + 90.0f;
								needleOption = 2;
								bubbleOn = true;
								magNorthOption = 1;
								if (!accelerometerRegistered) {
									bubbleOn = false;
									magNorthOption = 0;
								}
								quadrantHeading = true;
								coordinateMode = 1;
								customPositionSet = false;
								customLatitude = 0.0;
								customLongitude = 0.0;
								customAltitude = 0.0;
								customHasAltitude = false;
								ringPhi = 0.0f;
								savePreferences();
							}
						});
				AlertDialog sureDialog = sureBuilder.create();
				sureDialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
				sureDialog.show();
				if (!soundEnabled) {
					sureDialog.getButton(AlertDialog.BUTTON_POSITIVE).setSoundEffectsEnabled(false);
					sureDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setSoundEffectsEnabled(false);
				}
			}
		});

		revokeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View unused) {
				if (adLayoutBuilt) {
					if (adAttached) {
						adContainer.removeView(adLayout);
						adAttached = false;
					}
					adLayoutBuilt = false;
					adLayout = null;
				}
				consentStatus = 0;
				handleConsentResult();
			}
		});

		stayAwakeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton unused, boolean isChecked) {
				keepScreenOn = isChecked;
				if (keepScreenOn) {
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});

		soundCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton unused, boolean isChecked) {
				soundEnabled = isChecked;
				soundCheckBox.setSoundEffectsEnabled(soundEnabled);
				vibrateCheckBox.setSoundEffectsEnabled(soundEnabled);
				stayAwakeCheckBox.setSoundEffectsEnabled(soundEnabled);
				resetButton.setSoundEffectsEnabled(soundEnabled);
				revokeButton.setSoundEffectsEnabled(soundEnabled);
			}
		});
	}

  /**
   * Builds and shows the info dialog. infoDialogShowing stays true until the dialog is dismissed.
   */
  public void showInfoDialog() {
    infoDialogShowing = true;
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    final ScrollView scrollView = new ScrollView(this);
    final LinearLayout linearLayout  = new LinearLayout(this);

    final TextView title = new TextView(this);
    final TextView moreApps = new TextView(this);

    linearLayout.setOrientation(LinearLayout.VERTICAL);

    LinearLayout topLayout  = new LinearLayout(this);
    topLayout.setOrientation(LinearLayout.HORIZONTAL);

    title.setText("Info");

    title.setTextSize(20);
    title.setPadding(4, 12, 4, 2);

    topLayout.addView(title);

    moreApps.setText("    Tap here for more apps from Examplesoft");
    moreApps.setTextColor(Color.rgb(30, 170, 250));
    moreApps.setTextSize(12);
    moreApps.setPadding(4, 12, 4, 8);

    topLayout.addView(moreApps);

    moreApps.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick (View v) { 

              // Change the colour of the text in the 'more apps' button
              // to visually give an indication to the user that it has been clicked.
     
              moreApps.setTextColor(Color.rgb(120, 100, 220));

              // Show the publisher's full list of apps in the store.
              if (playStoreEnabled) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://search?q=pub:examplesoft"));
                startActivity(intent);
              }

              if (amazonStoreEnabled) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.amazon.com/gp/mas/dl/android?asin=YOUR_ASIN&showAll=1"));
                startActivity(intent);
              }
            }
    });
    linearLayout.addView(topLayout);

    // Link to the privacy policy statement.
    final TextView privacy = new TextView(this);
    privacy.setText("Tap here for Privacy Policy");
    privacy.setTextColor(Color.rgb(30, 170, 250));
    privacy.setTextSize(12);
    privacy.setPadding(4, 22, 4, 26);

    privacy.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick (View v) { 

              // Change the colour of the text in the 'privacy policy' button
              // to visually give an indication to the user that it has been clicked.
     
              privacy.setTextColor(Color.rgb(120, 100, 220));

              // Open the privacy policy statement
              Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.examplesoft.example/privacy_policy/pp40.html"));
              startActivity(intent);
            }
    });

    linearLayout.addView(privacy);

    if (locationEnabled == false) {
      final TextView location = new TextView(this);
      location.setText("Location Permission was not granted at some point.  "
        + "App functionality is reduced.  "
        + "To get location data from GPS/network, "
        + "check the app has the permission granted in the android settings.  "
        + "Also check that if there is a general location services setting, "
        + "that it is enabled.");

      location.setTextColor(Color.rgb(140, 140, 140));
      location.setTextSize(12);
      location.setPadding(4, 22, 4, 26);
      linearLayout.addView(location);
    }
    
    if (magneticSensorPresent == false) {

      TextView magnetometerAbsent = new TextView(this);
      magnetometerAbsent.setText("No Magnetic Field Sensor Detected on this Device");
      magnetometerAbsent.setTextColor(Color.rgb(150, 150, 150));
      magnetometerAbsent.setPadding(4, 8, 4, 26);
      magnetometerAbsent.setTextSize(12);
      linearLayout.addView(magnetometerAbsent);
    } else {
      TextView magnetometerDetails = new TextView(this);
      magnetometerDetails.setText("Magnetic Sensor Details:");
      magnetometerDetails.setTextColor(Color.rgb(220, 220, 220));
      magnetometerDetails.setTextSize(12);
      linearLayout.addView(magnetometerDetails);

      magnetometerDetails = new TextView(this);
      magnetometerDetails.setText("  Name = " + sensorName);
      magnetometerDetails.setTextColor(Color.rgb(200, 150, 50));
      magnetometerDetails.setTextSize(12);
      linearLayout.addView(magnetometerDetails);

      magnetometerDetails = new TextView(this);
      magnetometerDetails.setText("  Vendor = " + sensorVendor);
      magnetometerDetails.setTextColor(Color.rgb(200, 150, 50));
      magnetometerDetails.setTextSize(12);
      linearLayout.addView(magnetometerDetails);

      magnetometerDetails = new TextView(this);
      magnetometerDetails.setText("  Version = " + String.valueOf(sensorVersion));
      magnetometerDetails.setTextColor(Color.rgb(200, 150, 50));
      magnetometerDetails.setTextSize(12);
      linearLayout.addView(magnetometerDetails);

      magnetometerDetails = new TextView(this);
      magnetometerDetails.setText("  Resolution = " + String.valueOf(sensorResolution));
      magnetometerDetails.setTextColor(Color.rgb(200, 150, 50));
      magnetometerDetails.setTextSize(12);
      linearLayout.addView(magnetometerDetails);

      magnetometerDetails = new TextView(this);
      magnetometerDetails.setText("  Max Range = " + String.valueOf(sensorMaxRange));
      magnetometerDetails.setTextColor(Color.rgb(200, 150, 50));
      magnetometerDetails.setTextSize(12);
      linearLayout.addView(magnetometerDetails);

      magnetometerDetails = new TextView(this);
      magnetometerDetails.setText("  Power = " + String.valueOf(sensorPower) + " mW");
      magnetometerDetails.setTextColor(Color.rgb(200, 150, 50));
      magnetometerDetails.setPadding(0, 0, 0, 14);
      magnetometerDetails.setTextSize(12);
      linearLayout.addView(magnetometerDetails);
    }

    // Add a WebView showing the bundled info page.
    WebView textFrame = new WebView(this);
    linearLayout.addView(textFrame);
    
    scrollView.addView(linearLayout);
    String pathToFileOnDisk = "file:///android_asset/index_compass.html";
    textFrame.loadUrl(pathToFileOnDisk);

    builder.setView(scrollView);

    AlertDialog tmp = builder.create();
    tmp.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialogInterface) {
        infoDialogShowing = false;
        if (adsEnabled) {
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
    tmp.show();

    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
    lp.copyFrom(tmp.getWindow().getAttributes());
    lp.width  = (int)(screenWidth  * 0.95f); 
    lp.height = (int)(screenHeight * 0.95f);
    lp.x = 0;
    lp.y = 0;
    lp.gravity = Gravity.CENTER;

    tmp.getWindow().setAttributes(lp);
  }

  @Override
  public void onSensorChanged(SensorEvent event) {

    if (event.sensor == accelerometer) {
      while (bufferLocked) {
        try {
          Thread.sleep(1);
        } catch (InterruptedException ie) {
          // Ignored; keep waiting for the buffer to be released.
        }
      }
      accelWriting = true;

      accelX[accelIndex] = event.values[0];
      accelY[accelIndex] = event.values[1];
      accelZ[accelIndex] = event.values[2];
      accelTimes[accelIndex] = System.currentTimeMillis(); 
      
      accelIndex++;

      if (accelIndex >= 100) {
        accelIndex = 0;
      }

      accelSampleCount++;
      accelWriting = false;
    }

    if (event.sensor == magnetometer) {
      float x1 = event.values[0];
      float y1 = event.values[1];
      float z1 = event.values[2];

      float x2 = x1;
      float y2 = y1;

      // Rotate the x/y components according to the base angle.
      x1 = x2;
      y1 = y2;

      if (baseAngle == 90.0f) {
        x2 = -y1;
        y2 = x1;
      }

      x1 = x2;
      y1 = y2;
      
      if (baseAngle == 180.0f) {
        x2 = -x1;
        y2 = -y1;
      }

      x1 = x2;
      y1 = y2;
      
      if (baseAngle == 270.0f) {
        x2 = y1;
        y2 = -x1;
      }
 
      // The rotated x goes into magX and the rotated y into magY; z is stored
      // unrotated.
      magX[magIndex] = x2;
      magY[magIndex]  = y2;

      magZ[magIndex] = z1;
      magTimes[magIndex] = System.currentTimeMillis();
      magIndex++;

      if (magIndex >= 220) {
        magIndex = 0;
      }

      if (magneticDataReceived == false) {
        magneticDataReceived = true;
      }
    }
  }
	
	// ----------
	
	private void updateReadings() {
		
		//---------------
		// SMOOTH
		float sumX = 0;
		float sumY = 0;
		float sumZ = 0;
					
		long timeNow = System.currentTimeMillis();
		float timeMul = 0;
		float sumTimeMul = 0;
					
		for (int i = 0; i<220;i++) {
			if ((timeNow-magTimes[i]) < magSensorTimeConst) {
				timeMul = 1.0f-((timeNow-magTimes[i])/magSensorTimeConst);
				
				sumX = sumX + (magX[i] * timeMul);
				sumY = sumY + (magY[i] * timeMul);
				sumZ = sumZ + (magZ[i] * timeMul);
						
				sumTimeMul = sumTimeMul + timeMul;
			}
		}
					
		if (sumTimeMul > 0) {
			sumX=sumX / sumTimeMul;
			sumY=sumY / sumTimeMul;
			sumZ=sumZ / sumTimeMul;
		} else {
			// no recent samples: take the newest one
			int lastIndex = magIndex - 1;
			// magIndex is treated as the next slot to write, so the newest sample sits one slot
			// behind it. When magIndex is 0, that slot is 219.
			if (lastIndex < 0) { lastIndex = lastIndex + 220; }
			sumX = magX[lastIndex];
			sumY = magY[lastIndex];
			sumZ = magZ[lastIndex];
		}
		
		smoothX = sumX;
		smoothY = sumY;
		smoothZ = sumZ;
		
		// ----------
		// rotate the field vector into the frame given by the averaged acceleration
		
		if (accelSampleCount > 0 && magNorthOption == 1) {
		
			float gVestX = smoothX;
			float gVestY = smoothY;
			float gVestZ = smoothZ;
		
			float pomX = 0;
			float pomY = 0;
			float pomZ = 0;
		
			float angleYZ = 0;
			float angleXY = 0;
		
			double cosang = 0;
			double sinang = 0;
		
			if ((Math.abs(GPSaccelFilteredZ) > Math.abs(GPSaccelFilteredY)) && (Math.abs(GPSaccelFilteredZ) > Math.abs(GPSaccelFilteredX))) {
			
				// Z is up
				if (GPSaccelFilteredZ > 0) {
					angleXY = (float) (Math.atan2 (-GPSaccelFilteredX, GPSaccelFilteredZ) * 180 / Math.PI);
					float absXZ = (float) Math.sqrt(GPSaccelFilteredX*GPSaccelFilteredX + GPSaccelFilteredZ * GPSaccelFilteredZ);
					angleYZ = (float) (Math.atan (GPSaccelFilteredY / absXZ) * 180 / Math.PI);
									
					cosang = Math.cos(-angleXY / 180 * Math.PI);
					sinang = Math.sin(-angleXY / 180 * Math.PI);
					
					pomX = (float) (gVestX * cosang - gVestZ * sinang);
					pomZ = (float) (gVestZ * cosang + gVestX * sinang);
					gVestX = pomX;
					gVestZ = pomZ;
					// --
					cosang = Math.cos(-angleYZ / 180 * Math.PI);
					sinang = Math.sin(-angleYZ / 180 * Math.PI);
					
					pomY = (float) (gVestY * cosang + gVestZ * sinang);
					pomZ = (float) (gVestZ * cosang - gVestY * sinang);
					gVestY = pomY;
					gVestZ = pomZ;
					
				} else {
					
					angleXY = (float) (Math.atan2 (-GPSaccelFilteredX, -GPSaccelFilteredZ) * 180 / Math.PI);
					
					float absXZ = (float) Math.sqrt(GPSaccelFilteredX * GPSaccelFilteredX + GPSaccelFilteredZ * GPSaccelFilteredZ);
					angleYZ = (float) (Math.atan (GPSaccelFilteredY / absXZ) * 180 / Math.PI);
				
					cosang = Math.cos(-angleXY / 180 * Math.PI);
					sinang = Math.sin(-angleXY / 180 * Math.PI);
					
					pomX = (float) (gVestX * cosang + gVestZ * sinang);
					pomZ = (float) (gVestX * sinang - gVestZ * cosang);
					gVestX = pomX;
					gVestZ = pomZ;
					
					cosang = Math.cos(-angleYZ / 180 * Math.PI);
					sinang = Math.sin(-angleYZ / 180 * Math.PI);
					
					pomY = (float) (gVestY * cosang + gVestZ * sinang);
					pomZ = (float) (gVestZ * cosang - gVestY * sinang);
					gVestY = pomY;
					gVestZ = pomZ;
					
				}
			
			} else {
				
				// X or Y is up	
				if ((Math.abs(GPSaccelFilteredY) > Math.abs(GPSaccelFilteredX)) && (Math.abs(GPSaccelFilteredY) > Math.abs(GPSaccelFilteredZ))) {
					// Y is up
					
					if (GPSaccelFilteredY > 0) {
											
						// obraceni kolem Z
						angleXY = (float) (Math.atan2(-GPSaccelFilteredX , GPSaccelFilteredY ) * 180 / Math.PI);
											
						cosang = Math.cos(-angleXY / 180 * Math.PI);
						sinang = Math.sin(-angleXY / 180 * Math.PI);
											
						pomX = (float) (gVestX * cosang - gVestY * sinang);
						pomY = (float) (gVestX * sinang + gVestY * cosang);
						gVestX = pomX;
						gVestY = pomY;
											
						// obraceni kolem X
						angleYZ = (float) (Math.atan(-GPSaccelFilteredZ / (float) Math.sqrt(GPSaccelFilteredX * GPSaccelFilteredX + GPSaccelFilteredY * GPSaccelFilteredY) ) * 180 / Math.PI);
						cosang = Math.cos(-angleYZ / 180 * Math.PI);
						sinang = Math.sin(-angleYZ / 180 * Math.PI);
											
						pomY = (float) (gVestY * sinang - gVestZ * cosang);
						pomZ = (float) (gVestY * cosang + gVestZ * sinang);
						gVestY = pomY;
						gVestZ = pomZ;

						float angle_x_y = vectorAngle(GPSaccelFilteredX , GPSaccelFilteredY) - 90;
											
						// obraceni kolem Z
						cosang = Math.cos(angle_x_y / 180 * Math.PI);
						sinang = Math.sin(angle_x_y / 180 * Math.PI);
											
						pomX = ((float) (gVestX * cosang - gVestY * sinang));
						pomY = ((float) (gVestY * cosang + gVestX * sinang));
											
						gVestX = pomX;
						gVestY = pomY;
						
					} else {
											
						// obraceni kolem Z
						angleXY = (float) (Math.atan2 (-GPSaccelFilteredX, GPSaccelFilteredY) * 180 / Math.PI);
											
						cosang = Math.cos(-angleXY / 180 * Math.PI);
						sinang = Math.sin(-angleXY / 180 * Math.PI);
											
						pomX = (float) (gVestX * cosang - gVestY * sinang);
						pomY = (float) (gVestX * sinang + gVestY * cosang);
											
						gVestX = pomX;
						gVestY = pomY;
											
						// obraceni kolem X
						angleYZ = (float) (Math.atan (-GPSaccelFilteredZ / (float) Math.sqrt(GPSaccelFilteredX * GPSaccelFilteredX + GPSaccelFilteredY * GPSaccelFilteredY) ) * 180 / Math.PI);					
						cosang = Math.cos(-angleYZ / 180 * Math.PI);
						sinang = Math.sin(-angleYZ / 180 * Math.PI);
						
						pomY = (float) (gVestY * sinang - gVestZ * cosang);
						pomZ = (float) (gVestY * cosang + gVestZ * sinang);
						
						gVestY = pomY;
						gVestZ = pomZ;
											
						float angle_x_y = vectorAngle(GPSaccelFilteredX , GPSaccelFilteredY) - 90;
											
						// obraceni kolem Z
						cosang = Math.cos(angle_x_y / 180 * Math.PI);
						sinang = Math.sin(angle_x_y / 180 * Math.PI);
						
						pomX = ((float) (gVestX * cosang - gVestY * sinang));
						pomY = ((float) (gVestY * cosang + gVestX * sinang));
						
						gVestX = pomX;
						gVestY = pomY;
						
					}
					
				} else {
									
						// X is up
									
						if (GPSaccelFilteredX > 0) {
							// obraceni kolem Z
							angleXY = (float) (Math.atan2 (GPSaccelFilteredY, GPSaccelFilteredX) * 180 / Math.PI);
										
							cosang = Math.cos(-angleXY / 180 * Math.PI);
							sinang = Math.sin(-angleXY / 180 * Math.PI);
								
							pomX = (float) (-gVestY * cosang - gVestX * sinang);
							pomY = (float) (gVestX * cosang - gVestY * sinang);
								
							gVestX = pomX;
							gVestY = pomY;
								
							// obraceni kolem X
							angleYZ = (float) (Math.atan (-GPSaccelFilteredZ / (float) Math.sqrt (GPSaccelFilteredX * GPSaccelFilteredX + GPSaccelFilteredY * GPSaccelFilteredY) ) * 180 / Math.PI);										
								
							cosang = Math.cos( -angleYZ / 180 * Math.PI);
							sinang = Math.sin( -angleYZ / 180 * Math.PI);
								
							pomY = (float) (gVestY * sinang - gVestZ * cosang);
							pomZ = (float) (gVestY * cosang + gVestZ * sinang);
								
							gVestY = pomY;
							gVestZ = pomZ;
								
							float angle_x_y = vectorAngle(GPSaccelFilteredX , GPSaccelFilteredY) - 90;
								
							// obraceni kolem Z
							cosang = Math.cos(angle_x_y / 180 * Math.PI);
							sinang = Math.sin(angle_x_y / 180 * Math.PI);
								
							pomX = ((float) (gVestX * cosang - gVestY * sinang));
							pomY = ((float) (gVestY * cosang + gVestX * sinang));
								
							gVestX = pomX;
							gVestY = pomY;
														
						} else {
										
							// obraceni kolem Z
							angleXY = (float) (Math.atan2 (-GPSaccelFilteredY, -GPSaccelFilteredX) * 180 / Math.PI);
										
							cosang = Math.cos(-angleXY / 180 * Math.PI);
							sinang = Math.sin(-angleXY / 180 * Math.PI);
								
							pomX = (float) (gVestY * cosang + gVestX * sinang);
							pomY = (float) (gVestY * sinang - gVestX * cosang);
								
							gVestX = pomX;
							gVestY = pomY;
								
							// obraceni kolem X
							angleYZ = (float) (Math.atan (-GPSaccelFilteredZ / (float) Math.sqrt (GPSaccelFilteredX * GPSaccelFilteredX + GPSaccelFilteredY * GPSaccelFilteredY) ) * 180 / Math.PI);										
								
							cosang = Math.cos( -angleYZ / 180 * Math.PI);
							sinang = Math.sin( -angleYZ / 180 * Math.PI);
								
							pomY = (float) (gVestY * sinang - gVestZ * cosang);
							pomZ = (float) (gVestY * cosang + gVestZ * sinang);
							
							gVestY = pomY;
							gVestZ = pomZ;
								
							float angle_x_y = vectorAngle(GPSaccelFilteredX, GPSaccelFilteredY) - 90;
								
							// obraceni kolem Z
							cosang = Math.cos(angle_x_y / 180 * Math.PI);
							sinang = Math.sin(angle_x_y / 180 * Math.PI);
								
							pomX = ((float) (gVestX * cosang - gVestY * sinang));
							pomY = ((float) (gVestY * cosang + gVestX * sinang));
								
							gVestX = pomX;
							gVestY = pomY;
								
						}
								
					}
			
			}
						
			smoothX = gVestX;
			smoothY = gVestY;
			smoothZ = gVestZ;
		
		}
	
		// -------------
		vectorMagnitude = (float) Math.sqrt(smoothX * smoothX + smoothY * smoothY + smoothZ * smoothZ);

		if (vectorMagnitude>0) {
			// acos gives 0..180, so elevationAngle ends up in -90..90. A horizontal field (smoothZ = 0)
			// gives angleHorMag 90 and elevationAngle 0. With a zero-length vector, angleHorMag keeps its
			// previous value.
			angleHorMag = (float) (Math.acos(smoothZ / vectorMagnitude) / Math.PI * 180);
		}

		elevationAngle = - (90 - angleHorMag);								

		if (smoothY>=0) {
			if (smoothX>=0) {
				if (smoothX == 0) {
					headingAngle = 90;
				} else {
					headingAngle = (float) (Math.atan(smoothY / smoothX) / Math.PI * 180);
				}
			} else {
				headingAngle = (float) (180-Math.atan(smoothY / (-smoothX)) / Math.PI * 180);
			}
		} else {																			
			if (smoothX>=0) {
				if (smoothX == 0) {
					headingAngle = 270;
				} else {
					headingAngle = (float) (360-Math.atan(-smoothY / (smoothX)) / Math.PI * 180);
				}
			} else {
				headingAngle=(float) (180+Math.atan(smoothY / smoothX) / Math.PI * 180);
			}
		}
		
	}
	
	public void calcAngle() {
		
		int adaptive_time_dif = 200;
		
		long time_now = 0;
		int ci = 0;
		long time_last = 0;
		
		float sum_t = 0;
		
		while (accelWriting) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {	}

		}
		
		bufferLocked = true;
		
		// --
				
		if (accelSampleCount > 0) {
						
			long numberPointGpsAccel = accelSampleCount;
				
			time_now = System.currentTimeMillis();
				
			ci = accelIndex-1;
			if (ci < 0){ci = ci + 100;}
			time_last = accelTimes[ci];
								
			GPSaccel_avgZ = 0;
			GPSaccel_avgY = 0;
			GPSaccel_avgX = 0;
									
			if (time_now-time_last > adaptive_time_dif * 6) {
										
				GPSaccel_avgX = accelX[ci];
				GPSaccel_avgY = accelY[ci];
				GPSaccel_avgZ = accelZ[ci];
										
			} else {
				
				sum_t = 0;
				
				// weighted average: weight rises with age up to adaptive_time_dif, then falls to zero at adaptive_time_dif * 6
				while (	((time_now-time_last) < (adaptive_time_dif)) && (numberPointGpsAccel>0) ) {
											
					GPSaccel_avgX = (GPSaccel_avgX + accelX[ci] * (5 * (time_now-time_last)) );
					GPSaccel_avgY = (GPSaccel_avgY + accelY[ci] * (5 * (time_now-time_last)) );
					GPSaccel_avgZ = (GPSaccel_avgZ + accelZ[ci] * (5 * (time_now-time_last)) );
					sum_t = sum_t + (5 * (time_now-time_last));
											
					numberPointGpsAccel--;
											
					ci--;
					if (ci<0) { ci = ci + 100; }
										
					time_last = accelTimes[ci];
											
				}					
										
				while (	((time_now-time_last) < (adaptive_time_dif*6)) &&  (numberPointGpsAccel>0) ) {
											
					GPSaccel_avgX = (GPSaccel_avgX + accelX[ci] * (adaptive_time_dif * 6 - (time_now-time_last)));
					GPSaccel_avgY = (GPSaccel_avgY + accelY[ci] * (adaptive_time_dif * 6 - (time_now-time_last)));
					GPSaccel_avgZ = (GPSaccel_avgZ + accelZ[ci] * (adaptive_time_dif * 6 - (time_now-time_last)));
					sum_t = sum_t + (adaptive_time_dif * 6 - (time_now-time_last));
											
					numberPointGpsAccel--;
												
					ci--;
					if (ci<0) { ci = ci + 100;  }
										
					time_last = accelTimes[ci];
				}
									
				GPSaccel_avgX = GPSaccel_avgX / sum_t;
				GPSaccel_avgY = GPSaccel_avgY / sum_t;
				GPSaccel_avgZ = GPSaccel_avgZ / sum_t;
				// Every sample walked is from this millisecond and weighs nothing, so the newest
				// is used alone.
				if (sum_t == 0) {
					ci = (accelIndex + 99) % 100;
					GPSaccel_avgX = accelX[ci];
					GPSaccel_avgY = accelY[ci];
					GPSaccel_avgZ = accelZ[ci];
				}
										
			}
										
			averagedAccelX = GPSaccel_avgX ;
			averagedAccelY = GPSaccel_avgY ;
			averagedAccelZ = GPSaccel_avgZ ;
									
			// --------------
			
			if (alignAngleX == 0 && alignAngleY == 0) {
				GPSaccelKorigovaneX = GPSaccel_avgX * scaleX;
				GPSaccelKorigovaneY = GPSaccel_avgY * scaleY;
				GPSaccelKorigovaneZ = GPSaccel_avgZ * scaleZ;
			} else {
				float rotatedXY = (float) (GPSaccel_avgX * scaleX * Math.cos(alignAngleX / 180 * Math.PI) + GPSaccel_avgY * scaleY * Math.sin(alignAngleX / 180 * Math.PI));
				GPSaccelKorigovaneZ = (float) (GPSaccel_avgZ * scaleZ * Math.cos(alignAngleY / 180 * Math.PI) + Math.sin(alignAngleY / 180 * Math.PI) * rotatedXY);
				GPSaccelKorigovaneX = (float) (GPSaccel_avgZ * scaleZ * Math.cos((alignAngleY + 90) / 180 * Math.PI) + rotatedXY * Math.cos(alignAngleY / 180 * Math.PI));
				GPSaccelKorigovaneY = (float) (GPSaccel_avgX * scaleX * Math.cos((alignAngleX + 90) / 180 * Math.PI) + GPSaccel_avgY * scaleY * Math.sin((alignAngleX + 90) / 180 * Math.PI));
				if (alignAngleY > 90) {
					float swap = GPSaccelKorigovaneX;
					GPSaccelKorigovaneX = GPSaccelKorigovaneY;
					GPSaccelKorigovaneY = swap;
				}
			}
			
			// The filtered vector is stored before the Z rotation. The axis choice in
			// updateReadings therefore sees it without alignAngleZ.
			GPSaccelFilteredX = GPSaccelKorigovaneX;
			GPSaccelFilteredY = GPSaccelKorigovaneY;
			GPSaccelFilteredZ = GPSaccelKorigovaneZ;
			
			// rotate about Z by alignAngleZ
			float pomX = GPSaccelKorigovaneX;
					 
			GPSaccelKorigovaneX = (float) (GPSaccelKorigovaneX * Math.cos(alignAngleZ / 180 * Math.PI) - GPSaccelKorigovaneY * Math.sin(alignAngleZ / 180 * Math.PI));
			GPSaccelKorigovaneY = (float) (GPSaccelKorigovaneY * Math.cos(alignAngleZ / 180 * Math.PI) + pomX * Math.sin(alignAngleZ / 180 * Math.PI));
			
			vectDelkaAccel=(float) Math.sqrt(GPSaccelKorigovaneX * GPSaccelKorigovaneX + GPSaccelKorigovaneY * GPSaccelKorigovaneY + GPSaccelKorigovaneZ * GPSaccelKorigovaneZ);
			if (vectDelkaAccel>0) {
				tiltAngle = (float) (Math.acos(GPSaccelKorigovaneZ / vectDelkaAccel) / Math.PI * 180);
			}
			
			rollAngle = (float) (Math.atan2( - GPSaccelKorigovaneY,  GPSaccelKorigovaneZ ) * 180 / Math.PI);
			pitchAngle = (float) (Math.atan( ( -GPSaccelKorigovaneX) / (float) Math.sqrt(GPSaccelKorigovaneY * GPSaccelKorigovaneY + GPSaccelKorigovaneZ * GPSaccelKorigovaneZ)) * 180 / Math.PI);					
			
			azimuth = vectorAngle(GPSaccelKorigovaneY, GPSaccelKorigovaneX);
									
			if (pitchAngle < -180) { pitchAngle = pitchAngle + 360; }
			if (pitchAngle > 180) { pitchAngle = pitchAngle - 360; }
			if (rollAngle < -180) { rollAngle = rollAngle + 360; }
			if (rollAngle > 180) { rollAngle = rollAngle - 360; }
			if (azimuth < -180) { azimuth = azimuth + 360; }
			if (azimuth > 180) { azimuth = azimuth - 360; }
			
		}
		
		bufferLocked = false;
		
	}


    // Angle of the vector (x, y) in degrees, 0..360
    public float vectorAngle(float x, float y) {
        if (y >= 0) {
            if (x >= 0) {
                if (x == 0) {
                    return 90;
                } else {
                    return (float) (Math.atan(y / x) / Math.PI * 180);
                }
            } else {
                return (float) (180 - Math.atan(y / -x) / Math.PI * 180);
            }
        } else {
            if (x >= 0) {
                if (x == 0) {
                    return 270;
                } else {
                    return (float) (360 - Math.atan(-y / x) / Math.PI * 180);
                }
            } else {
                return (float) (180 + Math.atan(y / x) / Math.PI * 180);
            }
        }
    }

    public void storeSampleMagnitudes() {
        while (accelWriting) {
        }
        processing = true;
        sampledX = averagedAccelX;
        sampledY = averagedAccelY;
        sampledZ = averagedAccelZ;
        float avgX = Math.abs(averagedAccelX), avgY = Math.abs(averagedAccelY), avgZ = Math.abs(averagedAccelZ);
        if (avgX > avgY && avgX > avgZ) {
            maxAbsA = maxAbsB = maxAbsC = avgX;
        } else if (avgY > avgZ) {
            maxAbsA = maxAbsB = maxAbsC = avgY;
        } else {
            maxAbsA = maxAbsB = maxAbsC = avgZ;
        }
        processing = false;

    }

    public void storeRawSample() {
        while (accelWriting) {
        }
        processing = true;
        storedX = averagedAccelX;
        storedY = averagedAccelY;
        storedZ = averagedAccelZ;
        float avgX = Math.abs(averagedAccelX), avgY = Math.abs(averagedAccelY), avgZ = Math.abs(averagedAccelZ);
        if (avgX > avgY && avgX > avgZ) {
            maxAbsC = avgX;
        } else if (avgY > avgZ) {
            maxAbsB = avgY;
        } else {
            maxAbsA = avgZ;
        }
        processing = false;
    }


    public void computeOrientation() {
        while (accelWriting) {
        }
        processing = true;
        savedX = averagedAccelX;
        savedY = averagedAccelY;
        savedZ = averagedAccelZ;
        float avgX = Math.abs(averagedAccelX), avgY = Math.abs(averagedAccelY), avgZ = Math.abs(averagedAccelZ);
        if (avgX > avgY && avgX > avgZ) {
            maxAbsC = avgX;
        } else if (avgY > avgZ) {
            maxAbsB = avgY;
        } else {
            maxAbsA = avgZ;
        }
        scaleX = 10 / (maxAbsC);
        scaleY = 10 / (maxAbsB);
        scaleZ = 10 / (maxAbsA);
        scaleX = scaleY = scaleZ = 1;
        sampledX *= scaleX;
        sampledY *= scaleY;
        sampledZ *= scaleZ;
        float sampleVectorSize = (float) Math.sqrt(sampledX * sampledX + sampledY * sampledY + sampledZ * sampledZ);
        // tilt of the reference sample away from the Z axis
        if (sampleVectorSize > 0) {
            alignAngleY = (float) (Math.acos(sampledZ / sampleVectorSize) / Math.PI * 180);
        }
        alignAngleX = vectorAngle(sampledX, sampledY);
        if (alignAngleX < -180) {
            alignAngleX += 360;
        }
        if (alignAngleX > +180) {
            alignAngleX -= 360;
        }
        if (alignAngleX != 0 || alignAngleY != 0) {

            // rotate the stored sample into the frame of the reference sample
            float projected = (float) (storedX * scaleX * Math.cos(alignAngleX / 180f * Math.PI) + storedY * scaleY * Math.sin(alignAngleX / 180f * Math.PI));
            adjustedZ = (float) (storedZ * scaleZ * Math.cos(alignAngleY / 180f * Math.PI) + Math.sin(alignAngleY / 180f * Math.PI) * projected);
            adjustedX = (float) (storedZ * scaleZ * Math.cos((alignAngleY + 90f) / 180f * Math.PI) + projected * Math.cos(alignAngleY / 180f * Math.PI));
            adjustedY = (float) (storedX * scaleX * Math.cos((alignAngleX + 90f) / 180f * Math.PI) + storedY * scaleY * Math.sin((alignAngleX + 90f) / 180f * Math.PI));
            if (alignAngleY > 90) {
                float temp = adjustedY;
                adjustedY = adjustedX;
                adjustedX = temp;
            }

        } else {
            adjustedX = storedX * scaleX;
            adjustedY = storedY * scaleY;
            adjustedZ = storedZ * scaleZ;
        }
        alignAngleZ = vectorAngle(adjustedX, adjustedY);
        alignAngleZ = 90 - alignAngleZ;
        if (alignAngleZ < -180) {
            alignAngleZ += 360;
        }
        if (alignAngleZ > +180) {
            alignAngleZ -= 360;
        }

        processing = false;
    }


    private void initPaints() {

        calibrationTitlePaint = new Paint();
        calibrationTitlePaint.setColor(Color.argb(255, 255, 255, 255));
        calibrationTitlePaint.setTextSize((int) levelTextSize);
        calibrationHalfWidth = calibrationTitlePaint.measureText("Calibration Complete ") * 0.5f;

        clearCalPaint = new Paint();
        clearCalPaint.setColor(Color.argb(255, 255, 255, 255));
        clearCalPaint.setTextSize((int) cornerTextSize);
        clearCalHalfWidth = clearCalPaint.measureText("Clear CAL") * 0.5f;

        clearCalHighlightPaint = new Paint();
        clearCalHighlightPaint.setColor(Color.argb(255, 50, 255, 200));
        clearCalHighlightPaint.setTextSize((int) cornerTextSize);

        greenLabelPaint = new Paint();
        greenLabelPaint.setColor(Color.argb(255, 200, 255, 200));
        greenLabelPaint.setTextSize((int) cornerTitleSize);

        cancelPaint = new Paint();
        cancelPaint.setColor(Color.argb(255, 255, 255, 255));
        cancelPaint.setTextSize((int) buttonTextSize);
        cancelHalfWidth = cancelPaint.measureText("Cancel") * 0.5f;

        cancelHighlightPaint = new Paint();
        cancelHighlightPaint.setColor(Color.argb(255, 50, 255, 200));
        cancelHighlightPaint.setTextSize((int) buttonTextSize);

        darkBluePaint = new Paint();
        darkBluePaint.setColor(Color.argb(255, 0, 25, 50));
        darkTealPaint = new Paint();
        darkTealPaint.setColor(Color.argb(255, 0, 50, 75));
        blueBackgroundPaint = new Paint();
        blueBackgroundPaint.setColor(Color.argb(255, 25, 80, 120));
        blueBackgroundPaint2 = new Paint();
        blueBackgroundPaint2.setColor(Color.argb(255, 25, 80, 120));

        blackPaint = new Paint();
        blackPaint.setColor(Color.argb(255, 0, 0, 0));

        strokeBluePaint = new Paint();
        strokeBluePaint.setColor(Color.argb(255, 0, 150, 255));
        strokeBluePaint.setStrokeWidth(5);

        orangeTextPaint = new Paint();
        orangeTextPaint.setColor(Color.argb(255, 255, 200, 25));
        orangeTextPaint.setTextSize((int) smallTextSize);

        greyTextPaint = new Paint();
        greyTextPaint.setColor(Color.argb(255, 70, 70, 70));
        greyTextPaint.setTextSize((int) smallTextSize);

        darkTextPaint = new Paint();
        darkTextPaint.setColor(Color.argb(255, 25, 25, 45));
        darkTextPaint.setTextSize((int) smallTextSize);

        orangeStrokePaint = new Paint();
        orangeStrokePaint.setColor(Color.argb(255, 245, 135, 20));
        orangeStrokePaint.setStrokeWidth(2);

        yellowStrokePaint = new Paint();
        yellowStrokePaint.setColor(Color.argb(205, 225, 225, 20));
        yellowStrokePaint.setStrokeWidth(1);

        yellowStrokePaint2 = new Paint();
        yellowStrokePaint2.setColor(Color.argb(155, 205, 205, 20));
        yellowStrokePaint2.setStrokeWidth(3);


        redTextPaint = new Paint();
        redTextPaint.setColor(Color.argb(255, 255, 50, 50));
        redTextPaint.setTextSize((int) angleTextSize);
        redTextPaint2 = new Paint();
        redTextPaint2.setColor(Color.argb(255, 255, 50, 50));
        redTextPaint2.setTextSize((int) levelSmallTextSize);
        yellowTextPaint = new Paint();
        yellowTextPaint.setColor(Color.argb(255, 230, 230, 0));
        yellowTextPaint.setTextSize((int) angleLabelTextSize);
        yellowTextPaint2 = new Paint();
        yellowTextPaint2.setColor(Color.argb(255, 230, 230, 0));
        yellowTextPaint2.setTextSize((int) angleSmallTextSize);

        darkRedTextPaint = new Paint();
        darkRedTextPaint.setColor(Color.argb(255, 150, 0, 0));
        darkRedTextPaint.setTextSize((int) darkRedTextSize);
        oliveTextPaint = new Paint();
        oliveTextPaint.setColor(Color.argb(255, 130, 130, 0));
        oliveTextPaint.setTextSize((int) darkRedTextSize);
        redStrokePaint = new Paint();
        redStrokePaint.setColor(Color.argb(255, 200, 0, 0));
        redStrokePaint.setStrokeWidth(3);
        oliveStrokePaint = new Paint();
        oliveStrokePaint.setColor(Color.argb(255, 180, 180, 0));
        oliveStrokePaint.setStrokeWidth(3);

        greyStrokePaint = new Paint();
        greyStrokePaint.setColor(Color.argb(255, 100, 100, 100));
        greyStrokePaint.setStrokeWidth(2);

        greyStrokePaint2 = new Paint();
        greyStrokePaint2.setColor(Color.argb(255, 100, 100, 100));
        greyStrokePaint2.setStrokeWidth(1);
        mauveStrokePaint = new Paint();
        mauveStrokePaint.setColor(Color.argb(255, 150, 100, 110));
        mauveStrokePaint.setStrokeWidth(3);
        brownStrokePaint = new Paint();
        brownStrokePaint.setColor(Color.argb(255, 150, 120, 100));
        brownStrokePaint.setStrokeWidth(3);


        beigeTextPaint = new Paint();
        beigeTextPaint.setColor(Color.argb(255, 230, 230, 200));
        beigeTextPaint.setTextSize((int) centerTextSize);
        beigeTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        beigeTextPaint2 = new Paint();
        beigeTextPaint2.setColor(Color.argb(255, 230, 230, 200));
        beigeTextPaint2.setTextSize((int) centerLargeTextSize);
        beigeTextPaint2.setStyle(Paint.Style.FILL_AND_STROKE);
        mintTextPaint = new Paint();
        mintTextPaint.setColor(Color.argb(255, 140, 230, 150));
        mintTextPaint.setTextSize((int) stepTextSize);
        mintTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        paleTextPaint = new Paint();
        paleTextPaint.setColor(Color.argb(255, 220, 230, 220));
        paleTextPaint.setTextSize((int) stepLargeTextSize);
        paleTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        blueTextPaint = new Paint();
        blueTextPaint.setColor(Color.argb(255, 120, 150, 220));
        blueTextPaint.setTextSize((int) stepLargeTextSize);
        blueTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        salmonTextPaint = new Paint();
        salmonTextPaint.setColor(Color.argb(255, 200, 70, 70));
        salmonTextPaint.setTextSize((int) stepMediumTextSize);
        salmonTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        peachTextPaint = new Paint();
        peachTextPaint.setColor(Color.argb(255, 200, 140, 120));
        peachTextPaint.setTextSize((int) stepSmallTextSize);
        peachTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        periwinkleTextPaint = new Paint();
        periwinkleTextPaint.setColor(Color.argb(255, 90, 120, 200));
        periwinkleTextPaint.setTextSize((int) stepSmallTextSize);
        periwinkleTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        pinkTextPaint = new Paint();
        pinkTextPaint.setColor(Color.argb(255, 250, 100, 100));
        pinkTextPaint.setTextSize((int) infoLine1Size);
        pinkTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        brightGreenTextPaint = new Paint();
        brightGreenTextPaint.setColor(Color.argb(255, 100, 250, 100));
        brightGreenTextPaint.setTextSize((int) infoLine2Size);
        brightGreenTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        lightGreyTextPaint = new Paint();
        lightGreyTextPaint.setColor(Color.argb(255, 220, 220, 220));
        lightGreyTextPaint.setTextSize((int) infoLine3Size);
        lightGreyTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        lightGreyTextPaint2 = new Paint();
        lightGreyTextPaint2.setColor(Color.argb(255, 220, 220, 220));
        lightGreyTextPaint2.setTextSize((int) infoLine4Size);
        lightGreyTextPaint2.setStyle(Paint.Style.FILL_AND_STROKE);
        tanTextPaint = new Paint();
        tanTextPaint.setColor(Color.argb(255, 180, 140, 80));
        tanTextPaint.setTextSize((int) listTextSize);
        tanTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        aquaTextPaint = new Paint();
        aquaTextPaint.setColor(Color.argb(255, 120, 220, 200));
        aquaTextPaint.setTextSize((int) listTextSize);
        aquaTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        sageTextPaint = new Paint();
        sageTextPaint.setColor(Color.argb(255, 120, 220, 120));
        sageTextPaint.setTextSize((int) listTextSize);
        sageTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        greyLabelPaint = new Paint();
        greyLabelPaint.setColor(Color.argb(255, 220, 220, 220));
        greyLabelPaint.setTextSize((int) listSmallTextSize);
        greyLabelPaint.setStyle(Paint.Style.FILL_AND_STROKE);


        goldTextPaint = new Paint();
        goldTextPaint.setColor(Color.argb(255, 230, 200, 120));
        goldTextPaint.setTextSize((int) listSmallTextSize);
        goldTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);


        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.reset();
        colorMatrix.setRotate(1, 90);
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
        dimmedPaint = new Paint();
        dimmedPaint.setColorFilter(colorFilter);
        dimmedPaint.setAlpha(100);
        colorMatrix.reset();
        colorMatrix.setRotate(0, 90);
        ColorMatrixColorFilter colorFilter2 = new ColorMatrixColorFilter(colorMatrix);
        highlightPaint = new Paint();
        highlightPaint.setColorFilter(colorFilter2);

        shadowWhitePaint = new Paint();
        shadowWhitePaint.setColor(Color.argb(255, 222, 222, 222));
        shadowWhitePaint.setShadowLayer(2.0f, 1.0f, 2.0f, Color.argb(255, 50, 50, 70));
        shadowWhitePaint.setTextSize(halfScaleUnit);
        shadowWhitePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        translucentPaint = new Paint();
        translucentPaint.setColor(Color.argb(105, 150, 150, 150));
        translucentPaint.setTextSize(halfScaleUnit);
        translucentPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        shadowAquaPaint = new Paint();
        shadowAquaPaint.setColor(Color.argb(255, 55, 250, 210));
        shadowAquaPaint.setShadowLayer(2.0f, 1.0f, 2.0f, Color.argb(255, 50, 70, 70));
        shadowAquaPaint.setTextSize(halfScaleUnit);
        shadowAquaPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        translucentFillPaint = new Paint();
        translucentFillPaint.setColor(Color.argb(235, 100, 192, 155));
        translucentFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        outlineWhitePaint = new Paint();
        outlineWhitePaint.setColor(Color.argb(255, 222, 222, 222));
        outlineWhitePaint.setTextSize(halfScaleUnit * .75f);
        outlineWhitePaint.setStyle(Paint.Style.STROKE);
        outlineAquaPaint = new Paint();
        outlineAquaPaint.setColor(Color.argb(255, 55, 250, 210));
        outlineAquaPaint.setTextSize(halfScaleUnit * .75f);
        outlineAquaPaint.setStyle(Paint.Style.STROKE);
        outlineGreenPaint = new Paint();
        outlineGreenPaint.setColor(Color.argb(200, 60, 150, 110));
        outlineGreenPaint.setStrokeWidth(1);
        outlineGreenPaint.setStyle(Paint.Style.STROKE);
        labelPaint = new Paint();
        labelPaint.setColor(Color.argb(255, 220, 220, 220));
        labelPaint.setTextSize((int) mapTextSize);
        labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

	private void loadBitmaps() {
		BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
		bitmapFactoryOptions.inScaled = false;
		bitmapFactoryOptions.inSampleSize = 1;
		bitmapFactoryOptions.inTargetDensity = 320;
		calButtonNhBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				this.getResources(), R.drawable.cal_button_nh,
				bitmapFactoryOptions), (int) calButtonSize * 2,
				(int) calButtonSize * 2, true);
		initStep++;

		calButtonHBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				this.getResources(), R.drawable.cal_button_h,
				bitmapFactoryOptions), (int) calButtonSize * 2,
				(int) calButtonSize * 2, true);
		initStep++;

		calButtonDBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				this.getResources(), R.drawable.cal_button_d,
				bitmapFactoryOptions), (int) calButtonSize * 2,
				(int) calButtonSize * 2, true);
		initStep++;

		greenTickBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				this.getResources(), R.drawable.green_tick, bitmapFactoryOptions),
				(int) tickSize * 2, (int) tickSize * 2, true);
		initStep++;

		flatTabletBitmap = Bitmap.createScaledBitmap(
				BitmapFactory
						.decodeResource(this.getResources(),
								R.drawable.flat_tablet, bitmapFactoryOptions),
				(int) (frameWidth * 0.6f), (int) (frameWidth * 0.4f), true);
		initStep++;

		perpTabletBitmap = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(this.getResources(),
						R.drawable.perp_tablet, bitmapFactoryOptions),
				(int) (frameWidth * 0.6f), (int) (frameWidth * 0.4f), true);
		initStep++;
		backgroundBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				this.getResources(), R.drawable.background, bitmapFactoryOptions),
				(int) frameWidth, (int) frameHeight, true);
		initStep++;

		initStep++;

		bubbleBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				this.getResources(), R.drawable.bubble_be, bitmapFactoryOptions),
				(int) bubbleRadius * 2, (int) bubbleRadius * 2, true);
		initStep++;

		beTopBitmap = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(this.getResources(),
						R.drawable.be_top, bitmapFactoryOptions),
				(int) bullseyeRadius * 2, (int) bullseyeRadius * 2, true);
		initStep++;
		gaugeTopBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				this.getResources(), R.drawable.gauge_top, bitmapFactoryOptions),
				(int) hGaugeWidth, (int) hGaugeHeight, true);
		initStep++;

		magNeedleBitmap = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(this.getResources(),
						R.drawable.magneedle, bitmapFactoryOptions),
				(int) needleWidth, (int) needleLength, true);
		initStep++;
		northNeedleBitmap = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(this.getResources(),
						R.drawable.northneedle, bitmapFactoryOptions),
				(int) needleWidth, (int) needleLength, true);
		initStep++;
		ringBitmap = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(this.getResources(),
						R.drawable.ring, bitmapFactoryOptions),
				(int) ringWidth, (int) ringHeight, true);
		initStep++;

		magnetBitmap = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(this.getResources(),
						R.drawable.magnet, bitmapFactoryOptions),
				(int) tabIconWidth, (int) tabIconHeight, true);
		initStep++;
		magnetHlBitmap = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(this.getResources(),
						R.drawable.magnet_hl, bitmapFactoryOptions),
				(int) tabIconWidth, (int) tabIconHeight, true);
		initStep++;
		locationBitmap = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(this.getResources(),
						R.drawable.location, bitmapFactoryOptions),
				(int) tabIconWidth, (int) tabIconHeight, true);
		initStep++;
		locationHlBitmap = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(this.getResources(),
						R.drawable.location_hl, bitmapFactoryOptions),
				(int) tabIconWidth, (int) tabIconHeight, true);
		initStep++;
		headingBitmap = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(this.getResources(),
						R.drawable.heading, bitmapFactoryOptions),
				(int) tabIconWidth, (int) tabIconHeight, true);
		initStep++;
		headingHlBitmap = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(this.getResources(),
						R.drawable.heading_hl, bitmapFactoryOptions),
				(int) tabIconWidth, (int) tabIconHeight, true);
		initStep++;
		angleBitmap = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(this.getResources(),
						R.drawable.angle, bitmapFactoryOptions),
				(int) tabIconWidth, (int) tabIconHeight, true);
		initStep++;
		angleHlBitmap = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(this.getResources(),
						R.drawable.angle_hl, bitmapFactoryOptions),
				(int) tabIconWidth, (int) tabIconHeight, true);
		initStep++;
		settingsBitmap = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(this.getResources(),
						R.drawable.settings, bitmapFactoryOptions),
				(int) settingsWidth, (int) settingsHeight, true);
		initStep++;

		infoBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				this.getResources(), R.drawable.info1, bitmapFactoryOptions),
				(int) infoWidth, (int) infoHeight, true);
		initStep++;
		worldMapBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				this.getResources(), R.drawable.worldmap, bitmapFactoryOptions),
				(int) mapWidth, (int) mapHeight, true);
		initStep++;

		setLocationBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				this.getResources(), R.drawable.sl_set, bitmapFactoryOptions),
				(int) setLocationWidth, (int) setLocationHeight, true);
		initStep++;

		fromGpsBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				this.getResources(), R.drawable.sl_from_gps, bitmapFactoryOptions),
				(int) gpsButtonWidth, (int) gpsButtonHeight, true);
		initStep++;

		fromNetworkBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				this.getResources(), R.drawable.sl_from_network,
				bitmapFactoryOptions), (int) networkButtonWidth,
				(int) networkButtonHeight, true);
		initStep++;

		doneBitmap = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(this.getResources(),
						R.drawable.sl_done, bitmapFactoryOptions),
				(int) doneButtonWidth, (int) doneButtonHeight, true);
		initStep++;

		cancelBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				this.getResources(), R.drawable.sl_cancel, bitmapFactoryOptions),
				(int) cancelButtonWidth, (int) cancelButtonHeight, true);
		initStep++;
	}

	// Computes all positions and sizes from the screen size: a 960x1600 frame
	// fitted below the banner area at the top.
	private void layoutViews() {
		float adHeight = screenWidth / 320 * 50;
		bannerLeft = 0;
		bannerTop = 0;
		bannerRight = screenWidth;
		bannerBottom = (float) Math.ceil(adHeight) + 2;
		float contentTop = bannerBottom + screenWidth * 0.005f;
		float availableHeight = screenHeight - contentTop;
		float heightScale = availableHeight / 1600;

		if (heightScale < screenWidth / 960) {
			frameTop = contentTop;
			frameHeight = availableHeight;
			frameWidth = heightScale * 960;
			frameLeft = (screenWidth - frameWidth) * 0.5f;
		} else {
			frameLeft = 0;
			frameWidth = screenWidth;
			frameHeight = screenWidth / 960 * 1600;
			frameTop = (availableHeight - frameHeight) * 0.5f + contentTop;
		}

		gaugeHalfW = (int) (frameWidth / 1.6f) / 2.0f;
		gaugeHalfH = (int) (frameWidth * 1112 / 1600) / 2.0f;

		compassCenterX = frameLeft + (int) frameWidth * 0.5f;
		compassCenterY = frameTop + frameHeight - (int) frameWidth * 0.5f;

		needleHalfWidth = (int) frameWidth * 0.05f;
		needleWidth = needleHalfWidth + needleHalfWidth;
		needleHalfLength = (int) frameWidth * 0.4f;
		needleLength = needleHalfLength + needleHalfLength;
		ringHalfHeight = ringHalfWidth = (int) frameWidth * 0.5f;
		ringWidth = ringHalfWidth + ringHalfWidth;
		ringHeight = ringHalfHeight + ringHalfHeight;

		gaugeBaseH = gaugeHalfH;

		buttonRadius = (int) (frameWidth * 322 / 1600) / 2.0f;
		calBaseSize = buttonRadius;
		calButtonSize = buttonRadius;
		tabletScale = buttonRadius;
		tickSize = buttonRadius;

		labelInsetA = (int) (frameWidth * 0.11f);
		labelInsetB = (int) (frameWidth * 0.045f);
		levelTextSize = (int) (frameWidth * 0.12f);
		levelSmallTextSize = (int) (frameWidth * 0.05f);
		angleTextSize = (int) (frameWidth * 0.07f);
		angleLabelTextSize = (int) (frameWidth * 0.07f);
		angleSmallTextSize = (int) (frameWidth * 0.05f);

		dialCenterX = compassCenterX;
		dialCenterY = compassCenterY;

		tabletScale = calBaseSize * 0.6f;
		smallTextSize = (int) (frameWidth * 0.04f);
		textPadding = (int) (frameWidth * 0.06f);
		bubbleCenterX = frameLeft + (int) frameWidth * 0.5f;
		bubbleCenterY = frameTop + (int) frameHeight * 0.5f;

		vGaugeLeft = frameLeft + (int) (frameWidth * 725 / 960);
		vGaugeTop = frameTop + (int) (frameHeight * 150 / 1600);
		vGaugeWidth = (int) (frameWidth * 0.125f);
		vGaugeHeight = (int) (frameHeight * 0.25f);
		hGaugeLeft = frameLeft + (int) (frameWidth * 125 / 960);
		hGaugeTop = frameTop + (int) (frameHeight * 420 / 1600);
		hGaugeWidth = vGaugeHeight;
		hGaugeHeight = vGaugeWidth;
		vGaugeTextX = frameLeft + (int) (frameWidth * 620 / 960);
		vGaugeTextY = frameTop + (int) (frameHeight * 280 / 1600);
		hGaugeTextX = frameLeft + (int) (frameWidth * 210 / 960);
		hGaugeTextY = frameTop + (int) (frameHeight * 380 / 1600);
		bubbleRadius = (int) (frameWidth * 75 / 1600) * 1.22f;
		bubbleLimitRadius = (int) (frameWidth * 100 / 1600) * 1.22f;
		bullseyeRadius = (int) (frameWidth * 500 / 1600) * 1.22f;

		topRowY = panelTopY = frameTop + (int) (frameHeight * 0.19791667f);
		panelRightX = frameLeft + (int) (frameWidth * 0.73437494f);
		panelLeftX = frameLeft + (int) (frameWidth * 0.265625f);
		smallGaugeRadius = smallGaugeSize = (int) (frameWidth * 0.09375f);
		largeGaugeRadius = largeGaugeSize = (int) (frameWidth * 0.3125f);

		clearCalY = frameTop + (int) frameHeight * 0.91f;
		clearCalX = frameLeft + (int) frameWidth * 0.55f;
		clearCalHeight = (int) frameHeight * 0.08f;
		clearCalWidth = (int) frameWidth * 0.4f;
		cancelY = frameTop + (int) frameHeight * 0.91f;
		cancelX = frameLeft + (int) frameWidth * 0.05f;
		cancelHeight = (int) frameHeight * 0.08f;
		cancelWidth = (int) frameWidth * 0.4f;
		cornerTextSize = (int) (frameWidth * 0.055f);
		cornerTitleSize = (int) (frameWidth * 0.07f);
		buttonTextSize = (int) (frameWidth * 0.06f);

		btnAY = frameTop + (int) (frameHeight * 0.39f);
		btnAX = frameLeft + (int) (frameWidth * 0.8f);
		btnBY = frameTop + (int) (frameHeight * 0.79f);
		btnBX = frameLeft + (int) (frameWidth * 0.8f);
		btnCY = frameTop + (int) (frameHeight * 0.24f);
		btnCX = frameLeft + (int) (frameWidth * 0.8f);
		btnDY = frameTop + (int) (frameHeight * 0.64f);
		btnDX = frameLeft + (int) (frameWidth * 0.8f);

		markerBRadius = markerARadius = (int) (frameWidth * 100 / 1600);
		markerAY = frameTop + (int) (frameHeight * 0.7083333f);
		markerAX = frameLeft + (int) (frameWidth * 0.90625f);
		markerBY = frameTop + (int) (frameHeight * 0.8125f);
		markerBX = frameLeft + (int) (frameWidth * 0.875f);

		btnAMatrix.reset();
		btnAMatrix.postTranslate(btnAX - calButtonSize, btnAY - calButtonSize);

		btnBMatrix.reset();
		btnBMatrix.postTranslate(btnBX - calButtonSize, btnBY - calButtonSize);

		btnCMatrix.reset();
		btnCMatrix.postTranslate(btnCX - tickSize, btnCY - tickSize);

		btnDMatrix.reset();
		btnDMatrix.postTranslate(btnDX - tickSize, btnDY - tickSize);

		// The gauge bitmap is drawn rotated upright at the top right of the vertical gauge.
		vGaugeMatrix.reset();
		vGaugeMatrix.postRotate(90.0f, 0.0f, 0.0f);
		vGaugeMatrix.postTranslate(vGaugeLeft + vGaugeWidth, vGaugeTop);

		centerTextSize = (int) (frameWidth * 0.08f);
		centerLargeTextSize = (int) (frameWidth * 0.12f);
		centerTextX = frameLeft + (int) (frameWidth * 480 / 960);
		centerTextY = frameTop + (int) (frameHeight * 470 / 1600);

		listTextSize = (int) (frameWidth * 0.067f);
		listSmallTextSize = (int) (frameWidth * 0.057f);
		listX = frameLeft + (int) (frameWidth * 100 / 960);
		listRow1Y = frameTop + (int) (frameHeight * 215 / 1600);
		listRow2Y = frameTop + (int) (frameHeight * 295 / 1600);
		listRow3Y = frameTop + (int) (frameHeight * 375 / 1600);
		listRow4Y = frameTop + (int) (frameHeight * 455 / 1600);
		listRow5Y = frameTop + (int) (frameHeight * 535 / 1600);

		stepTextSize = (int) (frameWidth * 0.09f);
		stepLargeTextSize = (int) (frameWidth * 0.18f);
		stepMediumTextSize = (int) (frameWidth * 0.12f);
		stepSmallTextSize = (int) (frameWidth * 0.08f);
		stepImageX = frameLeft + (int) (frameWidth * 300 / 960);
		stepImageY = frameTop + (int) (frameHeight * 300 / 1600);
		stepTextX = frameLeft + (int) (frameWidth * 480 / 960);
		stepTextY = frameTop + (int) (frameHeight * 500 / 1600);
		stepTickX = frameLeft + (int) (frameWidth * 740 / 960);
		stepTickY = frameTop + (int) (frameHeight * 290 / 1600);
		stepHintX = frameLeft + (int) (frameWidth * 30 / 960);
		stepHintY = frameTop + (int) (frameHeight * 220 / 1600);

		infoLine1X = frameLeft + (int) (frameWidth * 480 / 960);
		infoLine2X = frameLeft + (int) (frameWidth * 480 / 960);
		infoLine3X = frameLeft + (int) (frameWidth * 480 / 960);
		infoLine4X = frameLeft + (int) (frameWidth * 480 / 960);
		infoLine1Y = frameTop + (int) (frameHeight * 225 / 1600);
		infoLine2Y = frameTop + (int) (frameHeight * 400 / 1600);
		infoLine3Y = frameTop + (int) (frameHeight * 470 / 1600);
		infoLine4Y = frameTop + (int) (frameHeight * 520 / 1600);
		infoLine1Size = (int) (frameWidth * 0.08f);
		infoLine2Size = (int) (frameWidth * 0.14f);
		infoLine3Size = (int) (frameWidth * 0.07f);
		infoLine4Size = (int) (frameWidth * 0.07f);

		tabIconWidth = (int) (frameWidth * 96 / 960);
		tabIconHeight = (int) (frameWidth * 80 / 960);
		tab1X = frameLeft + (int) (frameWidth * 532 / 960);
		tab2X = frameLeft + (int) (frameWidth * 628 / 960);
		tab3X = frameLeft + (int) (frameWidth * 724 / 960);
		tab4X = frameLeft + (int) (frameWidth * 820 / 960);
		tab1Y = frameTop + (int) (frameHeight * 40 / 1600);
		tab4Y = tab1Y;
		tab3Y = tab1Y;
		tab2Y = tab1Y;

		settingsWidth = (int) (frameWidth * 150 / 960);
		settingsHeight = (int) (frameWidth * 140 / 960);
		settingsX = frameLeft + (int) (frameWidth * 24 / 960);
		settingsY = frameTop + (int) (frameHeight * 600 / 1600);
		infoWidth = (int) (frameWidth * 120 / 960);
		infoHeight = (int) (frameWidth * 140 / 960);
		infoX = frameLeft + (int) (frameWidth * 820 / 960);
		infoY = frameTop + (int) (frameHeight * 600 / 1600);

		rowUnit = (int) (frameHeight * 90 / 1600);
		rowTextInset = rowUnit * 0.5f;
		labelWidth = rowUnit * 3.9f;
		labelX = frameLeft + rowUnit * 0.2f;
		rowTextOffset = rowTextInset;
		// rowsBottomY lies six rows below the row origin, and the options are placed back upward
		// from it. Example: frameHeight 1600 gives rowUnit 90, so modeMenuY is frameTop + 750 and
		// precisionMenuY is frameTop + 1110.
		rowsBottomY = frameTop + (int) (frameHeight * 750 / 1600) + rowUnit * 6;

		modeMenuX = labelX + labelWidth + rowUnit * 0.15f;
		modeMenuY = rowsBottomY - rowUnit * 6;
		modeMenuWidth = rowUnit * 3.3f;
		modeMenuItemHeight = rowUnit;
		option1TextX = modeMenuX + rowTextInset;

		needleMenuX = labelX + labelWidth + rowUnit * 0.15f;
		needleMenuY = rowsBottomY - rowUnit * 5;
		needleMenuWidth = rowUnit * 4.4f;
		needleMenuItemHeight = rowUnit;
		option2TextX = needleMenuX + rowTextInset;

		sourceMenuX = labelX + labelWidth + rowUnit * 0.15f;
		sourceMenuY = rowsBottomY - rowUnit * 4;
		sourceMenuWidth = rowUnit * 4.0f;
		sourceMenuItemHeight = rowUnit;
		option3TextX = sourceMenuX + rowTextInset;

		// Option 4 sits to the right of option 3's box, so sourceMenuX and sourceMenuWidth must be
		// computed first.
		actionX = sourceMenuX + sourceMenuWidth + rowUnit * 0.15f;
		actionY = rowsBottomY - rowUnit * 1;
		actionWidth = rowUnit * 1.8f;
		actionHeight = rowUnit;
		option4TextX = actionX + rowTextInset;

		option5X = labelX + labelWidth + rowUnit * 0.15f;
		option5Y = rowsBottomY - rowUnit * 3;
		option5Width = rowUnit * 5.2f;
		option5Height = rowUnit;
		option5TextX = option5X + rowTextInset;

		precisionMenuX = labelX + labelWidth + rowUnit * 0.15f;
		precisionMenuY = rowsBottomY - rowUnit * 2;
		precisionMenuWidth = rowUnit * 4.6f;
		precisionMenuItemHeight = rowUnit;
		option6TextX = precisionMenuX + rowTextInset;

		magNorthMenuX = labelX + labelWidth + rowUnit * 0.15f;
		magNorthMenuY = rowsBottomY - rowUnit * 1.5f;
		magNorthMenuWidth = rowUnit * 4.6f;
		magNorthMenuItemHeight = rowUnit;
		option7TextX = magNorthMenuX + rowTextInset;

		mapWidth = frameWidth;
		mapHeight = frameWidth * 0.5f;
		mapLeft = frameLeft;
		mapTop = frameTop + frameHeight * 0.5f;

		mapTextSize = (int) (frameWidth * 0.06f);
		mapLine1X = frameLeft + (int) (frameWidth * 230 / 960);
		mapLine2X = mapLine3X = mapLine1X;
		mapLine1Y = frameTop + (int) (frameHeight * 230 / 1600);
		mapLine2Y = frameTop + (int) (frameHeight * 390 / 1600);
		mapLine3Y = frameTop + (int) (frameHeight * 550 / 1600);
		mapCaptionX = frameLeft + (int) (frameWidth * 0.5f);
		mapCaptionY = mapTop + mapHeight + (int) (frameHeight * 100 / 1600);

		setLocationX = frameLeft;
		setLocationY = frameTop + (int) (frameHeight * 130 / 1600);
		setLocationWidth = (int) (frameWidth * 220 / 960);
		setLocationHeight = (int) (frameHeight * 150 / 1600);
		setLocationRow1Y = frameTop + (int) (frameHeight * 290 / 1600);
		setLocationRow2Y = frameTop + (int) (frameHeight * 450 / 1600);
		gpsButtonY = frameTop + (int) (frameHeight * 630 / 1600);
		gpsButtonX = frameLeft + (int) (frameWidth * 30 / 960);
		gpsButtonWidth = (int) (frameWidth * 450 / 960);
		gpsButtonHeight = (int) (frameHeight * 110 / 1600);
		networkButtonX = frameLeft + (int) (frameWidth * 480 / 960);
		networkButtonY = gpsButtonY;
		networkButtonWidth = gpsButtonWidth;
		networkButtonHeight = gpsButtonHeight;

		doneButtonY = frameTop + (int) (frameHeight * 1440 / 1600);
		doneButtonX = frameLeft + (int) (frameWidth * 120 / 960);
		doneButtonWidth = (int) (frameWidth * 290 / 960);
		doneButtonHeight = (int) (frameHeight * 120 / 1600);
		cancelButtonX = frameLeft + (int) (frameWidth * 550 / 960);
		cancelButtonWidth = doneButtonWidth;
		cancelButtonHeight = doneButtonHeight;
		cancelButtonY = doneButtonY;

		// initPaints reads the text sizes under these names. smallTextSize is handed on as the gauge
		// label size before it takes the calibration step text size. halfScaleUnit is the menu text
		// size here; run() reuses it per frame as the menu height once initPaints is done.
		darkRedTextSize = smallTextSize; smallTextSize = textPadding;
		halfScaleUnit = rowTextInset;

		clampCursor();
	}

	// Places the marker on the world map from the stored coordinates and keeps it inside the map.
	private void clampCursor() {
		double mapCenterX = mapLeft + mapWidth * 0.5f;
		// customLongitude from -180 to 180 spans the map's width, and customLatitude from 90 to -90
		// spans it from top to bottom with north up. Example: customLongitude 90 puts the marker three
		// quarters of the way across.
		double horizontalFraction = customLongitude / 180.0;
		mapMarkerX = (float) (mapCenterX + horizontalFraction * mapWidth * 0.5);
		double mapCenterY = mapTop + mapHeight * 0.5f;
		double verticalFraction = customLatitude / 90.0;
		mapMarkerY = (float) (mapCenterY - verticalFraction * mapHeight * 0.5);
		if (mapMarkerX < mapLeft) {
			mapMarkerX = mapLeft;
		}
		if (mapMarkerX > mapLeft + mapWidth) {
			mapMarkerX = mapLeft + mapWidth;
		}
		if (mapMarkerY < mapTop) {
			mapMarkerY = mapTop;
		}
		if (mapMarkerY > mapTop + mapHeight) {
			mapMarkerY = mapTop + mapHeight;
		}
	}

	// Copies the loaded settings into the options menu selections, as Compass's update_vars does.
	private void resetState() {
		if (bubbleOn) { bubbleOption = 0; }
		if (!bubbleOn) { bubbleOption = 1; }
		sourceIndex = locationMode;
		if (quadrantHeading) { headingOption = 0; }
		if (!quadrantHeading) { headingOption = 1; }
		coordinatesOption = coordinateMode;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int acc) {
	}

	public class CompassView extends SurfaceView implements Runnable {
		Thread drawThread = null;
		volatile boolean running = false;
		SurfaceHolder surfaceHolder = getHolder();

		public CompassView(Context context) {
			super(context);
		}

		public void pause() {
			running = false;
			try {
				drawThread.join();
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}

		public void resume() {
			running = true;
			drawThread = new Thread(this);
			drawThread.start();
		}

        @Override
        public void run() {
            while (running) {
                if (!surfaceHolder.getSurface().isValid())
                    continue;
                frameTime = System.currentTimeMillis();
                if (frameTime - lastFrameTime < 10) {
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
                    Paint tickPaint = new Paint();
                    tickPaint.setColor(Color.argb(255, 0, 150, 255));
                    tickPaint.setStrokeWidth(5);
                    calcAngle();
                    canvas = surfaceHolder.lockCanvas();
                    if (canvas != null) {
                        canvas.drawRGB(0, 0, 0);
                        float arcSpan = initStep * 360.0f / 32;
                        if (arcSpan > 360) arcSpan = 360f;
                        for (float t = 0; t < arcSpan; t += 1) {
                            int alpha = (int) (50 + t * 150 / 360);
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
                        float nAngle = (float) (Math.PI * (azimuth + 90) / 180);
                        float nx = letterHalf * (float) Math.cos(nAngle);
                        float ny = letterHalf * (float) Math.sin(nAngle);
                        path.moveTo(screenWidth * 0.5f - nx, screenHeight * 0.5f - ny);
                        path.lineTo(screenWidth * 0.5f + nx, screenHeight * 0.5f + ny);
                        canvas.drawTextOnPath("Loading", path, 0, screenWidth * 0.04f, letterPaint);
                        surfaceHolder.unlockCanvasAndPost(canvas);
                    }
                    continue;
                }
                frameTime = System.currentTimeMillis();
                // Calibration overlay animation timeout checks
                if (calibrateScreen) {
                    if (doCal1 && frameTime - doCal1StartTime > 2000) {
                        storeSampleMagnitudes();
                        step1Done = true;
                        doCal1 = false;
                    }
                    if (doCal2 && frameTime - doCal2StartTime > 2000) {
                        // storeRawSample and computeOrientation run before startBeta is copied
                        // into both baselines. Reordering them changes which reading becomes the
                        // baseline.
                        storeRawSample();
                        computeOrientation();
                        calibrationCompleteStart = animationStart = System.currentTimeMillis();
                        showCalibrationComplete = true;
                        startGamma = startEpsilon = startBeta;
                        calibrationFinished = true;
                        step2Done = true;
                        doCal2 = false;
                    }
                }
                if (!levelCaptured) calcAngle();
                canvas = surfaceHolder.lockCanvas();
                if (canvas != null) {
                    canvas.drawRGB(0, 0, 0);
                    if (setLocationScreen) {
                        float w = greenLabelPaint.measureText("Set Location") * 0.5f;
                        canvas.drawText("Set Location", frameLeft + frameWidth * 0.5f - w, frameTop + frameHeight * 0.05f + titleY * 0.3f, greenLabelPaint);
                        double savedLat = customLatitude, savedLon = customLongitude;
                        boolean savedHasAlt = customHasAltitude;
                        String dir = (savedLon < 0) ? " W" : " E";
                        double absV = Math.abs(savedLon);
                        String lonStr;
                        if (coordinateMode == 0)
                            lonStr = "Longitude = " + String.format(Locale.US, "%.6f", absV) + "°";
                        else if (coordinateMode == 1) {
                            int dd = (int) Math.floor(absV);
                            lonStr = "Longitude = " + String.valueOf(dd) + "° "
                                + String.format(Locale.US, "%.4f", (absV - dd) * 60.0) + "'";
                        } else {
                            int dd = (int) Math.floor(absV);
                            lonStr = "Longitude = " + String.valueOf(dd) + "° ";
                            double mm = absV - dd; if (mm < 0) mm = 0;
                            int min = (int) Math.floor(mm * 60.0);
                            lonStr += String.valueOf(min) + "' "
                                + String.format(Locale.US, "%.2f", Math.max(0, mm - min / 60.0f) * 3600.0) + "\"";
                        }
                        canvas.drawText(lonStr + dir, mapLine2X, mapLine2Y, labelPaint);
                        String latDir = (savedLat < 0) ? " S" : " N";
                        double latAbs = Math.abs(savedLat);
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
                        canvas.drawText(latStr + latDir, mapLine1X, mapLine1Y, labelPaint);
                        String elevStr = savedHasAlt
                            ? "Elevation = " + String.valueOf((int) customAltitude) + " m"
                            : "Elevation = " + "-";
                        canvas.drawText(elevStr, mapLine3X, mapLine3Y, labelPaint);
                        String decStr = "Magnetic Declination = " + String.format(Locale.US, "%.2f", customDeclination) + "°";
                        float decW = goldTextPaint.measureText(decStr) * 0.5f;
                        canvas.drawText(decStr, mapCaptionX - decW, mapCaptionY, goldTextPaint);
                        canvas.drawBitmap(worldMapBitmap, mapLeft, mapTop, null);
                        canvas.drawLine(mapLeft, mapTop, mapLeft + mapWidth, mapTop, orangeStrokePaint);
                        canvas.drawLine(mapLeft, mapTop + mapHeight, mapLeft + mapWidth, mapTop + mapHeight, orangeStrokePaint);
                        if (worldMapPressed) {
                            canvas.drawLine(mapLeft, mapMarkerY, mapLeft + mapWidth, mapMarkerY, yellowStrokePaint2);
                            canvas.drawLine(mapMarkerX, mapTop, mapMarkerX, mapTop + mapHeight, yellowStrokePaint2);
                        }
                        canvas.drawLine(mapLeft, mapMarkerY, mapLeft + mapWidth, mapMarkerY, yellowStrokePaint);
                        canvas.drawLine(mapMarkerX, mapTop, mapMarkerX, mapTop + mapHeight, yellowStrokePaint);
                        if (slSet1Pressed) {
                            if (frameTime - slSet1PressTime > 500) slSet1Pressed = false;
                            canvas.drawBitmap(setLocationBitmap, setLocationX, setLocationY, highlightPaint);
                        } else {
                            canvas.drawBitmap(setLocationBitmap, setLocationX, setLocationY, null);
                        }
                        if (slSet2Pressed) {
                            if (frameTime - slSet2PressTime > 500) slSet2Pressed = false;
                            canvas.drawBitmap(setLocationBitmap, setLocationX, setLocationRow1Y, highlightPaint);
                        } else {
                            canvas.drawBitmap(setLocationBitmap, setLocationX, setLocationRow1Y, null);
                        }
                        if (slSet3Pressed) {
                            if (frameTime - slSet3PressTime > 500) slSet3Pressed = false;
                            canvas.drawBitmap(setLocationBitmap, setLocationX, setLocationRow2Y, highlightPaint);
                        } else {
                            canvas.drawBitmap(setLocationBitmap, setLocationX, setLocationRow2Y, null);
                        }
                        if (gpsFixAvailable) {
                            if (slFromGpsPressed) {
                                if (frameTime - slFromGpsPressTime > 500) slFromGpsPressed = false;
                                canvas.drawBitmap(fromGpsBitmap, gpsButtonX, gpsButtonY, highlightPaint);
                            } else {
                                canvas.drawBitmap(fromGpsBitmap, gpsButtonX, gpsButtonY, null);
                            }
                        }
                        if (networkFixAvailable) {
                            if (slFromNetworkPressed) {
                                if (frameTime - slFromNetworkPressTime > 500) slFromNetworkPressed = false;
                                canvas.drawBitmap(fromNetworkBitmap, networkButtonX, networkButtonY, highlightPaint);
                            } else {
                                canvas.drawBitmap(fromNetworkBitmap, networkButtonX, networkButtonY, null);
                            }
                        }
                        if (slDonePressed) {
                            if (frameTime - slDonePressTime > 500) slDonePressed = false;
                            canvas.drawBitmap(doneBitmap, doneButtonX, doneButtonY, highlightPaint);
                        } else {
                            canvas.drawBitmap(doneBitmap, doneButtonX, doneButtonY, null);
                        }
                        if (slCancelPressed) {
                            if (frameTime - slCancelPressTime > 500) slCancelPressed = false;
                            canvas.drawBitmap(cancelBitmap, cancelButtonX, cancelButtonY, highlightPaint);
                        } else {
                            canvas.drawBitmap(cancelBitmap, cancelButtonX, cancelButtonY, null);
                        }
                        if (frameTime - setLocationStartTime < fadeDuration) {
                            int fadeAlpha = (int) (255 - (frameTime - setLocationStartTime) * 250 / fadeDuration);
                            if (fadeAlpha < 0) fadeAlpha = 0; if (fadeAlpha > 255) fadeAlpha = 255;
                            blackPaint.setAlpha(fadeAlpha);
                            canvas.drawRect(frameLeft, frameTop, frameLeft + frameWidth, frameTop + frameHeight, blackPaint);
                        }
                        if (setLocationDone) {
                            int a = (int) ((frameTime - setLocationFinishTime) * 250L / fadeDuration);
                            if (a < 0) a = 0; if (a > 255) a = 255;
                            blackPaint.setAlpha(a);
                            canvas.drawRect(frameLeft, frameTop, frameLeft + frameWidth, frameTop + frameHeight, blackPaint);
                            if (frameTime - setLocationFinishTime > fadeDuration) {
                                // When the fade-out ends, setManualLocationOption is reset to -1 so no
                                // "Set" row stays highlighted. The compass view then fades back in.
                                setManualLocationOption = -1;
                                fadeInActive = true;
                                fadeInStart = System.currentTimeMillis();
                                setLocationScreen = false;
                            }
                        }
                    } else if (calibrateScreen) {
                        float w = greenLabelPaint.measureText("Calibrate Bubble Level") * 0.5f;
                        canvas.drawText("Calibrate Bubble Level", frameLeft + frameWidth * 0.5f - w, frameTop + frameHeight * 0.06f, greenLabelPaint);
                        canvas.drawBitmap(flatTabletBitmap, frameLeft, frameTop + frameHeight * 0.17f, null);
                        canvas.drawBitmap(perpTabletBitmap, frameLeft, frameTop + frameHeight * 0.57f, null);
                        if (!step1Done && !calibrationFinished) {
                            canvas.drawText("1. Lay flat & Touch CAL", frameLeft + frameWidth * 0.05f + 2, frameTop + frameHeight * 0.15f + 2, greyTextPaint);
                            canvas.drawText("1. Lay flat & Touch CAL", frameLeft + frameWidth * 0.05f, frameTop + frameHeight * 0.15f, orangeTextPaint);
                        } else {
                            canvas.drawText("1. Lay flat & Touch CAL", frameLeft + frameWidth * 0.05f, frameTop + frameHeight * 0.15f, greyTextPaint);
                        }
                        if (step1Done && !calibrationFinished) {
                            canvas.drawText("2. Stand Horizontal & Touch CAL", frameLeft + frameWidth * 0.05f + 2, frameTop + frameHeight * 0.55f + 2, greyTextPaint);
                            canvas.drawText("2. Stand Horizontal & Touch CAL", frameLeft + frameWidth * 0.05f, frameTop + frameHeight * 0.55f, orangeTextPaint);
                        } else {
                            canvas.drawText("2. Stand Horizontal & Touch CAL", frameLeft + frameWidth * 0.05f, frameTop + frameHeight * 0.55f, greyTextPaint);
                        }
                        canvas.drawLine(frameLeft + frameWidth * 0.05f, frameTop + frameHeight * 0.5f, frameLeft + frameWidth * 0.95f, frameTop + frameHeight * 0.5f, orangeStrokePaint);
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
                        if (!calibrationFinished) {
                            if (calButton1Pressed) {
                                canvas.drawBitmap(calButtonHBitmap, btnAMatrix, null);
                                if (frameTime - calButton1PressTime > 2000) calButton1Pressed = false;
                            } else if (step1Done) {
                                canvas.drawBitmap(calButtonDBitmap, btnAMatrix, null);
                            } else {
                                canvas.drawBitmap(calButtonNhBitmap, btnAMatrix, null);
                            }
                            if (calButton2Pressed) {
                                canvas.drawBitmap(calButtonHBitmap, btnBMatrix, null);
                                if (frameTime - calButton2PressTime > 2000) calButton2Pressed = false;
                            } else if (step1Done && !calibrationFinished) {
                                canvas.drawBitmap(calButtonNhBitmap, btnBMatrix, null);
                            } else {
                                canvas.drawBitmap(calButtonDBitmap, btnBMatrix, null);
                            }
                        } else {
                            canvas.drawBitmap(calButtonDBitmap, btnAMatrix, null);
                            canvas.drawBitmap(calButtonDBitmap, btnBMatrix, null);
                        }
                        if (doCal1 && frameTime - doCal1StartTime < 2000) {
                            float animAngle = (int) (frameTime - doCal1StartTime) * 360 / 2000;
                            for (float angle2 = 0; angle2 < animAngle; angle2 += 5) {
                                int alpha = (int) (25 + angle2 * 150 / 360);
                                if (animAngle > 120 && angle2 < (animAngle - 120) * 1.5f) alpha = (int) (104 + angle2 * 150 / 360);
                                strokeBluePaint.setAlpha(alpha);
                                float angle2rad = (float) (Math.PI * (angle2 - 90) / 180);
                                float arcX = tickSize * 1.1f * (float) Math.cos(angle2rad);
                                float arcY = tickSize * 1.1f * (float) Math.sin(angle2rad);
                                canvas.drawLine(btnCX + arcX, btnCY + arcY, btnCX + arcX * 0.7f, btnCY + arcY * 0.7f, strokeBluePaint);
                            }
                        }
                        if (doCal2 && frameTime - doCal2StartTime < 2000) {
                            float animAngle = (int) (frameTime - doCal2StartTime) * 360 / 2000;
                            for (float angle2 = 0; angle2 < animAngle; angle2 += 5) {
                                int alpha = (int) (25 + angle2 * 150 / 360);
                                if (animAngle > 120 && angle2 < (animAngle - 120) * 1.5f) alpha = (int) (104 + angle2 * 150 / 360);
                                strokeBluePaint.setAlpha(alpha);
                                float angle2rad = (float) (Math.PI * (angle2 - 90) / 180);
                                float arcX = tickSize * 1.1f * (float) Math.cos(angle2rad);
                                float arcY = tickSize * 1.1f * (float) Math.sin(angle2rad);
                                canvas.drawLine(btnDX + arcX, btnDY + arcY, btnDX + arcX * 0.7f, btnDY + arcY * 0.7f, strokeBluePaint);
                            }
                        }
                        if (step1Done) canvas.drawBitmap(greenTickBitmap, btnCMatrix, null);
                        if (step2Done) canvas.drawBitmap(greenTickBitmap, btnDMatrix, null);
                        if (frameTime - calibrationScreenStart < 400) {
                            int fadeAlpha = (int) (255 - (frameTime - calibrationScreenStart) * 250 / 400);
                            if (fadeAlpha < 0) fadeAlpha = 0; if (fadeAlpha > 255) fadeAlpha = 255;
                            blackPaint.setAlpha(fadeAlpha);
                            canvas.drawRect(frameLeft, frameTop, frameLeft + frameWidth, frameTop + frameHeight, blackPaint);
                        }
                        if (calibrationFinished) {
                            int a = (int) ((frameTime - animationStart) * 250L / animDuration);
                            if (a < 0) a = 0; if (a > 255) a = 255;
                            blackPaint.setAlpha(a);
                            canvas.drawRect(frameLeft, frameTop, frameLeft + frameWidth, frameTop + frameHeight, blackPaint);
                            if (frameTime - animationStart > animDuration) {
                                fadeInActive = true;
                                fadeInStart = System.currentTimeMillis();
                                calibrateScreen = false;
                                // bubbleOption indexes BUBBLE_STATE_LABELS (0 On, 1 Off, 2
                                // Calibrate). Leaving calibration moves the selection back to On
                                // or Off to match bubbleOn.
                                if (bubbleOn) bubbleOption = 0;
                                if (!bubbleOn) bubbleOption = 1;
                            }
                        }
                    } else {
                        canvas.drawBitmap(backgroundBitmap, frameLeft, frameTop, null);
                        // The ring is turned by -ringPhi and brought into 0..360 by adding 360.
                        // The same is done for the needle angles below.
                        float flatRotation = -ringPhi;
                        while (flatRotation < 0) flatRotation += 360;
                        ringMatrix.reset();
                        ringMatrix.postRotate(flatRotation, ringHalfWidth, ringHalfHeight);
                        ringMatrix.postTranslate(compassCenterX - ringHalfWidth, compassCenterY - ringHalfHeight);
                        canvas.drawBitmap(ringBitmap, ringMatrix, null);
                        if (magneticSensorPresent && needleOption != 1) {
                            float magneedleRotation = 90 - headingAngle;
                            while (magneedleRotation < 0) magneedleRotation += 360;
                            compassNeedleMatrix.reset();
                            compassNeedleMatrix.postRotate(magneedleRotation, needleHalfWidth, needleHalfLength);
                            compassNeedleMatrix.postTranslate(compassCenterX - needleHalfWidth, compassCenterY - needleHalfLength);
                            canvas.drawBitmap(magNeedleBitmap, compassNeedleMatrix, null);
                        }
                        if (declinationReady && magneticSensorPresent && needleOption != 0) {
                            float northRotation = 90 - headingAngle - declination;
                            while (northRotation < 0) northRotation += 360;
                            compassNeedleMatrix.reset();
                            compassNeedleMatrix.postRotate(northRotation, needleHalfWidth, needleHalfLength);
                            compassNeedleMatrix.postTranslate(compassCenterX - needleHalfWidth, compassCenterY - needleHalfLength);
                            canvas.drawBitmap(northNeedleBitmap, compassNeedleMatrix, null);
                        }
                        if (accelerometerRegistered && bubbleOn) {
                            float bubbleTilt = tiltAngle;
                            if (bubbleTilt > 90) bubbleTilt = 180 - bubbleTilt;
                            float bubblePx;
                            // The bubble offset is a piecewise scale in units of bubbleLimitRadius. It
                            // is 2 at 2°, 3 at 5°, 4 at 15°, and reaches the 4.25 cap at 30°.
                            // Beyond 30° the bubble stays pinned. For example, 10° gives 3.5
                            // units.
                            if (bubbleTilt <= 2)
                                bubblePx = bubbleTilt * bubbleLimitRadius;
                            else if (bubbleTilt < 5)
                                bubblePx = (2 + (bubbleTilt - 2) / 3) * bubbleLimitRadius;
                            else if (bubbleTilt < 15)
                                bubblePx = (3 + (bubbleTilt - 5) / 10) * bubbleLimitRadius;
                            else {
                                bubblePx = (4 + (bubbleTilt - 15) / 60) * bubbleLimitRadius;
                                if (bubblePx > bubbleLimitRadius * 4.25f) bubblePx = bubbleLimitRadius * 4.25f;
                                if (bubblePx < -bubbleLimitRadius * 4.25f) bubblePx = -bubbleLimitRadius * 4.25f;
                            }
                            double bubbleX = bubblePx * Math.cos(Math.PI * azimuth / 180);
                            double bubbleY = bubblePx * Math.sin(Math.PI * azimuth / 180);
                            float beX = dialCenterX - bubbleRadius + (float) bubbleX;
                            float beY = dialCenterY - bubbleRadius + (float) bubbleY;
                            canvas.drawBitmap(bubbleBitmap, beX, beY, null);
                            canvas.drawBitmap(beTopBitmap, dialCenterX - bullseyeRadius, dialCenterY - bullseyeRadius, null);
                        }
                        // Rotation angle display
                        if (ringTouched) {
                            String rotStr = String.valueOf((int) ringPhi) + "°";
                            float rotW = beigeTextPaint2.measureText(rotStr) * 0.5f;
                            canvas.drawText(rotStr, centerTextX - rotW, centerTextY, beigeTextPaint2);
                            float labelW = beigeTextPaint.measureText("Rotation") * 0.5f;
                            canvas.drawText("Rotation", centerTextX - labelW, centerTextY - centerLargeTextSize * 1.5f, beigeTextPaint);
                        } else if (readoutMode == 0) { // Magnetic field strength
                            if (magneticSensorPresent) {
                                float w3 = pinkTextPaint.measureText("Magnetic Field") * 0.5f;
                                canvas.drawText("Magnetic Field", infoLine1X - w3, infoLine1Y, pinkTextPaint);
                                String fieldStr = String.valueOf((int) vectorMagnitude) + " µT";
                                w3 = brightGreenTextPaint.measureText(fieldStr) * 0.5f;
                                canvas.drawText(fieldStr, infoLine2X - w3, infoLine2Y, brightGreenTextPaint);
                                String distStr = "Inclination = " + String.valueOf((int) elevationAngle) + "°";
                                w3 = lightGreyTextPaint2.measureText(distStr) * 0.5f;
                                canvas.drawText(distStr, infoLine4X - w3, infoLine4Y, lightGreyTextPaint2);
                            } else {
                                canvas.drawText("No Magnetic Sensor Detected!", listX, listRow2Y, greyLabelPaint);
                            }
                        } else if (readoutMode == 1) { // Location
                            if (locationMode != 4 && declinationReady) {
                                double latitude = 0;
                                double longitude = 0;
                                double sourceAltitude = 0;
                                boolean hasAltitude = false;
                                if (locationMode == 1 || (locationMode == 0 && gpsEnabled && locationEnabled)) {
                                    canvas.drawText("GPS Location", listX, listRow1Y, tanTextPaint);
                                    latitude = gpsLatitude;
                                    longitude = gpsLongitude;
                                    sourceAltitude = gpsAltitude;
                                    hasAltitude = gpsHasAltitude;
                                }
                                if (locationMode == 2 || (locationMode == 0 && !gpsEnabled && locationEnabled)) {
                                    canvas.drawText("Network Location", listX, listRow1Y, aquaTextPaint);
                                    latitude = networkLatitude;
                                    longitude = networkLongitude;
                                    sourceAltitude = networkAltitude;
                                    hasAltitude = networkHasAltitude;
                                }
                                if (locationMode == 3) {
                                    canvas.drawText("Custom Location", listX, listRow1Y, sageTextPaint);
                                    latitude = customLatitude;
                                    longitude = customLongitude;
                                    sourceAltitude = customAltitude;
                                    hasAltitude = customHasAltitude;
                                }
                                if (!customPositionSet && locationMode == 3) {
                                    canvas.drawText("Location not yet set", listX, listRow2Y, greyLabelPaint);
                                    canvas.drawText("Settings>Location>Manual>Set", listX, listRow4Y, greyLabelPaint);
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
                                    canvas.drawText(lonStr + lonDir, listX, listRow3Y, greyLabelPaint);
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
                                    canvas.drawText(latStr + latDir, listX, listRow2Y, greyLabelPaint);
                                    // Elevation
                                    String elevStr = hasAltitude
                                        ? "Elevation = " + String.valueOf((int) sourceAltitude) + " m"
                                        : "Elevation = " + "-";
                                    canvas.drawText(elevStr, listX, listRow4Y, greyLabelPaint);
                                    // Declination
                                    String decStr = "Magnetic Declination = " + String.format(Locale.US, "%.2f", declination) + "°";
                                    canvas.drawText(decStr, listX, listRow5Y, goldTextPaint);
                                }
                            } else if (locationMode == 4) // Off
                                canvas.drawText("Location Switched Off", listX, listRow3Y, greyLabelPaint);
                            else if (locationMode == 3) // Custom
                                canvas.drawText("No Location Found", listX, listRow3Y, greyLabelPaint);
                            else if (!locationEnabled)
                                canvas.drawText("No Location Permission/Access", listX, listRow3Y, greyLabelPaint);
                            else
                                canvas.drawText("Awaiting Location", listX, listRow3Y, greyLabelPaint);
                        } else if (readoutMode == 2) {     // Heading
                            if (magneticSensorPresent) {
                                float relativeHeading;
                                float w;
                                if (needleOption == 0) { // Magnetic Heading
                                    relativeHeading = 0 - (90 - headingAngle);
                                    w = peachTextPaint.measureText("Magnetic") * 0.5f;
                                    canvas.drawText("Magnetic", stepImageX - w, stepHintY, peachTextPaint);
                                    w = peachTextPaint.measureText("Heading") * 0.5f;
                                    canvas.drawText("Heading", stepImageX - w, stepImageY, peachTextPaint);
                                } else {    // True Heading
                                    relativeHeading = 0 - (90 - headingAngle - declination);
                                    w = periwinkleTextPaint.measureText("True") * 0.5f;
                                    canvas.drawText("True", stepImageX - w, stepHintY, periwinkleTextPaint);
                                    w = periwinkleTextPaint.measureText("Heading") * 0.5f;
                                    canvas.drawText("Heading", stepImageX - w, stepImageY, periwinkleTextPaint);
                                }
                                while (relativeHeading < 0) relativeHeading += 360;
                                while (relativeHeading >= 360) relativeHeading -= 360;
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
                                    canvas.drawText(headingStr, stepTextX - w2, stepTextY, blueTextPaint);
                                    float w3 = salmonTextPaint.measureText(northStr);
                                    canvas.drawText(northStr, stepTextX - w2 - w3, stepTextY, salmonTextPaint);
                                    canvas.drawText(eastStr, stepTextX + w2, stepTextY, salmonTextPaint);
                                } else {
                                    // Azimuth bearing heading
                                    String deg = String.valueOf((int) relativeHeading) + "°";
                                    w = blueTextPaint.measureText(deg) * 0.5f;
                                    canvas.drawText(deg, stepTextX - w, stepTextY, blueTextPaint);
                                }

                                // Compass point name
                                String compassHeading;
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
                                float w2 = salmonTextPaint.measureText(compassHeading) * 0.5f;
                                canvas.drawText(compassHeading, stepTickX - w2, stepTickY, salmonTextPaint);
                            } else {
                                canvas.drawText("No Magnetic Sensor Detected!", listX, listRow2Y, greyLabelPaint);
                            }
                        } else if (readoutMode == 3) {
                            if (accelerometerRegistered) {   // Pitch and roll gauges
                                float x1 = vGaugeLeft;
                                float cx1 = vGaugeLeft + vGaugeWidth * 0.15f;
                                float cx2 = vGaugeLeft + vGaugeWidth * 0.2f;
                                float cx3 = vGaugeLeft + vGaugeWidth * 0.85f;
                                float cx4 = vGaugeLeft + vGaugeWidth * 0.8f;
                                float x4 = vGaugeLeft + vGaugeWidth;
                                float gaugeMidX = vGaugeLeft + vGaugeWidth * 0.5f;
                                path = new Path();
                                for (int degree = (int) Math.ceil(pitchAngle - 30); degree < pitchAngle + 30; degree++) {
                                    float deg = degree - pitchAngle;
                                    float y = (float) (vGaugeTop + vGaugeHeight * 0.5f + (vGaugeHeight * 0.5f - 2) * Math.sin(Math.PI * 3 * deg / 180));
                                    if (degree % 10 == 0) {
                                        canvas.drawLine(x1, y, cx1, y, oliveStrokePaint);
                                        canvas.drawLine(cx3, y, x4, y, oliveStrokePaint);
                                        path.reset();
                                        String text = String.valueOf(degree);
                                        float labelSize = darkRedTextSize * (float) Math.cos(Math.PI * 3 * deg / 180);
                                        if (labelSize > 2) {
                                            oliveTextPaint.setTextSize(labelSize);
                                            oliveTextPaint.setTextScaleX(darkRedTextSize / labelSize);
                                            float w = oliveTextPaint.measureText(text) * 0.5f;
                                            path.moveTo(gaugeMidX - w, y);
                                            path.lineTo(gaugeMidX + w, y);
                                            canvas.drawTextOnPath(text, path, 0,  0 + labelSize * 0.35f, oliveTextPaint);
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
                                canvas.drawText("Pitch", vGaugeTextX - w2, vGaugeTextY - angleLabelTextSize, redTextPaint);
                                String dString;
                                if (pitchAngle > 0)
                                    dString = String.format("%.1f", pitchAngle) + "°";
                                else
                                    dString = "-" + String.format("%.1f", Math.abs(pitchAngle)) + "°";
                                w2 = redTextPaint2.measureText(dString) * 0.5f;
                                canvas.drawText(dString, vGaugeTextX - w2, vGaugeTextY, redTextPaint2);
                                // Pitch gauge centre line
                                float y = vGaugeTop + vGaugeHeight * 0.5f;
                                canvas.drawLine(vGaugeLeft + 1, y, vGaugeLeft + vGaugeWidth - 1, y, redStrokePaint);
                                canvas.drawBitmap(gaugeTopBitmap, vGaugeMatrix, null);
                                float verticalTop = hGaugeTop;
                                float cy1 = hGaugeTop + hGaugeHeight * 0.15f;
                                float cy2 = hGaugeTop + hGaugeHeight * 0.2f;
                                float cy3 = hGaugeTop + hGaugeHeight * 0.85f;
                                float cy4 = hGaugeTop + hGaugeHeight * 0.8f;
                                float y4 = hGaugeTop + hGaugeHeight;
                                float gaugeMidY = hGaugeTop + hGaugeHeight * 0.5f;
                                for (int degree = (int) Math.ceil(rollAngle - 30); degree < rollAngle + 30; degree++) {
                                    float deg = degree - rollAngle;
                                    float x = (float) (hGaugeLeft + hGaugeWidth * 0.5f + (hGaugeWidth * 0.5f - 2) * Math.sin(Math.PI * 3 * deg / 180));
                                    if (degree % 10 == 0) {
                                        canvas.drawLine(x, verticalTop, x, cy1, mauveStrokePaint);
                                        canvas.drawLine(x, cy3, x, y4, mauveStrokePaint);
                                        path.reset();
                                        String text = String.valueOf(degree);
                                        float labelSize = darkRedTextSize * (float) Math.cos(Math.PI * 3 * deg / 180);
                                        if (labelSize > 2) {
                                            darkRedTextPaint.setTextSize(labelSize);
                                            darkRedTextPaint.setTextScaleX(darkRedTextSize / labelSize);
                                            float w = darkRedTextPaint.measureText(text) * 0.5f;
                                            path.moveTo(x , gaugeMidY - w);
                                            path.lineTo(x , gaugeMidY + w);
                                            canvas.drawTextOnPath(text, path, 0,  0 + labelSize * 0.35f, darkRedTextPaint);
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
                                canvas.drawText("Roll", hGaugeTextX - w3, hGaugeTextY - angleTextSize, yellowTextPaint);
                                String eString;
                                if (rollAngle > 0)
                                    eString = String.format("%.1f", rollAngle) + "°";
                                else
                                    eString = "-" + String.format("%.1f", Math.abs(rollAngle)) + "°";
                                w3 = redTextPaint.measureText(eString) * 0.5f;
                                canvas.drawText(eString, hGaugeTextX - w3, hGaugeTextY, redTextPaint);
                                float x = hGaugeLeft + hGaugeWidth * 0.5f;
                                canvas.drawLine(x, hGaugeTop + 1, x,hGaugeTop + hGaugeHeight - 1, mauveStrokePaint);
                                canvas.drawBitmap(gaugeTopBitmap, hGaugeLeft, hGaugeTop, null);
                            }
                        }
                        // The button for the current readoutMode is drawn highlighted. While
                        // ringTouched is set, no button is highlighted.
                        if (ringTouched) {
                            canvas.drawBitmap(magnetBitmap, tab1X, tab1Y, null);
                            canvas.drawBitmap(locationBitmap, tab2X, tab2Y, null);
                            canvas.drawBitmap(headingBitmap, tab3X, tab3Y, null);
                            canvas.drawBitmap(angleBitmap, tab4X, tab4Y, null);
                        } else if (readoutMode == 0) {
                            canvas.drawBitmap(magnetHlBitmap, tab1X, tab1Y, null);
                            canvas.drawBitmap(locationBitmap, tab2X, tab2Y, null);
                            canvas.drawBitmap(headingBitmap, tab3X, tab3Y, null);
                            canvas.drawBitmap(angleBitmap, tab4X, tab4Y, null);
                        } else if (readoutMode == 1) {
                            canvas.drawBitmap(magnetBitmap, tab1X, tab1Y, null);
                            canvas.drawBitmap(locationHlBitmap, tab2X, tab2Y, null);
                            canvas.drawBitmap(headingBitmap, tab3X, tab3Y, null);
                            canvas.drawBitmap(angleBitmap, tab4X, tab4Y, null);
                        } else if (readoutMode == 2) {
                            canvas.drawBitmap(magnetBitmap, tab1X, tab1Y, null);
                            canvas.drawBitmap(locationBitmap, tab2X, tab2Y, null);
                            canvas.drawBitmap(headingHlBitmap, tab3X, tab3Y, null);
                            canvas.drawBitmap(angleBitmap, tab4X, tab4Y, null);
                        } else {
                            canvas.drawBitmap(magnetBitmap, tab1X, tab1Y, null);
                            canvas.drawBitmap(locationBitmap, tab2X, tab2Y, null);
                            canvas.drawBitmap(headingBitmap, tab3X, tab3Y, null);
                            canvas.drawBitmap(angleHlBitmap, tab4X, tab4Y, null);
                        }
                        if (optionsOpen)
                            canvas.drawBitmap(settingsBitmap, settingsX, settingsY, dimmedPaint);
                        else
                            canvas.drawBitmap(settingsBitmap, settingsX, settingsY, null);
                        if (infoPressed) {
                            canvas.drawBitmap(infoBitmap, infoX, infoY, dimmedPaint);
                            if (System.currentTimeMillis() - infoPressTime > 2000) infoPressed = false;
                        } else {
                            canvas.drawBitmap(infoBitmap, infoX, infoY, null);
                        }
                        if (optionsOpen) {
                            optionsPercent += deltaTime * 0.2f;
                            if (optionsPercent > 100) optionsPercent = 100;
                        } else if (optionsPercent > 0) {
                            optionsPercent -= deltaTime * 0.2f;
                            if (optionsPercent < 0) {
                                optionsPercent = 0;
                                selectedRow = -1;
                            }
                        }
                        if (optionsPercent > 0) {
                            // The panel slides in over the first half of optionsPercent, because
                            // progress is doubled and capped at 100. The labels only appear above
                            // 50.
                            float progress = optionsPercent * 2;
                            if (progress > 100) progress = 100;
                            halfScaleUnit = rowUnit * 6;
                            float left = labelX - labelWidth * (1 - progress * 0.01f);
                            canvas.drawRect(left, rowsBottomY - halfScaleUnit, left + labelWidth, rowsBottomY, translucentFillPaint);
                            canvas.drawRect(left, rowsBottomY + rowUnit * 0.25f, left + labelWidth, rowsBottomY + rowUnit * 1.75f, translucentFillPaint);
                            if (optionsPercent > 50) {
                                // Label alpha rises from 5 at optionsPercent 50 to 255 at 100.
                                int alpha = (int) (255 - ((100 - optionsPercent) / 50f) * 250);
                                shadowWhitePaint.setAlpha(alpha);
                                float textPosition = rowUnit * 0.7f;
                                float iconY = rowUnit * 0.65f;
                                float y = rowsBottomY - halfScaleUnit;
                                for (int j = 0; j < 6; j++) {
                                    canvas.drawLine(labelX, y, left + labelWidth, y, outlineGreenPaint);
                                    if (j == selectedRow) {
                                        canvas.drawText(BUBBLE_OPTIONS_LABELS[j], rowTextOffset + left, y + textPosition, shadowAquaPaint);
                                        canvas.drawText("▶", labelWidth + left - rowTextInset * 1.2f, y + iconY, outlineAquaPaint);
                                    } else {
                                        canvas.drawText(BUBBLE_OPTIONS_LABELS[j], rowTextOffset + left, y + textPosition, shadowWhitePaint);
                                        canvas.drawText("▶", labelWidth + left - rowTextInset * 1.2f, y + iconY, outlineWhitePaint);
                                    }
                                    y += rowUnit;
                                }
                                y += rowUnit * 0.5f;
                                if (tapped) {
                                    canvas.drawText("More Settings", left + rowTextOffset, y + textPosition, shadowAquaPaint);
                                    if (System.currentTimeMillis() - lastTapTime > 1250) {
                                        tapped = false;
                                    }
                                } else {
                                    canvas.drawText("More Settings", left + rowTextOffset, y + textPosition, shadowWhitePaint);
                                }
                            }
                        }
                        if (optionsOpen && optionsPercent >= 90) {
                            if (selectedRow == 0) { // Bubble Menu
                                canvas.drawRect(modeMenuX, modeMenuY, modeMenuX + modeMenuWidth, modeMenuY + modeMenuItemHeight * 3, translucentFillPaint);
                                float iconY = modeMenuItemHeight * 0.7f;
                                float y = modeMenuY;
                                for (int j = 0; j < 3; j++) {
                                    canvas.drawLine(modeMenuX, y, modeMenuX + modeMenuWidth, y, outlineGreenPaint);
                                    if (!accelerometerRegistered && j != 1) {
                                        canvas.drawText(BUBBLE_STATE_LABELS[j], option1TextX, y + iconY, translucentPaint);
                                    } else if (j == bubbleOption) {
                                        canvas.drawText(BUBBLE_STATE_LABELS[j], option1TextX, y + iconY, shadowAquaPaint);
                                    } else {
                                        canvas.drawText(BUBBLE_STATE_LABELS[j], option1TextX, y + iconY, shadowWhitePaint);
                                    }
                                    y += modeMenuItemHeight;
                                }
                                canvas.drawLine(modeMenuX, y, modeMenuX + modeMenuWidth, y, outlineGreenPaint);
                            }
                            if (selectedRow == 1) { // Needle Menu
                                canvas.drawRect(needleMenuX, needleMenuY, needleMenuX + needleMenuWidth, needleMenuY + needleMenuItemHeight * 3, translucentFillPaint);
                                float iconY = needleMenuItemHeight * 0.7f;
                                float y = needleMenuY;
                                for (int j = 0; j < 3; j++) {
                                    canvas.drawLine(needleMenuX, y, needleMenuX + needleMenuWidth, y, outlineGreenPaint);
                                    if ((!declinationReady && j > 0) || !magneticSensorPresent) {
                                        canvas.drawText(NORTH_MODE_LABELS[j], option2TextX, y + iconY, translucentPaint);
                                    } else if (j == needleOption) {
                                        canvas.drawText(NORTH_MODE_LABELS[j], option2TextX, y + iconY, shadowAquaPaint);
                                    } else {
                                        canvas.drawText(NORTH_MODE_LABELS[j], option2TextX, y + iconY, shadowWhitePaint);
                                    }
                                    y += needleMenuItemHeight;
                                }
                                canvas.drawLine(needleMenuX, y, needleMenuX + needleMenuWidth, y, outlineGreenPaint);
                            }
                            if (selectedRow == 2) { // Location Menu
                                canvas.drawRect(sourceMenuX, sourceMenuY, sourceMenuX + sourceMenuWidth, sourceMenuY + sourceMenuItemHeight * 5, translucentFillPaint);
                                float iconY = sourceMenuItemHeight * 0.7f;
                                float y = sourceMenuY;
                                float y2 = rowUnit * 0.65f;
                                for (int j = 0; j < 5; j++) {
                                    canvas.drawLine(sourceMenuX, y, sourceMenuX + sourceMenuWidth, y, outlineGreenPaint);
                                    if (!providerAvailable[j]) {
                                        canvas.drawText(LOCATION_SOURCE_LABELS[j], option3TextX, y + iconY, translucentPaint);
                                    } else if (j == sourceIndex) {
                                        canvas.drawText(LOCATION_SOURCE_LABELS[j], option3TextX, y + iconY, shadowAquaPaint);
                                        if (j == 3) {
                                            canvas.drawText("▶", sourceMenuX + sourceMenuWidth - rowTextInset * 1.2f, y + y2, outlineAquaPaint);
                                        }
                                    } else {
                                        canvas.drawText(LOCATION_SOURCE_LABELS[j], option3TextX, y + iconY, shadowWhitePaint);
                                        if (j == 3) {
                                            canvas.drawText("▶", sourceMenuX + sourceMenuWidth - rowTextInset * 1.2f, y + y2, outlineWhitePaint);
                                        }
                                    }
                                    y += sourceMenuItemHeight;
                                }
                                canvas.drawLine(sourceMenuX, y, sourceMenuX + sourceMenuWidth, y, outlineGreenPaint);
                                if (sourceIndex == 3) { // Set Location
                                    canvas.drawRect(actionX, actionY, actionX + actionWidth, actionY + actionHeight * 1, translucentFillPaint);
                                    iconY = actionHeight * 0.7f;
                                    y = actionY;
                                    for (int j = 0; j < 1; j++) {
                                        canvas.drawLine(actionX, y, actionX + actionWidth, y, outlineGreenPaint);
                                        if (j == setManualLocationOption) {
                                            canvas.drawText(SET_LABELS[j], option4TextX, y + iconY, shadowAquaPaint);
                                        } else {
                                            canvas.drawText(SET_LABELS[j], option4TextX, y + iconY, shadowWhitePaint);
                                        }
                                        y += actionHeight;
                                    }
                                    canvas.drawLine(actionX, y, actionX + actionWidth, y, outlineGreenPaint);
                                }
                            }
                            if (selectedRow == 3) { // Heading notation menu
                                canvas.drawRect(option5X, option5Y, option5X + option5Width, option5Y + option5Height * 2, translucentFillPaint);
                                float iconY = option5Height * 0.7f;
                                float y = option5Y;
                                for (int j = 0; j < 2; j++) {
                                    canvas.drawLine(option5X, y, option5X + option5Width, y, outlineGreenPaint);
                                    if (j == headingOption) {
                                        canvas.drawText(NOTATION_LABELS[j], option5TextX, y + iconY, shadowAquaPaint);
                                    } else {
                                        canvas.drawText(NOTATION_LABELS[j], option5TextX, y + iconY, shadowWhitePaint);
                                    }
                                    y += option5Height;
                                }
                                canvas.drawLine(option5X, y, option5X + option5Width, y, outlineGreenPaint);
                            }
                            if (selectedRow == 4) { // Coordinate format menu
                                canvas.drawRect(precisionMenuX, precisionMenuY, precisionMenuX + precisionMenuWidth, precisionMenuY + precisionMenuItemHeight * 3, translucentFillPaint);
                                float iconY = precisionMenuItemHeight * 0.7f;
                                float y = precisionMenuY;
                                for (int j = 0; j < 3; j++) {
                                    canvas.drawLine(precisionMenuX, y, precisionMenuX + precisionMenuWidth, y, outlineGreenPaint);
                                    if (j == coordinatesOption) {
                                        canvas.drawText(ANGLE_FORMAT_LABELS[j], option6TextX, y + iconY, shadowAquaPaint);
                                    } else {
                                        canvas.drawText(ANGLE_FORMAT_LABELS[j], option6TextX, y + iconY, shadowWhitePaint);
                                    }
                                    y += precisionMenuItemHeight;
                                }
                                canvas.drawLine(precisionMenuX, y, precisionMenuX + precisionMenuWidth, y, outlineGreenPaint);
                            }
                            if (selectedRow == 5) { // Field plane Option
                                // Each Field plane row holds two text lines, so the rows are 2 *
                                // magNorthMenuItemHeight tall. "Horizontal Plane" needs the accelerometer.
                                canvas.drawRect(magNorthMenuX, magNorthMenuY, magNorthMenuX + magNorthMenuWidth, magNorthMenuY + magNorthMenuItemHeight * 2 * 2, translucentFillPaint);
                                float iconY = magNorthMenuItemHeight * 0.7f;
                                float iconRadius = magNorthMenuItemHeight * 0.1f;
                                float y = magNorthMenuY;
                                for (int j = 0; j < 2; j++) {
                                    canvas.drawLine(magNorthMenuX, y, magNorthMenuX + magNorthMenuWidth, y, outlineGreenPaint);
                                    if (!accelerometerRegistered && j == 1) {
                                        canvas.drawText(FIELD_UNIT_LABELS[j], option7TextX, y + iconY + iconRadius, translucentPaint);
                                        canvas.drawText(PLANE_LABELS[j], option7TextX, y + iconY - iconRadius + magNorthMenuItemHeight, translucentPaint);
                                    } else if (j == magNorthOption) {
                                        canvas.drawText(FIELD_UNIT_LABELS[j], option7TextX, y + iconY + iconRadius, shadowAquaPaint);
                                        canvas.drawText(PLANE_LABELS[j], option7TextX, y + iconY - iconRadius + magNorthMenuItemHeight, shadowAquaPaint);
                                    } else {
                                        canvas.drawText(FIELD_UNIT_LABELS[j], option7TextX, y + iconY + iconRadius, shadowWhitePaint);
                                        canvas.drawText(PLANE_LABELS[j], option7TextX, y + iconY - iconRadius + magNorthMenuItemHeight, shadowWhitePaint);
                                    }
                                    y += magNorthMenuItemHeight + magNorthMenuItemHeight;
                                }
                                canvas.drawLine(magNorthMenuX, y, magNorthMenuX + magNorthMenuWidth, y, outlineGreenPaint);
                            }
                        }
                        if (calibrating) {
                            int a = (int) ((frameTime - calibrationFadeStart) * 250L / 400);
                            if (a < 0) a = 0; if (a > 255) a = 255;
                            blackPaint.setAlpha(a);
                            canvas.drawRect(frameLeft, frameTop, frameLeft + frameWidth, frameTop + frameHeight, blackPaint);
                            if (frameTime - calibrationFadeStart > 260) {
                                calibrating = false;
                                calButton1Pressed = calButton2Pressed = showCalibrationComplete = false;
                                calibrateScreen = true;
                                calibrationScreenStart = System.currentTimeMillis();
                            }
                        }
                        if (openingSetLocation) { // Fade to black before the Set Location view
                            int a = (int) ((frameTime - openingSetLocationStart) * 250L / fadeDuration);
                            if (a < 0) a = 0; if (a > 255) a = 255;
                            blackPaint.setAlpha(a);
                            canvas.drawRect(frameLeft, frameTop, frameLeft + frameWidth, frameTop + frameHeight, blackPaint);
                            if (frameTime - openingSetLocationStart > fadeDuration * 0.65f) {
                                // Switch to the Set Location view at 65% of the fade
                                openingSetLocation = false;
                                setLocationScreen = true;
                                setLocationStartTime = System.currentTimeMillis();
                            }
                        }
                        if (fadeInActive) {
                            int fadeAlpha = (int) (255 - (frameTime - fadeInStart) * 250 / fadeInDuration);
                            if (fadeAlpha < 0) fadeAlpha = 0; if (fadeAlpha > 255) fadeAlpha = 255;
                            blackPaint.setAlpha(fadeAlpha);
                            canvas.drawRect(frameLeft, frameTop, frameLeft + frameWidth, frameTop + frameHeight, blackPaint);
                            if (frameTime - fadeInStart > fadeInDuration) fadeInActive = false;
                        }
                    }
                    if (showCalibrationComplete) {
                        int fadeAlpha = (int) (255 - (frameTime - calibrationCompleteStart) * 250 / 2400);
                        if (fadeAlpha < 0) fadeAlpha = 0; if (fadeAlpha > 255) fadeAlpha = 255;
                        calibrationTitlePaint.setAlpha(fadeAlpha);
                        float w4 = calibrationTitlePaint.measureText("Calibration") * 0.5f;
                        canvas.drawText("Calibration", frameLeft + frameWidth * 0.5f - w4, frameTop + frameHeight * 0.46f, calibrationTitlePaint);
                        float w5 = calibrationTitlePaint.measureText("Complete") * 0.5f;
                        canvas.drawText("Complete", frameLeft + frameWidth * 0.5f - w5, frameTop + frameHeight * 0.59f, calibrationTitlePaint);
                        if (frameTime - calibrationCompleteStart > 2400) showCalibrationComplete = false;
                    }
                    if (showCalibrationCleared) {
                        int fadeOutAlpha;
                        fadeOutAlpha = (int) (255 - (frameTime - calibrationClearedStart) * 250 / 2400);
                        if (fadeOutAlpha<0) {fadeOutAlpha = 0;}
                        if (fadeOutAlpha > 255) {fadeOutAlpha = 255;}
                        calibrationTitlePaint.setAlpha(fadeOutAlpha);
                        float w4 = calibrationTitlePaint.measureText("Calibration") * 0.5f;
                        canvas.drawText("Calibration", frameLeft + frameWidth * 0.5f - w4, frameTop + frameHeight * 0.46f, calibrationTitlePaint);
                        float w5 = calibrationTitlePaint.measureText("Cleared") * 0.5f;
                        canvas.drawText("Cleared", frameLeft + frameWidth * 0.5f - w5, frameTop + frameHeight * 0.59f, calibrationTitlePaint);
                        if (frameTime - calibrationClearedStart > 2400) showCalibrationCleared = false;
                    }
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
            } // end while (running)
        } // end run()
	} // end CompassView inner class

}
