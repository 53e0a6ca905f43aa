package com.ralvalor.compass;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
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
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

/**
 * Compass screen that reads the accelerometer and magnetic sensors, gets a position from GPS,
 * network or custom coordinates to work out magnetic declination, keeps settings in shared
 * preferences and gates ads behind a consent step.
 */
public class MainActivity extends Activity implements SensorEventListener, View.OnTouchListener {

	/** ad state, shared across activity instances **/
	static boolean consentCompleted;
	static boolean adLoaded;
	static boolean adAttached;
	static FrameLayout adFrame;

	CompassView compassView;  /** view with functions for drawing & calculating **/

	Toast toast;
	SharedPreferences prefs;
	Thread initThread;  /** thread for initializing app's graphics **/
	Handler tickHandler;

	double gpsLatitude;
	double gpsLongitude;
	double gpsAltitude;
	boolean gpsHasAltitude;
	double networkLatitude;
	double networkLongitude;
	double networkAltitude;
	boolean networkHasAltitude;

	/** sound **/
	SoundPool soundPool;
	int backSoundID;
	int clickID;
	int clickID2;

	/** location **/
	LocationManager locMgr;
	boolean gpsAvailable;
	boolean networkAvailable;
	Location lastLocation;
	double latitude;
	double longitude;
	double altitude;
	GeomagneticField geomagneticField;
	LocationListener gpsListener;
	LocationListener networkListener;

	/** sensor variables **/
	String sensorVendor;
	float sensorPower;
	String sensorName;
	Sensor accelerometer;
	Sensor magneticField;
	SensorManager sensorManager;
	float sensorMaxRange;
	float sensorResolution;
	int sensorVersion;

	/** orientation angles & scales saved while the side menu is open **/
	float savedBeta;
	float savedGamma;
	float savedEpsilon;
	float savedScaleX;
	float savedScaleY;
	float savedScaleZ;

	boolean dragActive;
	boolean gpsResumePending;
	boolean networkResumePending;
	RelativeLayout adLayout;  /** for the ad **/
	Vibrator vibrator;
	boolean adsEnabled = true;
	boolean adFree = false;
	boolean adsBlocked = false;
	boolean locationAllowed = false;
	boolean consentReady = false;
	boolean vibrateOn = true;
	int vibrateLong = 50;
	int vibrateShort = 25;
	boolean keepScreenOn = true;
	boolean sfx = true;
	boolean declinationKnown = false;
	int locationMode = 0;
	boolean gpsListening = false;
	boolean networkListening = false;
	boolean customPositionSet = false;
	double customLatitude = 0.0;
	double customLongitude = 0.0;
	double customAltitude = 0.0;
	boolean customHasAltitude = false;
	float customDeclination = -5.54F;
	/** custom position values to restore when leaving the coordinate menu **/
	double prevCustomLatitude = 0.0;
	double prevCustomLongitude = 0.0;
	double prevCustomAltitude = 0.0;
	boolean prevCustomHasAltitude = false;
	float prevCustomDeclination = 0.0F;
	boolean gpsLocationReceived = false;
	boolean networkLocationReceived = false;
	int OPTION_CoordinateMode = 1;
	boolean coordinateMenuOpen = false;
	boolean coordinateInputActive = false;
	boolean menuCloseRequested = false;
	long menuCloseTime = 0L;
	boolean sensorReadingReceived = false;
	boolean accelAvailable = false;
	boolean magSenAvailable = false;
	float declination = 0.0F;
	float scaleX = 1.0F;
	float scaleY = 1.0F;
	float scaleZ = 1.0F;
	float menuOffset = 0.0F;
	float menuOffsetFrom = 0.0F;
	float menuOffsetLast = 0.0F;
	float Beta = 0.0F;
	float Gamma = 0.0F;
	float Epsilon = 0.0F;
	boolean touchActive = false;
	boolean OPTION_BubbleOn = true;
	boolean OPTION_QuadrantHeading = true;
	int listenerMode = 0;
	boolean sideMenuOpen = false;
	boolean resumed = false;
	boolean initFinished = false;
	long animStartTime = 0L;
	boolean sideMenuAnimating = false;
	boolean sideMenuOpening = false;
	boolean sideMenuClosing = false;
	boolean sideMenuShown = false;
	long sideMenuAnimStart = 0L;
	int sideMenuAnimDuration = 1200;
	int transitionDuration = 1200;
	int initStep = 0;
	int OL_Needle_SelectedOption = 2;
	/**
	 * Indexed by locationMode, so it needs one entry for each of modes 0 to 4.
	 */
	boolean[] locationModeAvailable = {true, true, true, true, true};
	int OL_MagNorth_SelectedOption = 1;

