package com.ralvalor.compass;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.graphics.Paint;
import android.hardware.GeomagneticField;
import android.hardware.SensorEventListener;
import android.media.SoundPool;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.Locale;

/**
 * This activity hit-tests touches against rectangles and circles held in the fields below rather
 * than through child views.
 */
public class MainActivity extends Activity implements SensorEventListener, OnTouchListener {

    /**
     * Static fields are shared by every instance of the activity in the process.
     */
    static boolean active;
    static int consentStatus = -1;
    static boolean adLoaded;
    static boolean adLayoutBuilt;
    static boolean adAttached;
    static FrameLayout adContainer;
    long lastDragTime;
    Toast toast;
    float layoutScale;
    float btnAX;
    float btnAY;
    float btnBX;
    float btnBY;
    float buttonRadius;
    float aRectY;
    float aRectX;
    float aRectW;
    float aRectH;
    float bRectY;
    float bRectX;
    float bRectW;
    float bRectH;
    float centerX;
    float centerY;
    float ringSideY;
    float ringRadius;
    float iconW;
    float iconH;
    float originX;
    float topMarkY;
    float slSetW;
    float slSetH;
    float slRowY2;
    float slRowY3;
    float slColX1;
    float slRowY1;
    float slGpsW;
    float slGpsH;
    float slColX2;
    float slRowY4;
    float slNetW;
    float slNetH;
    float slColX3;
    float slBottomY;
    float slDoneW;
    float slDoneH;
    float slColX4;
    float slEdgeY;
    float slCancelW;
    float slCancelH;
    float shadeX1;
    float titleRow1Y;
    float shadeX2;
    float shadeX3;
    float shadeX4;
    float settingsX;
    float settingsY;
    float settingsW;
    float settingsH;
    float infoIconX;
    float infoIconY;
    float infoW;
    float infoH;
    float mapX;
    float mapY;
    float mapW;
    float mapH;
    double gpsLatitude;
    double gpsLongitude;
    double gpsAltitude;
    boolean gpsHasAltitude;
    double networkLatitude;
    double networkLongitude;
    double networkAltitude;
    boolean networkHasAltitude;
    float originY;
    float mapSizeY;
    SoundPool soundPool;
    int clickSoundId;
    int clickSoundId2;
    boolean gpsEnabled;
    boolean networkEnabled;
    double latitude;
    double longitude;
    double altitude;
    boolean snapActive;
    long snapStartTime;
    boolean longitudePressed;
    long longitudePressTime;
    boolean tiltLocked;
    long tiltLockTime;
    boolean flipActive;
    long flipStart;
    boolean levelActive;
    long levelStart;
    boolean nightMode;
    long nightModeStart;
    boolean recalibrate;
    long recalibrateStart;
    float bufferBeta;
    float bufferGamma;
    float bufferEpsilon;
    float previousScaleX;
    float previousScaleY;
    float previousScaleZ;
    boolean pendingAdLaunch;
    long infoPressTime;
    long aPressTime;
    long bPressTime;
    Paint greyTextPaint;
    RelativeLayout adLayout;
    Vibrator vibrator;
    boolean orientationEnabled = true;
    boolean paused = false;
    boolean animating = true;
    boolean adShowing = false;
    boolean locationEnabled = false;
    boolean refreshPending = false;
    boolean drawEnabled = true;
    boolean amazonStoreEnabled = false;
    int gaugeMax = 50;
    boolean tiltSnapped = false;
    boolean levelVisible = true;
    float clickVolume = 1.0F;
    boolean soundEnabled = true;
    boolean declinationReady = false;
    /**
     * 0 prefers GPS and then network, 1 is GPS only, 2 is network only.
     */
    int locationMode = 0;
    boolean gpsListening = false;
    boolean networkListening = false;
    boolean customPositionSet = false;
    double customLatitude = 0.0;
    /**
     * This holds the custom longitude in degrees, -180..180, edited on the set-position screen.
     */
    double azimuthDeg = 0.0;
    double customAltitude = 0.0;
    boolean customHasAltitude = false;
    float fallbackDeclination = -5.54F;
    double previousLatitude = 0.0;
    double previousLongitude = 0.0;
    double previousAltitude = 0.0;
    boolean previousHasAltitude = false;
    float previousDeclination = 0.0F;
    boolean gpsFixAvailable = false;
    boolean networkFixAvailable = false;
    /**
     * The values are 0, 1 or 2: decimal degrees, degrees with decimal minutes, or degrees, minutes
     * and seconds, as used by the position dialogs.
     */
    int coordinateMode = 1;
    boolean restoringPosition = false;
    boolean previewPending = false;
    long transitionStart = 0L;
    boolean resetPending = false;
    float declination = 0.0F;
    float scaleX = 1.0F;
    float scaleY = 1.0F;
    float scaleZ = 1.0F;
    float startBeta = 0.0F;
    float startGamma = 0.0F;
    float startEpsilon = 0.0F;
    float alignAngleX = 0.0F;
    float alignAngleY = 0.0F;
    float alignAngleZ = 0.0F;
    float angleZOffset = 0.0F;
    float tiltOffset = 0.0F;
    /**
     * This is true while a ring drag is in progress, from a press in the annulus until the finger
     * leaves it or lifts.
     */
    boolean resumedOnce = false;
    float dragStartAngle = 0.0F;
    float dragStartOffset = 0.0F;
    boolean bubbleOn = true;
    boolean quadrantHeading = true;
    /**
     * The value is 0–3, chosen from the mode icon row. Entering 1 starts location updates.
     */
    int listenerMode = 0;
    boolean levelCaptured = false;
    boolean knobPressed = false;
    boolean levelLocked = false;
    boolean menuOpen = false;
    boolean resumed = false;
    boolean initialized = false;
    long aPressStart = 0L;
    long bPressStart = 0L;
    long flipStartTime = 0L;
    long levelAnimStart2 = 0L;
    boolean pointerActive = false;
    boolean rollSnapped = false;
    boolean recalibrateAnimating = false;
    boolean animating2 = false;
    boolean hasTarget = false;
    boolean pitchLocked = false;
    boolean hasGesture = false;
    long animationStart = 0L;
    int animDuration = 1200;
    boolean levelAnimating = false;
    long levelAnimStart = 0L;
    int flipCountdown = 1200;
    boolean touchActive = false;
    float frameH = 0.0F;
    int selectedRow = -1;
    int displayIndex = 0;
    int sourceIndex = 0;
    int pendingSteps = 0;
    int modeIndex = 0;
    int precisionIndex = 0;