	final Handler consentHandler = new Handler();
	/** waits until consent can be asked for, then waits for it to be completed **/
	Runnable consentInfoUpdateRunnable = new Runnable() {
		@Override
		public void run() {
			if (MainActivity.this.consentReady) {
				MainActivity.this.showConsentForm();
				MainActivity.this.consentHandler.post(MainActivity.this.consentInfoUpdateRunnable2);
			} else {
				MainActivity.this.consentHandler.postDelayed(MainActivity.this.consentInfoUpdateRunnable, 250L);
			}
		}
	};
	Runnable consentInfoUpdateRunnable2 = new Runnable() {
		@Override
		public void run() {
			if (MainActivity.consentCompleted) {
				MainActivity.this.afterConsent();
			} else {
				MainActivity.this.consentHandler.postDelayed(MainActivity.this.consentInfoUpdateRunnable2, 250L);
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();

		compassView.pause();

		/** make sure the callbacks are removed so the handler doesn't run with an activity that's not attached to the window **/
		consentHandler.removeCallbacks(consentInfoUpdateRunnable2);
		consentHandler.removeCallbacks(consentInfoUpdateRunnable);
		// adAttached keeps addView and removeView paired, because a view that already has a parent
		// cannot be added again.
		if (adLoaded && adAttached) {
			adFrame.removeView(adLayout);
			adAttached = false;
		}

		// The pool is released here and rebuilt in onResume. The IDs are zeroed so the "!= 0"
		// checks before play skip sounds until new ones are loaded.
		soundPool.release();
		clickID2 = 0;
		clickID = 0;
		backSoundID = 0;
		// Relies on prefs having been set by loadPreferences in an earlier onResume.
		savePreferences();

		// The pending flags record which listeners were running, so onResume can restart only
		// those.
		gpsResumePending = false;
		networkResumePending = false;
		/** remove the gps listener **/
		if (gpsListening) {
			if (gpsListener != null) {
				locMgr.removeUpdates(gpsListener);
			}
			gpsResumePending = true;
		}
		/** remove the network location listener **/
		if (networkListening) {
			if (networkListener != null) {
				locMgr.removeUpdates(networkListener);
			}
			networkResumePending = true;
		}

		/** try to join the thread **/
		if (initThread.isAlive()) {
			try {
				initThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		/** unregister sensor listeners **/
		if (magSenAvailable || accelAvailable) sensorManager.unregisterListener(this);
		tickHandler.removeCallbacks(tickRunnable);
	}

	@Override
	protected void onResume() {
		super.onResume();

		compassView.resume();
		if (adsEnabled) {
			if (!consentCompleted) {
				consentHandler.post(consentInfoUpdateRunnable);
			} else if (!adFree && !adsBlocked) {
				if (!adLoaded) {
					loadAd();
				}
				if (adLoaded && !adAttached) {
					adFrame.addView(adLayout);
					adAttached = true;
				}
			}
		}
		// Transient touch, menu and fix state is cleared on every resume. gpsListening is cleared
		// so that startGPS below registers again.
		touchActive = false;
		declinationKnown = false;
		gpsListening = false;
		dragActive = false;
		coordinateMenuOpen = false;
		coordinateInputActive = false;
		sensorReadingReceived = false;

		/** restart the gps updates that were running before the pause **/
		if (gpsResumePending && gpsListener != null) {
			if (Build.VERSION.SDK_INT >= 23) {
				checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
			}
			locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0.0F, gpsListener);
		}

		/** restart the network location updates that were running before the pause **/
		if (networkResumePending && networkListener != null) {
			if (Build.VERSION.SDK_INT >= 23) {
				checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
			}
			locMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 0.0F, networkListener);
		}
		// Preferences must be loaded before locationMode and the bubble options are used below.
		loadPreferences();
		loadProgressReset();

		if (keepScreenOn) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		// Rebuilt on every resume because onPause releases it. It allows at most 5 simultaneous
		// streams on the music stream.
		soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		clickID = soundPool.load(this, R.raw.click, 1);
		clickID2 = soundPool.load(this, R.raw.clcik, 1);

		// locationMode comes from preferences and is used as an index. A stored value outside 0 to
		// 4 would throw here. An unavailable mode falls back to 4, which leaves declination
		// unknown.
		if (!locationModeAvailable[locationMode]) {
			locationMode = 4;
		}

		lastLocation = null;
		geomagneticField = null;
		/** check locationMode & available location providers, then start listening for gps or network updates (or not) **/
		if (locationMode == 0) {
			if (gpsAvailable && locationAllowed) {
				if (Build.VERSION.SDK_INT >= 23) {
					checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
				}
				lastLocation = locMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (lastLocation != null) {
					// The last known fix gives a declination straight away, before any fresh fix
					// arrives. A fix without altitude counts as 0 m.
					gpsLatitude = latitude = lastLocation.getLatitude();
					gpsLongitude = longitude = lastLocation.getLongitude();
					gpsHasAltitude = lastLocation.hasAltitude();
					if (gpsHasAltitude) {
						gpsAltitude = altitude = lastLocation.getAltitude();
					} else {
						altitude = 0.0;
						gpsAltitude = 0.0;
					}
					gpsLocationReceived = true;
					// getDeclination gives degrees, positive east of true north. The date is the
					// current time because the field model varies over the years.
					declination = new GeomagneticField((float) latitude, (float) longitude, (float) altitude,
							System.currentTimeMillis()).getDeclination();
					declinationKnown = true;
				}
				startGPS();
			} else if (networkAvailable && locationAllowed) {
				lastLocation = locMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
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
					networkLocationReceived = true;
					declination = new GeomagneticField((float) latitude, (float) longitude, (float) altitude,
							System.currentTimeMillis()).getDeclination();
					declinationKnown = true;
				}
				startGSM();
			} else {
				Toast toast = Toast.makeText(this, "Unable to get position from GPS or Network!  Location access might be disabled on your device.  Try entering location manually instead.", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		} else if (locationMode == 1) {
			if (gpsAvailable && locationAllowed) {
				lastLocation = locMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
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
					gpsLocationReceived = true;
					declination = new GeomagneticField((float) latitude, (float) longitude, (float) altitude,
							System.currentTimeMillis()).getDeclination();
					declinationKnown = true;
				}
				startGPS();
			} else {
				Toast toast = Toast.makeText(this, "Unable to start GPS!", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		} else if (locationMode == 2) {
			if (networkAvailable && locationAllowed) {
				try {
					lastLocation = locMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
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
					networkLocationReceived = true;
					declination = new GeomagneticField((float) latitude, (float) longitude, (float) altitude,
							System.currentTimeMillis()).getDeclination();
					declinationKnown = true;
				}
				startGSM();
			} else {
				Toast toast = Toast.makeText(this, "Unable to get location from Network!", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		} else if (locationMode == 3) { /** custom coordinates **/
			// Without a saved custom position, declinationKnown stays false from the reset above.
			if (customPositionSet) {
				latitude = customLatitude;
				longitude = customLongitude;
				altitude = customAltitude;
				declination = new GeomagneticField((float) latitude, (float) longitude, (float) altitude,
						System.currentTimeMillis()).getDeclination();
				declinationKnown = true;
			}
		} else {
			declinationKnown = false;
		}

		/** initialize the Sensor Manager **/
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// The list is checked first so that getDefaultSensor is only asked for a sensor that
		// exists.
		if (sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() == 0) {
			accelAvailable = false;
			toast = Toast.makeText(this, "No Accelerometer Sensor Detected!", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			accelAvailable = true;
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			// A sampling period of 25000 µs is about 40 readings per second.
			sensorManager.registerListener(this, accelerometer, 25000);
		}
		/** without an accelerometer there is no level bubble **/
		if (!accelAvailable) {
			OPTION_BubbleOn = false;
			OL_MagNorth_SelectedOption = 0;
		}
		if (sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD).size() == 0) {
			magSenAvailable = false;
			Toast toast = Toast.makeText(this, "No Magnetic Field Sensor Detected!", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			magSenAvailable = true;
			registerMagnetSensor();
		}

		tickHandler = new Handler();
		// The first tick comes 150 ms after resume. onPause removes it.
		tickHandler.postDelayed(tickRunnable, 150L);
		resumed = true;
	}

	@Override
	public void onBackPressed() {
		// Back closes the coordinate menu first, then the side menu, and only otherwise finishes
		// the activity.
		if (coordinateMenuOpen) {
			/** leave the coordinate menu, restoring the previous custom position **/
			customLatitude = prevCustomLatitude;
			customLongitude = prevCustomLongitude;
			customAltitude = prevCustomAltitude;
			customHasAltitude = prevCustomHasAltitude;
			customDeclination = prevCustomDeclination;
			// The coordinate menu closes over 400 ms. Its edits are discarded by restoring the
			// prev values.
			transitionDuration = 400;
			menuCloseRequested = true;
			menuCloseTime = System.currentTimeMillis();
		} else if (sideMenuOpen) {
			// A back press during a close already in progress is ignored, so the animation is not
			// restarted.
			if (!sideMenuClosing) {
				if (backSoundID != 0 && sfx) {
					soundPool.play(backSoundID, 0.1F, 0.1F, 0, 0, 1.0F);
				}
				/** restore the orientation & scale from before the side menu was opened **/
				Beta = savedBeta;
				Gamma = savedGamma;
				Epsilon = savedEpsilon;
				scaleX = savedScaleX;
				scaleY = savedScaleY;
				scaleZ = savedScaleZ;
				sideMenuOpening = false;
				sideMenuShown = false;
				sideMenuClosing = true;
				// The close animation starts from the menu's current offset, so a half-open menu
				// slides back without jumping.
				menuOffsetFrom = menuOffsetLast = menuOffset;
				sideMenuAnimStart = animStartTime = System.currentTimeMillis();
				sideMenuAnimDuration = 300;
				transitionDuration = 300;
				sideMenuAnimating = true;
			}
		} else {
			finish();
		}
	}

	/**
	 * The gpsListening guard stops a second listener being registered on top of a running one.
	 * Updates are requested every 5000 ms.
	 */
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
					gpsLocationReceived = true;
					// Declination follows a GPS fix only in the modes that use GPS. Other modes
					// just store the fix.
					if (locationMode == 0 || locationMode == 1) {
						latitude = gpsLatitude;
						longitude = gpsLongitude;
						altitude = gpsAltitude;
						GeomagneticField field = new GeomagneticField((float) latitude, (float) longitude,
								(float) altitude, System.currentTimeMillis());
						declination = field.getDeclination();
						declinationKnown = true;
					}
					/** stop listening unless continuous updates are wanted for a gps mode **/
					if (listenerMode != 1 || locationMode > 1) {
						gpsListening = false;
						locMgr.removeUpdates(gpsListener);
					}
				}

				@Override
				public void onProviderDisabled(String provider) {}

				@Override
				public void onProviderEnabled(String provider) {}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {}
			};
			if (Build.VERSION.SDK_INT >= 23) {
				checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
			}
			locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 0.0F, gpsListener);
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
					networkLocationReceived = true;
					// Declination follows a network fix only in the modes that use the network.
					// Other modes just store the fix.
					if (locationMode == 0 || locationMode == 2) {
						latitude = networkLatitude;
						longitude = networkLongitude;
						altitude = networkAltitude;
						GeomagneticField field = new GeomagneticField((float) latitude, (float) longitude,
								(float) altitude, System.currentTimeMillis());
						declination = field.getDeclination();
						declinationKnown = true;
					}
					/** stop listening unless continuous updates are wanted for a network mode **/
					if (listenerMode != 1 || locationMode == 1 || locationMode == 3 || locationMode == 4) {
						networkListening = false;
						locMgr.removeUpdates(networkListener);
					}
				}

				@Override
				public void onProviderDisabled(String provider) {}

				@Override
				public void onProviderEnabled(String provider) {}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {}
			};
			if (Build.VERSION.SDK_INT >= 23) {
				checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
			}
			locMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000L, 0.0F, networkListener);
			networkListening = true;
		}
	}

	/**
	 * Stores the sensor's name, vendor, version, resolution, range and power in the activity's
	 * fields.
	 */
	private void registerMagnetSensor() {
		if (magSenAvailable) {
			magneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			sensorManager.registerListener(this, magneticField, 25000);
			sensorName = magneticField.getName();
			sensorVendor = magneticField.getVendor();
			sensorVersion = magneticField.getVersion();
			sensorResolution = magneticField.getResolution();
			sensorMaxRange = magneticField.getMaximumRange();
			sensorPower = magneticField.getPower();
		}
	}

	/**
	 * Runs initialisation off the UI thread. initStep counts finished stages from 0 to 2, and
	 * initFinished is set only after the bitmaps load.
	 */
	private void startThread() {
		initThread = new Thread(new Runnable() {
			@Override
			public void run() {
				layoutViews();
				initStep++;
				initPaints();
				initStep++;
				loadBitmaps();
				initFinished = true;
			}
		});
		initThread.start();
	}

	/** write defaults for missing preferences, then read all preferences **/
	private void loadPreferences() {
		// Mode 0 is MODE_PRIVATE.
		prefs = getSharedPreferences("prefs", 0);
		SharedPreferences.Editor spe = prefs.edit();
		if (!prefs.contains("Beta")) {
			spe.putFloat("Beta", Beta);
		}
		if (!prefs.contains("Gamma")) {
			spe.putFloat("Gamma", Gamma);
		}
		if (!prefs.contains("Epsilon")) {
			spe.putFloat("Epsilon", Epsilon);
		}
		if (!prefs.contains("OL_Needle_SelectedOption")) {
			spe.putInt("OL_Needle_SelectedOption", OL_Needle_SelectedOption);
		}
		if (!prefs.contains("LocationMode")) {
			spe.putInt("LocationMode", locationMode);
		}
		if (!prefs.contains("OPTION_BubbleOn")) {
			spe.putBoolean("OPTION_BubbleOn", OPTION_BubbleOn);
		}
		if (!prefs.contains("OPTION_QuadrantHeading")) {
			spe.putBoolean("OPTION_QuadrantHeading", OPTION_QuadrantHeading);
		}
		if (!prefs.contains("OPTION_CoordinateMode")) {
			spe.putInt("OPTION_CoordinateMode", OPTION_CoordinateMode);
		}
		if (!prefs.contains("OL_MagNorth_SelectedOption")) {
			spe.putInt("OL_MagNorth_SelectedOption", OL_MagNorth_SelectedOption);
		}
		// Key names must match savePreferences character for character. Changing one in only one
		// place loses the stored value.
		if (!prefs.contains("CustomPostitionSet")) {
			spe.putBoolean("CustomPostitionSet", customPositionSet);
		}
		if (!prefs.contains("CustomLatitude")) {
			// Doubles are stored as floats. Near 100° one float step is about 7.6e-6 degrees,
			// under a metre on the ground.
			spe.putFloat("CustomLatitude", (float) customLatitude);
		}
		if (!prefs.contains("CustomLongitude")) {
			spe.putFloat("CustomLongitude", (float) customLongitude);
		}
		if (!prefs.contains("CustomAltitude")) {
			spe.putFloat("CustomAltitude", (float) customAltitude);
		}
		if (!prefs.contains("CustomhasAltitude")) {
			spe.putBoolean("CustomhasAltitude", customHasAltitude);
		}
		// commit writes synchronously, so the read below sees the defaults.
		spe.commit();

		Beta = prefs.getFloat("Beta", Beta);
		Gamma = prefs.getFloat("Gamma", Gamma);
		Epsilon = prefs.getFloat("Epsilon", Epsilon);
		OL_Needle_SelectedOption = prefs.getInt("OL_Needle_SelectedOption", OL_Needle_SelectedOption);
		locationMode = prefs.getInt("LocationMode", locationMode);
		OPTION_BubbleOn = prefs.getBoolean("OPTION_BubbleOn", OPTION_BubbleOn);
		OPTION_QuadrantHeading = prefs.getBoolean("OPTION_QuadrantHeading", OPTION_QuadrantHeading);
		OPTION_CoordinateMode = prefs.getInt("OPTION_CoordinateMode", OPTION_CoordinateMode);
		OL_MagNorth_SelectedOption = prefs.getInt("OL_MagNorth_SelectedOption", OL_MagNorth_SelectedOption);
		customPositionSet = prefs.getBoolean("CustomPostitionSet", customPositionSet);
		customLatitude = prefs.getFloat("CustomLatitude", (float) customLatitude);
		customLongitude = prefs.getFloat("CustomLongitude", (float) customLongitude);
		customAltitude = prefs.getFloat("CustomAltitude", (float) customAltitude);
		customHasAltitude = prefs.getBoolean("CustomhasAltitude", customHasAltitude);
	}

	/**
	 * Writes every setting under the same keys that loadPreferences reads.
	 */
	private void savePreferences() {
		SharedPreferences.Editor spe = prefs.edit();
		spe.putFloat("Beta", Beta);
		spe.putFloat("Gamma", Gamma);
		spe.putFloat("Epsilon", Epsilon);
		spe.putInt("OL_Needle_SelectedOption", OL_Needle_SelectedOption);
		spe.putInt("LocationMode", locationMode);
		spe.putBoolean("OPTION_BubbleOn", OPTION_BubbleOn);
		spe.putBoolean("OPTION_QuadrantHeading", OPTION_QuadrantHeading);
		spe.putInt("OPTION_CoordinateMode", OPTION_CoordinateMode);
		spe.putInt("OL_MagNorth_SelectedOption", OL_MagNorth_SelectedOption);
		spe.putBoolean("CustomPostitionSet", customPositionSet);
		spe.putFloat("CustomLatitude", (float) customLatitude);
		spe.putFloat("CustomLongitude", (float) customLongitude);
		spe.putFloat("CustomAltitude", (float) customAltitude);
		spe.putBoolean("CustomhasAltitude", customHasAltitude);
		spe.commit();
	}
}