    @Override
    public boolean onTouch (View v, MotionEvent ev) {

        // Touches are ignored until the activity is initialized and resumed, but they are still
        // consumed. Returning true every time keeps the view delivering MOVE and UP for the
        // gesture.
        if (initialized && resumed) {

        final int action = ev.getActionMasked();
        // For ACTION_DOWN and ACTION_MOVE the action index is 0. Only the first pointer's
        // coordinates are read, and extra pointers are ignored.
        final int pid = ev.getActionIndex();

        switch (action) {

            case MotionEvent.ACTION_DOWN: {

                    final float x0 = ev.getX(pid), y0 = ev.getY(pid);

                    // Each region on this screen is tested on its own, not as else-if. Only
                    // disjoint rectangles keep one tap from firing two actions.
                    if (restoringPosition) {
                    //set latitude
                    if (x0 > originX && x0 < originX + slSetW &&
                            y0 > topMarkY && y0 < topMarkY + slSetH) {
                        // A zero sound ID means no clip is loaded, so play is skipped. Vibration
                        // needs both flags and lasts gaugeMax milliseconds.
                        if (clickSoundId2 != 0 && soundEnabled)
                            soundPool.play(clickSoundId2, clickVolume, clickVolume, 0, 0, 1f);
                        if (amazonStoreEnabled && drawEnabled) vibrator.vibrate(gaugeMax);
                        snapActive = true;
                        snapStartTime = System.currentTimeMillis();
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
                        // coordinateMode picks the field layout: 0 is decimal degrees, 1 is
                        // degrees with decimal minutes, 2 is degrees, minutes and seconds. Unused
                        // fields are set to "0" so the sum on OK equals the value shown.
                        if (coordinateMode == 0) {
                            // Locale.US forces '.' as the decimal separator, which Float.valueOf
                            // in the OK handler can parse whatever the device locale.
                            latDegET.setText(String.format(Locale.US, "%.6f", latAbs));
                            latMinET.setText("0");
                            latSecET.setText("0");
                        } else if (coordinateMode == 1) {
                            int degrees = (int) Math.floor(latAbs);
                            latDegET.setText(String.valueOf(degrees));
                            // 51.5125 degrees shows as 51 and 30.7500 minutes.
                            latMinET.setText(String.format(Locale.US, "%.4f", (latAbs - degrees) * 60));
                            latSecET.setText("0");
                        } else {
                            int degrees = (int) Math.floor(latAbs);
                            latDegET.setText(String.valueOf(degrees));
                            double remainder = latAbs - degrees;
                            if (remainder < 0) remainder = 0;
                            int minutes = (int) Math.floor(remainder * 60);
                            latMinET.setText(String.valueOf(minutes));
                            // minutes / 60f is float arithmetic, so for whole minutes the
                            // difference may land just below zero. The clamp keeps the seconds
                            // field from showing a negative value. 51.5125 shows as 51, 30 and
                            // 45.00: 0.5125 - 0.5 leaves 0.0125 degrees, times 3600.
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
                                    // An empty field counts as 0. Any other unparsable text skips
                                    // the later fields and leaves the stored latitude unchanged.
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
                                    // Minutes and seconds are not limited to 0–59. They are scaled
                                    // and added, so 10 degrees and 90 minutes give 11.5. Only the
                                    // sum is range-checked. The hemisphere comes from the radio
                                    // button alone, so a negative sum is rejected rather than
                                    // flipping the sign.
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
                    if (x0 > originX && x0 < originX + slSetW &&
                            y0 > slRowY2 && y0 < slRowY2 + slSetH) {
                        if (clickSoundId2 != 0 && soundEnabled)
                            soundPool.play(clickSoundId2, clickVolume, clickVolume, 0, 0, 1f);
                        if (amazonStoreEnabled && drawEnabled) vibrator.vibrate(gaugeMax);
                        longitudePressed = true;
                        longitudePressTime = System.currentTimeMillis();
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

                        // As with latitude, 0 opens with West checked.
                        if (azimuthDeg > 0) {
                            longEast.setChecked(true);
                        } else {
                            longWest.setChecked(true);
                        }

                        double longAbs = Math.abs(azimuthDeg);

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
                                    // The conversion matches latitude, with the limit at 180. 180
                                    // itself is accepted in either direction.
                                    if (decimal < 0 || decimal > 180) {
                                        toast = Toast.makeText(MainActivity.this, "Must be between 180" + "\u00B0 W and 180" + "\u00B0 E!", Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    } else {
                                        if (longEast.isChecked()) {
                                            azimuthDeg = decimal;
                                        } else {
                                            azimuthDeg = -decimal;
                                        }
                                        clampCursor();
                                    }
                                }
                            }
                        });
                        set_lat_builder.create().show();
                    }

                    //set elevation
                    if (x0 > originX && x0 < originX + slSetW &&
                            y0 > slRowY3 && y0 < slRowY3 + slSetH) {
                        if (clickSoundId2 != 0 && soundEnabled)
                            soundPool.play(clickSoundId2, clickVolume, clickVolume, 0, 0, 1f);
                        if (amazonStoreEnabled && drawEnabled) vibrator.vibrate(gaugeMax);
                        tiltLocked = true;
                        tiltLockTime = System.currentTimeMillis();
                        // Inflate and display our dialog from XML R.layout.set_elevation
                        LayoutInflater factory = LayoutInflater.from(MainActivity.this);
                        final View setAltView = factory.inflate(R.layout.set_elevation, null);
                        AlertDialog.Builder setAltBuilder = new AlertDialog.Builder(MainActivity.this);
                        setAltBuilder.setView(setAltView);
                        final EditText altitudeEditText = setAltView.findViewById(R.id.editText1);
                        TextView dialogTextView = setAltView.findViewById(R.id.textView1);
                        dialogTextView.setText("\nEnter new elevation in meters:");
                        // Without a stored elevation the field starts at 0.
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
                                    // Unlike the latitude and longitude dialogs, an empty field is
                                    // not read as 0 here. It fails to parse, shows the error toast
                                    // and leaves the elevation unchanged. Any value that parses is
                                    // stored with no range check.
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
                    if (x0 > slColX3 && x0 < slColX3 + slDoneW && y0 > slBottomY && y0 < slBottomY+slDoneH) {
                        if (clickSoundId2 != 0 && soundEnabled)
                            soundPool.play(clickSoundId2, clickVolume, clickVolume, 0, 0, 1f);
                        if (amazonStoreEnabled && drawEnabled) vibrator.vibrate(gaugeMax);
                        flipCountdown = 400;
                        previewPending = true;
                        transitionStart = System.currentTimeMillis();
                        customPositionSet = true;
                        latitude = customLatitude;
                        // On this screen azimuthDeg holds the entered longitude, so it is copied
                        // into longitude.
                        longitude = azimuthDeg;
                        // Without a stored elevation, the field model is evaluated at 0 m.
                        altitude = customHasAltitude ? customAltitude : 0;
                        // GeomagneticField takes degrees, altitude in meters and time in epoch
                        // milliseconds. Its declination, in degrees, becomes both the active value
                        // and the fallback.
                        GeomagneticField field = new GeomagneticField((float) latitude, (float) longitude, (float) altitude, System.currentTimeMillis());
                        declination = field.getDeclination();
                        fallbackDeclination = declination;
                        declinationReady = true;
                        flipActive = true;
                        flipStart = System.currentTimeMillis();
                    }
                    //cancel button
                    if (x0 > slColX4 && x0 < slColX4 + slCancelW && y0 > slEdgeY && y0 < slEdgeY + slCancelH) {
                        if (clickSoundId2 != 0 && soundEnabled)
                            soundPool.play(clickSoundId2, clickVolume, clickVolume, 0, 0, 1f);
                        if (amazonStoreEnabled && drawEnabled) vibrator.vibrate(gaugeMax);
                        // Restore previous values
                        flipCountdown = 400;
                        previewPending = true;
                        transitionStart = System.currentTimeMillis();
                        // Cancel throws away edits by restoring the previous* snapshot, including
                        // the fallback declination. The active latitude, longitude and declination
                        // are not touched.
                        customLatitude = previousLatitude;
                        azimuthDeg = previousLongitude;
                        customAltitude = previousAltitude;
                        customHasAltitude = previousHasAltitude;
                        fallbackDeclination = previousDeclination;
                        levelActive = true;
                        levelStart = System.currentTimeMillis();
                    }

                    //GPS button
                    if (x0 > slColX1 && x0 < slColX1 + slGpsW && y0 > slRowY1 && y0 < slRowY1 + slGpsH && gpsFixAvailable) {
                        customLatitude = gpsLatitude;
                        azimuthDeg = gpsLongitude;
                        if (gpsHasAltitude) { customAltitude = gpsAltitude; customHasAltitude = true; }
                        else { customAltitude = 0; customHasAltitude = false; }
                        GeomagneticField field = new GeomagneticField((float) customLatitude, (float) azimuthDeg, (float) customAltitude, System.currentTimeMillis());
                        fallbackDeclination = field.getDeclination();
                        clampCursor();
                        nightMode = true;
                        nightModeStart = System.currentTimeMillis();
                    }
                    //Network button
                    if (x0 > slColX2 && x0 < slColX2 + slNetW && y0 > slRowY4 && y0 < slRowY4 + slNetH && networkFixAvailable) {
                        customLatitude = networkLatitude;
                        azimuthDeg = networkLongitude;
                        if (networkHasAltitude) { customAltitude = networkAltitude; customHasAltitude = true; }
                        else { customAltitude = 0; customHasAltitude = false; }
                        GeomagneticField field = new GeomagneticField((float) customLatitude, (float) azimuthDeg, (float) customAltitude, System.currentTimeMillis());
                        fallbackDeclination = field.getDeclination();
                        clampCursor();
                        recalibrate = true;
                        recalibrateStart = System.currentTimeMillis();
                    }

                    // Map cursor tap
                    if (x0 > mapX && x0 < mapX + mapW && y0 > mapY && y0 < mapY + mapH) {
                        // This maps the map rectangle equirectangularly. The centre is 0,0, the
                        // left and right edges are ±180, and the top and bottom edges are +90 and
                        // -90. Screen y grows downward, hence the reversed subtraction for
                        // latitude. On a 400 by 200 map at the origin, a tap at 300,50 gives
                        // longitude 90 and latitude 45.
                        float lon = (x0 - (mapX + mapW * 0.5f)) / (mapW * 0.5f) * 180f;
                        boolean valid = true;
                        if (lon < -180f || lon > 180f) valid = false;
                        float lat = ((mapY + mapH * 0.5f) - y0) / (mapH * 0.5f) * 90f;
                        if (lat < -90f || lat > 90f) valid = false;
                        if (valid) {
                            azimuthDeg = lon;
                            customLatitude = lat;
                            GeomagneticField field = new GeomagneticField((float) customLatitude, (float) azimuthDeg, (float) customAltitude, System.currentTimeMillis());
                            fallbackDeclination = field.getDeclination();
                            clampCursor();
                        }
                        // This is set on every touch inside the map, valid or not, and cleared by
                        // ACTION_UP and ACTION_CANCEL.
                        resetPending = true;  // lift sets flag back false
                    }

                    // While the set-position screen is shown it takes every press, and nothing
                    // below runs.
                    break;
                }

                // --- Full screen when menu door is open ---
                if (menuOpen) {
                    // a-level button
                    if (x0 > aRectX && x0 < (aRectX + aRectW) &&
                            y0 > aRectY && y0 < (aRectY + aRectH) && !pitchLocked) {
                        if (clickSoundId2 != 0 && soundEnabled)
                            soundPool.play(clickSoundId2, clickVolume, clickVolume, 0, 0, 1f);
                        // This resets alignment to the identity: X and Y angles go to zero, Z goes
                        // back to angleZOffset, and scales go to 1. The result is saved before the
                        // animations start.
                        alignAngleY = 0;
                        alignAngleX = 0;
                        alignAngleZ = angleZOffset;
                        scaleZ = 1f;
                        scaleY = 1f;
                        scaleX = 1f;
                        savePreferences();
                        levelCaptured = false;
                        hasTarget = false;
                        hasGesture = false;
                        pitchLocked = true;
                        // The chained assignment runs right to left, copying startBeta into both
                        // startEpsilon and startGamma.
                        startGamma = startEpsilon = startBeta;
                        levelAnimating = true;
                        // Using one timestamp for all three start times keeps the animations in
                        // step.
                        long now = System.currentTimeMillis();
                        levelAnimStart = now;
                        flipStartTime = now;
                        animationStart = now;
                        recalibrateAnimating = true;
                    }

                    // b-level button
                    if (x0 > bRectX && x0 < (bRectX + bRectW) &&
                            y0 > bRectY && y0 < (bRectY + bRectH) && !pitchLocked) {
                        if (clickSoundId2 != 0 && soundEnabled)
                            soundPool.play(clickSoundId2, clickVolume, clickVolume, 0, 0, 1f);
                        // This restores the buffered alignment and scales rather than resetting
                        // them. It uses a 300 ms animation in place of the default 1200.
                        alignAngleX = bufferBeta; alignAngleY = bufferGamma; alignAngleZ = bufferEpsilon;
                        scaleX = previousScaleX; scaleY = previousScaleY; scaleZ = previousScaleZ;
                        hasTarget = false;
                        hasGesture = false;
                        pitchLocked = true;
                        startGamma = startEpsilon = startBeta;
                        animationStart = levelAnimStart2 = System.currentTimeMillis();
                        animDuration = 300;
                        flipCountdown = 300;
                        animating2 = true;
                    }

                    // knob button
                    final float kx = btnAX - x0, ky = btnAY - y0;
                    // Both round buttons share a hit radius 10% larger than buttonRadius, measured
                    // from each button's centre.
                    final float kR = buttonRadius * 1.1f;
                    if ((float) Math.sqrt(kx * kx + ky * ky) < kR) {
                        // The knob accepts a press only with no target, no pitch lock and no
                        // pointer already active. Any other press plays clickSoundId at 0.1 volume
                        // instead.
                        if (!hasTarget && !pitchLocked && !pointerActive) {
                            if (clickSoundId2 != 0 && soundEnabled)
                                soundPool.play(clickSoundId2, clickVolume, clickVolume, 0, 0, 1f);
                            aPressTime = aPressStart = System.currentTimeMillis();
                            pointerActive = true;
                            knobPressed = true;
                        } else {
                            if (clickSoundId != 0 && soundEnabled)
                                soundPool.play(clickSoundId, 0.1f, 0.1f, 0, 0, 1f);
                        }
                    }

                    // lock button
                    final float lx = btnBX - x0, ly = btnBY - y0;
                    if ((float) Math.sqrt(lx * lx + ly * ly) < kR) {
                        // The lock button takes the reverse case. It needs a target, with neither
                        // pitchLocked nor rollSnapped set.
                        if (hasTarget && !pitchLocked && !rollSnapped) {
                            if (clickSoundId2 != 0 && soundEnabled)
                                soundPool.play(clickSoundId2, clickVolume, clickVolume, 0, 0, 1f);
                            bPressTime = bPressStart = System.currentTimeMillis();
                            rollSnapped = true;
                            levelLocked = true;
                        } else {
                            if (clickSoundId != 0 && soundEnabled)
                                soundPool.play(clickSoundId, 0.1f, 0.1f, 0, 0, 1f);
                        }
                    }
                    // Ending here keeps taps from reaching the main screen while the menu is open.
                    break;
                }

                // mode icon row
                if (x0 > shadeX1 && y0 > titleRow1Y && y0 <= (titleRow1Y+ iconH)) {
                    // The icon cells are tested left to right by their right edges only, so
                    // shadeX1..shadeX4 must ascend. A tap right of the last cell does nothing. Any
                    // icon tap also closes the presets panel. Sound and vibration fire only when
                    // the mode actually changes.
                    if (x0 < shadeX1 + iconW) {
                        if (touchActive) { touchActive = false; }
                        if (listenerMode != 0) {
                            listenerMode = 0;
                            if (clickSoundId2 != 0 && soundEnabled) soundPool.play(clickSoundId2, clickVolume, clickVolume, 0, 0, 1f);
                            if (amazonStoreEnabled && drawEnabled) vibrator.vibrate(gaugeMax);
                        }
                    } else if (x0 < shadeX2 + iconW) {
                        if (touchActive) { touchActive = false; }
                        if (listenerMode != 1) {
                            listenerMode = 1;
                            if (clickSoundId2 != 0 && soundEnabled) soundPool.play(clickSoundId2, clickVolume, clickVolume, 0, 0, 1f);
                            if (amazonStoreEnabled && drawEnabled) vibrator.vibrate(gaugeMax);
                            // Entering mode 1 starts location listening according to locationMode.
                            // 0 prefers GPS and uses the network provider only when GPS is not
                            // usable. 1 is GPS only and 2 is network only. The listening flags
                            // keep a provider from being registered twice.
                            if (locationMode == 0) {
                                if (gpsEnabled && locationEnabled) {
                                    if (!gpsListening) startGpsUpdates();
                                } else if (networkEnabled && locationEnabled && !networkListening) {
                                    startNetworkUpdates();
                                }
                            } else if (locationMode == 1) {
                                if (gpsEnabled && locationEnabled && !gpsListening) startGpsUpdates();
                            } else if (locationMode == 2) {
                                if (networkEnabled && locationEnabled && !networkListening) startNetworkUpdates();
                            }
                        }
                    } else if (x0 < shadeX3 + iconW) {
                        if (touchActive) { touchActive = false; }
                        if (listenerMode != 2) {
                            listenerMode = 2;
                            if (clickSoundId2 != 0 && soundEnabled) soundPool.play(clickSoundId2, clickVolume, clickVolume, 0, 0, 1f);
                            if (amazonStoreEnabled && drawEnabled) vibrator.vibrate(gaugeMax);
                        }
                    } else if (x0 < shadeX4 + iconW) {
                        if (touchActive) { touchActive = false; }
                        if (listenerMode != 3) {
                            listenerMode = 3;
                            if (clickSoundId2 != 0 && soundEnabled) soundPool.play(clickSoundId2, clickVolume, clickVolume, 0, 0, 1f);
                            if (amazonStoreEnabled && drawEnabled) vibrator.vibrate(gaugeMax);
                        }
                    }
                }

                // === Presets panel active =====================================

                if (touchActive) {
                    // While the presets panel is open, a tap on the settings button closes it.
                    // Every other press goes to handleTouch with 0 (moves pass 1), and nothing
                    // below runs.
                    if (x0 > settingsX && x0 < settingsX + settingsW && y0 > settingsY && y0 < settingsY + settingsH) {
                        touchActive = false;
                        if (clickSoundId2 != 0 && soundEnabled) soundPool.play(clickSoundId2, clickVolume, clickVolume, 0, 0, 1f);
                        if (amazonStoreEnabled && drawEnabled)
                            vibrator.vibrate(gaugeMax);
                        break;
                    }

                    handleTouch(x0, y0, 0);
                    break;
                }

                // === Gesture drag on the ring adjusts the offset ===
                if (frameH < 1) {
                    // A ring drag can start only below this line, inside the annulus between 60%
                    // and 100% of ringRadius from the centre. The angle is normalized to -180..180
                    // and stored with the current offset as the drag's starting point.
                    if (y0 > originY + mapSizeY - ringSideY) {
                        final float gdx = x0 - centerX, gdy = y0 - centerY;
                        final float gdist = (float) Math.sqrt(gdx * gdx + gdy * gdy);
                        float gStart = vectorAngle(gdx, gdy) + 90;
                        while (gStart < -180) gStart += 360;
                        while (gStart > 180) gStart -= 360;
                        if (gdist < ringRadius && gdist > ringRadius * 0.6f) {
                            dragStartAngle = gStart;
                            dragStartOffset = tiltOffset;
                            // This marks a drag in progress. It also stops the same press from
                            // hitting the settings and info buttons.
                            resumedOnce = true;
                        }
                    }

                    // settings button
                    if (!resumedOnce && x0 > settingsX && x0 < settingsX + settingsW && y0 > settingsY && y0 < settingsY + settingsH) {
                        // The panel indices are loaded from the current settings, with no row
                        // selected and pendingSteps at -1.
                        if (bubbleOn) { displayIndex = 0; }
                        if (!bubbleOn) { displayIndex = 1; }
                        sourceIndex = locationMode;
                        if (quadrantHeading) { modeIndex = 0; }
                        if (!quadrantHeading) { modeIndex = 1; }
                        precisionIndex = coordinateMode;
                        selectedRow = -1;
                        touchActive = true;
                        pendingSteps = -1;
                        if (clickSoundId2 != 0 && soundEnabled) soundPool.play(clickSoundId2, clickVolume, clickVolume, 0, 0, 1f);
                        if (amazonStoreEnabled && drawEnabled) vibrator.vibrate(gaugeMax);
                    }

                    // info button
                    if (!resumedOnce && x0 > infoIconX && x0 < infoIconX + infoW && y0 > infoIconY && y0 < infoIconY + infoH) {
                        // This is ignored while the ad is showing. The banner is detached before
                        // the info dialog opens, and adAttached is cleared so it is not removed
                        // twice.
                        if (!adShowing) {
                            infoPressTime = System.currentTimeMillis();
                            pendingAdLaunch = true;
                            if (clickSoundId2 != 0 && soundEnabled)
                                soundPool.play(clickSoundId2, clickVolume, clickVolume, 0, 0, 1f);
                            if (amazonStoreEnabled && drawEnabled) vibrator.vibrate(gaugeMax);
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
                if (restoringPosition) {
                    // map
                    if (x0 > mapX && x0 < mapX + mapW && y0 > mapY && y0 < mapY + mapH) {
                        float lon = (x0 - (mapX + mapW * 0.5f)) / (mapW * 0.5f) * 180f;
                        boolean valid = true;
                        if (lon < -180f || lon > 180f) valid = false;
                        float lat = ((mapY + mapH * 0.5f) - y0) / (mapH * 0.5f) * 90f;
                        if (lat < -90f || lat > 90f) valid = false;
                        if (valid) {
                            azimuthDeg = lon;
                            customLatitude = lat;
                            GeomagneticField field = new GeomagneticField((float) customLatitude, (float) azimuthDeg, (float) customAltitude, System.currentTimeMillis());
                            fallbackDeclination = field.getDeclination();
                            clampCursor();
                        }
                    }
                    // Dragging on the map moves the cursor continuously and recomputes the
                    // declination on every move event.
                    break;
                }

                // Moves are ignored while the menu is open.
                if (menuOpen) { break; }

                // The panel gets the move, and the checks below still run.
                if (touchActive) {
                    handleTouch(x0, y0, 1);
                }

                if (resumedOnce) {

                    if (y0 > originY + mapSizeY - ringSideY) {
                        final float gdx = x0 - centerX, gdy = y0 - centerY;
                        final float gdist = (float) Math.sqrt(gdx * gdx + gdy * gdy);
                        float gStart = vectorAngle(gdx, gdy) + 90;
                        while (gStart < -180) gStart += 360;
                        while (gStart > 180) gStart -= 360;
                        if (gdist < ringRadius && gdist > ringRadius * 0.6f) {
                            // Wrapping the delta into -180..180 stops a drag across the ±180 seam
                            // from jumping a full turn. Going from 170 to -170 is a 20 degree
                            // step, not -340.
                            float deltaAngle = gStart - dragStartAngle;
                            while (deltaAngle < -180) deltaAngle += 360;
                            while (deltaAngle > 180) deltaAngle -= 360;
                            // The drag turns the offset opposite to the finger's travel, measured
                            // from where the drag began rather than step by step. The result is
                            // truncated to whole degrees and wrapped into 0–359. A start offset of
                            // 10 and a 30 degree turn give -20, which is stored as 340.
                            int newVal = (int) (dragStartOffset - deltaAngle);
                            while (newVal < 0) newVal += 360;
                            while (newVal >= 360) newVal -= 360;
                            if (newVal != tiltOffset) {
                                tiltOffset = newVal;
                                // The tick sounds at most once per 50 ms, at 1.5 playback rate,
                                // however fast the ring turns.
                                if (System.currentTimeMillis() - lastDragTime > 50) {
                                    if (clickSoundId2 != 0 && soundEnabled)
                                        soundPool.play(clickSoundId2, clickVolume, clickVolume, 0, 0, 1.5f);
                                    lastDragTime = System.currentTimeMillis();
                                }
                            }
                        } else {
                            // Leaving the annulus ends the drag, and only a new press can start
                            // another.
                            resumedOnce = false;
                        }
                    } else {
                        resumedOnce = false;
                    }
                    break;
                }


                // === Mode icon row ===
                if (x0 > shadeX1 && y0 > titleRow1Y && y0 <= (titleRow1Y+iconH)) {
                    // Sliding a finger across the icon row switches modes just as a tap does.
                    if (x0 < shadeX1+iconW) {
                        if (touchActive) { touchActive = false; }
                        if (listenerMode != 0) {
                            listenerMode = 0;
                            if (clickSoundId2 != 0 && soundEnabled) soundPool.play(clickSoundId2, clickVolume, clickVolume, 0, 0, 1f);
                            if (amazonStoreEnabled && drawEnabled) vibrator.vibrate(gaugeMax);
                        }
                    } else if (x0 < shadeX2+iconW) {
                        if (touchActive) { touchActive = false; }
                        if (listenerMode != 1) {
                            listenerMode = 1;
                            if (clickSoundId2 != 0 && soundEnabled) soundPool.play(clickSoundId2, clickVolume, clickVolume, 0, 0, 1f);
                            if (amazonStoreEnabled && drawEnabled) vibrator.vibrate(gaugeMax);
                            if (locationMode == 0) {
                                if (gpsEnabled && locationEnabled) {
                                    if (!gpsListening) startGpsUpdates();
                                } else if (networkEnabled && locationEnabled && !networkListening) {
                                    startNetworkUpdates();
                                }
                            } else if (locationMode == 1) {
                                if (gpsEnabled && locationEnabled && !gpsListening) startGpsUpdates();
                            } else if (locationMode == 2) {
                                if (networkEnabled && locationEnabled && !networkListening) startNetworkUpdates();
                            }
                        }
                    } else if (x0 < shadeX3+iconW) {
                        if (touchActive) { touchActive = false; }
                        if (listenerMode != 2) {
                            listenerMode = 2;
                            if (clickSoundId2 != 0 && soundEnabled) soundPool.play(clickSoundId2, clickVolume, clickVolume, 0, 0, 1f);
                            if (amazonStoreEnabled && drawEnabled) vibrator.vibrate(gaugeMax);
                        }
                    } else if (x0 < shadeX4+iconW) {
                        if (touchActive) { touchActive = false; }
                        if (listenerMode != 3) {
                            listenerMode = 3;
                            if (clickSoundId2 != 0 && soundEnabled) soundPool.play(clickSoundId2, clickVolume, clickVolume, 0, 0, 1f);
                            if (amazonStoreEnabled && drawEnabled) vibrator.vibrate(gaugeMax);
                        }
                    }
                }

                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {

                break;
            }
            case MotionEvent.ACTION_UP: {
                // Lifting or cancelling ends any ring drag and clears the map-touch flag.
                resumedOnce = false;
				resetPending = false;

                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                resumedOnce = false;
                resetPending = false;

                break;
            }
        }
        }
        return true;
    }

}
