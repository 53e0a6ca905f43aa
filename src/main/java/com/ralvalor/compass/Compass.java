/*
 * Runs a full-screen compass and bubble level on Android. Sensor callbacks on the main thread fill
 * ring buffers of accelerometer and magnetometer samples. A Handler task on the main thread turns
 * the magnetometer buffer into field strength, inclination and the needle angle MagPhi about every
 * 100 ms, while the GraphicsSurface drawing thread turns the accelerometer buffer into tilt angles
 * and paints every frame. Location from GPS, network or a hand-set point only feeds the
 * declination NorthOffset, which turns the magnetic needle and heading into true ones. Touches
 * change shared fields such as digiMode, the options overlay and the set-location and calibration
 * screens, which the next frame reads. Calibration angles and options are loaded from the "prefs"
 * SharedPreferences in onResume and saved in onPause.
 */
package com.ralvalor.compass;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/**
 * As both the touch listener of the drawing surface and the sensor listener, onTouch and
 * onSensorChanged both run on the main thread, and both share almost every field below with the
 * drawing thread of GraphicsSurface.
 */
public class Compass extends Activity implements View.OnTouchListener, SensorEventListener    {
	
	//Compass related variables
	float Beta_ic; 
    /**
     * Gamma_ic, like Beta_ic, Epsilon_ic and the three _ic scale factors, holds the calibration in
     * force when Calibrate was chosen in the Bubble menu; Cancel, or Back before the second step
     * completes, copies them back into the live values.
     */
    float Gamma_ic;	
	float Epsilon_ic;	
	
	/**
	 * A click is played only when this is true and the SoundPool sound id is nonzero, so both
	 * conditions appear at every play call.
	 */
	boolean soundOn = true;
	//Magnetometer Sensor variables
	float Xmf_ic, Ymf_ic, Zmf_ic;
	 
    //Sensor variables
	SensorManager SensorM;
	/**
	 * onSensorChanged tells the two streams apart by comparing event.sensor with accSensor and
	 * magSensor, so these must hold the same Sensor objects that were passed to registerListener.
	 */
	Sensor accSensor;
	Sensor magSensor;
	/**
	 * The magnetometer's descriptive values are copied once by GetMagSensorDetails and are shown
	 * only in the Info dialog built by interlink.
	 */
	String MagSensorVendor;
	int MagSensorVersion;
    float MagSensorResolution;
    float MagSensorRange;
    float MagSensorPower;
    String MagSensorName;
	 
    //GPS   
    boolean LocationFound = false;
    /**
     * Latitude, Longitude and Altitude hold the position of whichever source is active; every path
     * in this class that sets them also builds a GeomagneticField for that point and refreshes
     * NorthOffset.
     */
    double Latitude, Altitude;    
    double Longitude;	
	/**
	 * The location source: 0 is GPS with a network fallback, 1 is GPS only and 2 is network only.
	 * The options overlay is seeded from this value.
	 * Starts in network mode (2), while OL_Location_SelectedOption starts at 0.
	 */
	int LocationMode = 2;  //0 Auto
	                       //1 GPS
	                       //2 Network
	                       //3 User Defined location
	                       //4 none - manual compass
	LocationListener locationListenerGPS;
    LocationListener locationListenerNetwork;
    /**
     * True while locationListenerGPS is registered with the LocationManager; getlocationGPS checks
     * it so repeated calls from touches do not add a second listener.
     */
    boolean GPSlocationListernerStarted = false;
    boolean NetworklocationListernerStarted = false;
    LocationManager locManager;
    Location lastKnownLocation;
    GeomagneticField GeoMagField;
    /**
     * Each source keeps its last fix in its own fields, so the set-location screen can copy a GPS
     * or network fix with its From buttons even while another mode is active.
     */
    double GPSLatitude, GPSLongitude, GPSAltitude;
    boolean hasGPS, hasNetLoc, GPShasAltitude;
    double NetworkLatitude, NetworkLongitude, NetworkAltitude;
    boolean NetworkhasAltitude;
    /**
     * Becomes true only when Done is pressed on the set-location screen and is persisted in prefs;
     * until then Manual mode has no position to use.
     */
    boolean CustomPostitionSet = false ;
    double CustomLatitude = 0, CustomLongitude = 0, CustomAltitude = 0;
    boolean CustomhasAltitude = false;
    /**
     * Declination of the hand-set point, shown on the set-location screen; it is not stored in
     * prefs, so the Set row of the Location menu recomputes it before that screen opens.
     */
    float CustomOffset = -5.54f;
    /**
     * Snapshot of the manual point taken when the set-location screen opens; Cancel and Back copy
     * these back into the Custom fields so edits made on the screen are undone.
     */
    double PrevCustomLatitude = 0, PrevCustomLongitude = 0, PrevCustomAltitude = 0;
    boolean PrevCustomhasAltitude = false;
    float PrevCustomOffset = 0f;
    /**
     * Turns true at the first GPS fix, cached or live, and is not cleared anywhere in this class;
     * it controls whether the From GPS button is drawn and whether it reacts.
     */
    boolean GPSPostitionSet = false;
    boolean NetworkPostitionSet = false;

    
	//NorthOffset variables
	float NorthOffset = 0; 

	//mainmenu
    boolean Button_Info_Pressed;
    
    //User Options - optional
    int OPTION_CoordinateMode = 1;
	/**
	 * True while the set-location screen is shown; onTouch and the draw loop both test it before
	 * anything else, so it takes priority over the calibration screen and the compass.
	 */
	boolean SetLocationMode = false;
	/**
	 * Time the set-location screen appeared; its fade in from black is measured from here.
	 */
	long LocationScreenStarttime = 0;
	/**
	 * Length in ms of the fades into and out of the set-location screen; the fade into it switches
	 * screens early, at 65% of this, which is 260 ms.
	 */
	int LocationFadeTime = 400;
	/**
	 * Set by the Set row of the Location menu; the draw loop then fades to black and, when that
	 * fade is done, switches SetLocationMode on.
	 */
	boolean SetLocationPressed = false;
	/**
	 * Set by Done, Cancel or Back on the set-location screen; the draw loop fades out over
	 * LocationFadeTime and then leaves the screen.
	 */
	boolean setlocationdone = false;
    long setlocationfinishtime = 0;	
	/**
	 * True while a drag that began on the bezel ring is rotating it; it is cleared on finger up or
	 * cancel, and also when the finger leaves the ring band during a move.
	 */
	boolean RingTouched = false;
	
	//Graphics variables
	boolean SL_WorldMapPress = false;
 	/**
 	 * Whether the device has each sensor, found in onResume; without an accelerometer the bubble,
 	 * the tilt correction and the pitch and roll gauges are unavailable.
 	 */
 	boolean AccSensorFound = false;
	boolean MagneticSensorFound = false;
	/**
	 * Full screen size in pixels, read in onCreate; init_graphics fits the 960 by 1600 design area
	 * into it and the loading ring is drawn relative to it.
	 */
	float DISPLAY_Width,DISPLAY_Height;
	int dpi;
	GraphicsSurface ourSurfaceView;
	float offsetPhi = 0;
	float originaloffsetPhi = 0;
	float targetoffsetPhi = 0;
	/**
	 * Display rotation in degrees, set once in onCreate; onSensorChanged uses it to swap
	 * magnetometer x and y so they follow the screen rather than the device's natural axes.
	 */
	float deviceRotation = 0;
	/**
	 * Epsilon value for an uncalibrated device; Clear CAL restores Epsilon to it.
	 */
	float originalEpsilon = 0;
	boolean OPTION_BubbleOn = true;
	/**
	 * True shows the heading readout in quadrant form such as N45°E, false as a plain 0 to 359
	 * azimuth; it is persisted and mirrored in OL_Heading_SelectedOption.
	 */
	boolean OPTION_QuadrantHeading = true;
	/**
	 * Created in onResume on the main thread, so the runnable's sensor_Calcs and onSensorChanged
	 * both run on the main thread and never overlap.
	 */
	Handler myHandler;
	// Posted in onResume and removed in onPause: works out the field, inclination and MagPhi from
	// the magnetometer ring once the first sample is in, and repeats about every 100 ms.
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Before the first magnetometer event the history is all zeros, so the field
			// calculation is skipped rather than run on empty data.
			if (firstMagMeasurementdone) {
				sensor_Calcs();
			}
			// Reposting from inside run keeps one repeating chain alive; removeCallbacks in
			// onPause breaks the chain, and onResume starts a new one.
			myHandler.postDelayed(this, 100);
		}
	};
	/**
	 * Which readout the upper half of the compass shows: 0 field strength and inclination, 1
	 * location, 2 heading, 3 pitch and roll gauges. It is not stored, so each new activity starts
	 * at 0.
	 */
	int digiMode = 0;
	boolean CalibrateScreen = false;
	long CalibrateScreenStarttime = 0;
	/**
	 * Set at the end of onResume; onTouch ignores touches until both this and Graphicsloaded are
	 * true.
	 */
	boolean ResumeDone = false;
	/**
	 * Set by the load thread after layout, paints and bitmaps are all built; until then the draw
	 * loop shows only the loading ring and onTouch does nothing.
	 */
	boolean Graphicsloaded = false;
	/**
	 * While true the draw loop skips calcAngle, which freezes Theta, Roll, Pitch and Phi at their
	 * last values; Clear CAL sets it false.
	 */
	boolean PAUSED = false;
	/**
	 * The Cancel button on the calibration screen stays highlighted for 400 ms after this time.
	 */
	long cancelbuttonpresstime = 0;
	boolean cancelbuttonhighlight = false;
	/**
	 * Calibration progress: cal1done after the flat reading; cal2done after the upright reading,
	 * or after Clear CAL or Cancel. Once cal2done is true the draw loop fades the calibration
	 * screen out and returns to the compass.
	 */
	boolean cal1done = false;
	boolean cal2done = false;
	boolean drawtick2 = false;
	long calfinishedtime = 0;
	boolean drawcalibrationfinishedtext = false;
	long calibrationtextstarttime = 0;
	/**
	 * How long the calibration screen takes to fade out once cal2done is set: 1200 ms after a full
	 * run or Clear CAL, 300 ms after Cancel or Back.
	 */
	int calfinshedfadetime = 1200;
	/**
	 * Length of the fade back onto the compass: 1200 ms after calibration, 300 ms after a
	 * cancelled one, 400 ms after leaving the set-location screen.
	 */
	int fadebackinduration = 1200;
	boolean fadebackin = false;
	long fadebackinstarttime = 0;
	/**
	 * onPause joins this thread, so the activity does not finish pausing while layout and bitmaps
	 * are still being built.
	 */
	Thread loadThread;
	/**
	 * Id of the refusal sound, played when a CAL button is touched out of order.
	 */
	int sound2;
	/**
	 * currenttime and lasttime are frame timestamps written by the draw thread; their difference
	 * drives the options overlay slide.
	 */
	long currenttime;
	long lasttime;
	Toast toast;
	
	//prefs
	SharedPreferences prefs;
	/**
	 * Needle choice, persisted: 0 draws the magnetic needle only, 1 the true-north needle only, 2
	 * both; any choice other than 0 needs a location to show the true needle.
	 */
	int OL_Needle_SelectedOption = 2;
	/**
	 * Indexed by LocationMode (0 Auto to 4 none), so it must keep exactly five entries.
	 * One flag per location row; it must have five entries to match the five rows.
	 */
	boolean[] OL_Location_Enabled = {true, true, true, true, true};
	

	/**
	 * Reads the screen and display rotation, decides which location rows are usable, then starts
	 * the load thread before creating the SurfaceView; drawing only begins in onResume, and shows
	 * the loading ring until Graphicsloaded.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, which is why it is the first
		// step after super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The screen is kept on while this activity is visible, since the compass is read without
		// touching it.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		dpi = getResources().getDisplayMetrics().densityDpi;	
		DISPLAY_Width = getResources().getDisplayMetrics().widthPixels;
		DISPLAY_Height = getResources().getDisplayMetrics().heightPixels;

		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// getRotation returns one of the four Surface.ROTATION constants for the current display
		// orientation.
		int rotation = display.getRotation();
		
		// The four rotations map to 0, 90, 180 and 270 degrees in deviceRotation, which
		// onSensorChanged later uses to swap magnetometer axes.
		if (rotation == Surface.ROTATION_0) {deviceRotation = 0; originalEpsilon = 90;}
		if (rotation == Surface.ROTATION_90) {deviceRotation = 90; originalEpsilon = 180;}	
		if (rotation == Surface.ROTATION_180) {deviceRotation = 180; originalEpsilon = -90;}
		if (rotation == Surface.ROTATION_270) {deviceRotation = 270; originalEpsilon = 0;}	
		
		// Epsilon and originalEpsilon both end as 90 plus deviceRotation, for example 90 in the
		// natural orientation and 180 at ROTATION_90; init_prefs then replaces Epsilon with a
		// stored value when one exists.
		Epsilon = originalEpsilon = 90 + deviceRotation;
		originaloffsetPhi = 0;
		offsetPhi = 0;
		targetoffsetPhi = 0;		

		//Location
		locManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		// isProviderEnabled reflects the device's location settings at creation time; hasGPS and
		// hasNetLoc are set only here and in the permission check below.
		hasGPS = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		hasNetLoc = locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		// From Android 6 location access is granted at run time, as MainActivity asks for it.
		// Without it neither provider can be used.
		if (checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			hasGPS = hasNetLoc = false;
		}
		// Row 1 (GPS) and row 2 (Network) of the Location menu are disabled when their provider is
		// off, row 0 (GPS/Network) only when both are; Manual and Off always stay enabled.
		if(!hasGPS) {OL_Location_Enabled[1] = false; }
		if(!hasNetLoc) {OL_Location_Enabled[2] = false; }
		if(!hasGPS && !hasNetLoc) {OL_Location_Enabled[0] = false; }
		// Seeds both frame timestamps so the first frame's deltatime is near zero instead of the
		// whole epoch.
		lasttime = currenttime = System.currentTimeMillis();
		
		// The loader reads DISPLAY_Width and DISPLAY_Height, so it has to start after they are set
		// above.
		load_thread();
		ourSurfaceView = new GraphicsSurface (this);	
		ourSurfaceView.setOnTouchListener(this);
	
		// The SurfaceView becomes the whole content; its drawing thread is started by resume in
		// onResume.
		setContentView(ourSurfaceView);		
	}


	/**
	 * Stops work in an order that keeps shared state steady: the drawing thread is joined first so
	 * no frame runs while the rest is torn down, then sounds are freed, options saved, the loader
	 * joined, and sensors, the repeating task and location listeners removed.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// pause blocks until the current frame has been posted and the drawing thread has left its
		// loop.
		ourSurfaceView.pause();		
		// onResume creates a fresh SoundPool and loads both sounds again, so the released one is
		// not reused.
		sp.release();

		// commit writes synchronously, so the options and calibration are on disk before onPause
		// returns.
		set_prefs();	
		
		//wait for loading thread to finish
		if(loadThread.isAlive()) {
	        try {
				loadThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
        
        // unregisterListener with only the listener removes it from every sensor at once, so one
        // call covers both the accelerometer and the magnetometer.
        if (MagneticSensorFound || AccSensorFound ) {
    		SensorM.unregisterListener(this);
      	}
        
        // Stops the 100 ms sensor_Calcs chain; onResume posts a new one on a new Handler.
        myHandler.removeCallbacks(runnable);
        
        // The location listeners stop with the activity; onResume starts the selected one again.
        if (GPSlocationListernerStarted) {
        	// Removing the listener stops location updates while paused; the flag is cleared so
        	// onResume or a touch can register again.
        	locManager.removeUpdates(locationListenerGPS);
        	GPSlocationListernerStarted = false;
        }
        if (NetworklocationListernerStarted) {
        	locManager.removeUpdates(locationListenerNetwork);
        	NetworklocationListernerStarted = false;
        }
	}

	
	/**
	 * Restarts the drawing thread, clears any screen left open, reloads options, rebuilds sounds,
	 * seeds a position from the chosen source's last known fix and starts its listener, registers
	 * the sensors, then schedules sensor_Calcs.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// The drawing thread starts at once; if the loader is still running, it draws the loading
		// ring.
		ourSurfaceView.resume();
		
		// Any set-location screen, ring drag or info highlight in progress when the activity
		// paused is dropped, so the compass is shown on return.
		RingTouched = false;
		LocationFound = false;
		GPSlocationListernerStarted = false;
		Button_Info_Pressed = false;
		SetLocationMode = false;
		SetLocationPressed = false;
		SL_WorldMapPress = false;
		
		// init_prefs overwrites LocationMode, the options and the calibration angles with stored
		// values, then update_vars copies them into the overlay's row selections; in that order
		// the overlay matches what was loaded.
		init_prefs();
		update_vars();
		
		// A new pool of up to five streams on the music stream; load returns the sound id at once
		// while decoding continues in the background, and every play call checks for a nonzero id.
		sp = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		sound1 = sp.load(this, R.raw.click,1);
		sound2 = sp.load(this, R.raw.nok2,1);
		
		//fall back to no location if the selected mode is not available
		if(!OL_Location_Enabled[LocationMode]) {
			LocationMode = 4;
		}


		//Location
		lastKnownLocation = null;
		GeoMagField = null;
		// Mode 0 prefers GPS when its provider is on and falls back to network; the cached fix
		// gives a position and declination at once, and the listener refines them.
		if (LocationMode == 0) {
			if(hasGPS) {
			  // getLastKnownLocation returns null when the provider has no cached fix; then
			  // LocationFound stays false until the listener reports.
			  lastKnownLocation = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);	
			  if (lastKnownLocation != null) {
			  	GPSLatitude = Latitude = lastKnownLocation.getLatitude();
			  	GPSLongitude = Longitude = lastKnownLocation.getLongitude();
			  	GPShasAltitude = lastKnownLocation.hasAltitude();
			  	if (GPShasAltitude) {
			  	  GPSAltitude = Altitude = lastKnownLocation.getAltitude();
			  	}
			  	else {
               	  // Without altitude, 0 m is used both for display and for the declination model.
               	  Altitude = 0;
		          GPSAltitude = 0;
			    } 
			  	GPSPostitionSet = true;
			  	// GeomagneticField takes the current time because its field model depends on the
			  	// date; getDeclination gives degrees, positive when magnetic north lies east of
			  	// true north, and becomes NorthOffset.
			  	GeomagneticField g = new GeomagneticField ((float) Latitude,(float) Longitude, (float) Altitude, System.currentTimeMillis());
				NorthOffset = g.getDeclination();
			  	LocationFound = true;
			  }
			// The listener is started even without a cached fix so a live fix can arrive; it
			// removes itself after the first fix unless the location readout is open.
			getlocationGPS();
			}
			
			else {
				if(hasNetLoc) {
				  lastKnownLocation = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				  if (lastKnownLocation != null) {
					NetworkLatitude = Latitude = lastKnownLocation.getLatitude();
					NetworkLongitude = Longitude = lastKnownLocation.getLongitude();
					NetworkhasAltitude = lastKnownLocation.hasAltitude();
					if (NetworkhasAltitude) {
						NetworkAltitude = Altitude = lastKnownLocation.getAltitude();
					}
					else {
	               	  Altitude = 0;
			          NetworkAltitude = 0;
					}
				  	NetworkPostitionSet = true;
				  	
				  	
					GeomagneticField g = new GeomagneticField ((float) Latitude,(float) Longitude, (float) Altitude, System.currentTimeMillis());
					NorthOffset = g.getDeclination();
					LocationFound = true;
				  }
				getlocationNetwork();
				}
				else {
			    // Neither provider is on, so no position can be found in mode 0 and the user is
			    // pointed to manual entry.
			    Toast toast = Toast.makeText(this, "Unable to get position from GPS or Network!  Location access might be disabled on your device.  Try entering location manually instead." , Toast.LENGTH_LONG);
			  	toast.setGravity(Gravity.CENTER, 0, 0 );
			  	toast.show();
				}
			}
		}
		
		else if (LocationMode == 1) {
			// GPS-only mode reads the cached GPS fix even when the provider is off; only starting
			// the listener depends on hasGPS.
			lastKnownLocation = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);	
			if (lastKnownLocation != null) {
				GPSLatitude = Latitude = lastKnownLocation.getLatitude();
			  	GPSLongitude = Longitude = lastKnownLocation.getLongitude();
			  	GPShasAltitude = lastKnownLocation.hasAltitude();
			  	if (GPShasAltitude) {
			  		GPSAltitude = Altitude = lastKnownLocation.getAltitude();
			    }
			  	else {
	             	Altitude = 0;
	                GPSAltitude = 0;
			    } 
			  	GPSPostitionSet = true;
			  	GeomagneticField g = new GeomagneticField ((float) Latitude,(float) Longitude, (float) Altitude, System.currentTimeMillis());
				NorthOffset = g.getDeclination();
				LocationFound = true;
			  }
			// With GPS off the cached fix, if any, is used but no updates follow, and a toast says
			// so.
			if(hasGPS) {
			getlocationGPS();
			}
			else
			{
			  Toast toast = Toast.makeText(this, "Unable to start GPS!" , Toast.LENGTH_LONG);
			  toast.setGravity(Gravity.CENTER, 0, 0 );
			  toast.show();
			}
		}
				
		else if (LocationMode == 2) {
			// Network-only mode, mirroring the GPS case with the network provider.
			lastKnownLocation = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (lastKnownLocation != null) {
				NetworkLatitude = Latitude = lastKnownLocation.getLatitude();
				NetworkLongitude = Longitude = lastKnownLocation.getLongitude();
				NetworkhasAltitude = lastKnownLocation.hasAltitude();
				if (NetworkhasAltitude) {
					NetworkAltitude = Altitude = lastKnownLocation.getAltitude();
				}
				else {
		           	Altitude = 0;
		            NetworkAltitude = 0;
				}
		  		NetworkPostitionSet = true;
		  		
		  		
				GeomagneticField g = new GeomagneticField ((float) Latitude,(float) Longitude, (float) Altitude, System.currentTimeMillis());
				NorthOffset = g.getDeclination();
				LocationFound = true;
			  }
			if(hasNetLoc) {
			getlocationNetwork();
			}
			else
				{
				Toast toast = Toast.makeText(this, "Unable to get location from Network!" , Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0 );
				toast.show();
				}
		}
		
		else if (LocationMode == 3) {
			// Manual mode has no listener; without a saved point LocationFound stays false and the
			// location readout shows No Location Found.
			if (CustomPostitionSet) {
				Latitude = CustomLatitude;
				Longitude = CustomLongitude;
				Altitude = CustomAltitude;
		  		GeomagneticField g = new GeomagneticField ((float) Latitude,(float) Longitude, (float) Altitude, System.currentTimeMillis());
				NorthOffset = g.getDeclination();
				LocationFound = true;
			}
		}
		else {
			// Mode 4 (Off): LocationFound false hides the true-north needle.
			LocationFound = false;
		}
		
		//Sensors
		SensorM = (SensorManager) getSystemService(SENSOR_SERVICE);
		// An empty list from getSensorList means the device has no sensor of that type.
		if (SensorM.getSensorList(Sensor.TYPE_ACCELEROMETER).size() == 0 ) {
			AccSensorFound = false;
			toast = Toast.makeText(this, "No Accelerometer Sensor Detected!" , Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0 );
			toast.show();
		}
		else{
			AccSensorFound = true;
			accSensor = SensorM.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    		// 25000 is the sampling period in microseconds, a request for about 40 readings a
    		// second; at that rate the 100-entry history spans about 2.5 s.
    		SensorM.registerListener(this, accSensor, 25000); 
		}
		// Without an accelerometer neither the bubble nor the tilt-corrected field can work, so
		// both are switched off even if prefs say otherwise.
		if (!AccSensorFound) {
			OPTION_BubbleOn = false;
			OL_MagNorth_SelectedOption = 0;
		}
		
		if (SensorM.getSensorList(Sensor.TYPE_MAGNETIC_FIELD).size() == 0 ) {
			MagneticSensorFound = false;
			Toast toast = Toast.makeText(this, "No Magnetic Field Sensor Detected!", Toast.LENGTH_LONG );
			toast.setGravity(Gravity.CENTER, 0, 0 );
			toast.show();
		}
		else {
			// GetMagSensorDetails registers the magnetometer as well as reading its details.
			MagneticSensorFound = true; 
			GetMagSensorDetails();
		}

		//start the periodic runnable
		myHandler = new Handler();
        // First run after 150 ms, then the runnable reposts itself every 100 ms until onPause.
        myHandler.postDelayed(runnable, 150);
                             
		// From here on onTouch accepts touches, once graphics have loaded too.
		ResumeDone = true;
    } 

	
	/**
	 * Back first leaves the set-location screen, undoing edits like Cancel; on the calibration
	 * screen it cancels only before the second step completes and otherwise does nothing; on the
	 * compass it closes the activity.
	 */
	public void onBackPressed(){
		
		if (SetLocationMode) {
			CustomLatitude = PrevCustomLatitude;
			CustomLongitude = PrevCustomLongitude;
			CustomAltitude = PrevCustomAltitude;
			CustomhasAltitude = PrevCustomhasAltitude;
			CustomOffset = PrevCustomOffset;
			// setlocationdone makes the draw loop run a 400 ms fade out; SetLocationMode is
			// cleared by the draw loop when that fade ends, not here.
			fadebackinduration = 400;
			setlocationdone = true;
			setlocationfinishtime = System.currentTimeMillis();
		}
		else if  (CalibrateScreen) {
			//user backed out
			if (!cal2done) {
        		// The click plays only if the sound has loaded and sound is on.
        		if (sound1!=0) {
             		if (soundOn) {sp.play(sound1,(float) 0.1, (float) 0.1, 0, 0, 1);
             		}
        		}
				// Restores the calibration saved when calibration started, discarding a first step
				// already taken.
				Beta = Beta_ic; 
				Gamma = Gamma_ic; 	
				Epsilon = Epsilon_ic;
				Xmf = Xmf_ic;
				Ymf = Ymf_ic;
				Zmf = Zmf_ic;
				cal1done = false;
	         	drawtick2 = false;
	         	// cal2done with cal1done false makes the draw loop fade the calibration screen out
	         	// over 300 ms and return to the compass.
	         	cal2done = true;   
	         	offsetPhi = targetoffsetPhi = originaloffsetPhi;
				calfinishedtime = cancelbuttonpresstime = System.currentTimeMillis();
				calfinshedfadetime = 300;
				fadebackinduration = 300;
		     	cancelbuttonhighlight = true;
			}
			
		}
		else {
			// Only reached when neither overlay screen is open.
			finish();
		}
		
	}
	
	
	
        
	 /**
	  * Registers a GPS listener asking for a fix every 5000 ms with no minimum distance; each fix
	  * updates the GPS fields and, when GPS is the active source, the shared position and
	  * NorthOffset.
	  */
	 private void getlocationGPS() {
		 // The flag keeps one GPS listener at a time. onPause removes the listener and clears the
		 // flag so the next call registers again.
		 if (!GPSlocationListernerStarted) {
			 // Define a listener that responds to location updates
			 locationListenerGPS = new LocationListener() {
			     @Override
				public void onLocationChanged(Location location) {
       		    // Runs on the main thread, since requestLocationUpdates was called there without a
       		    // Looper argument.
       		    GPSLatitude = location.getLatitude();
       		    GPSLongitude = location.getLongitude();
       		    GPShasAltitude = location.hasAltitude();
       		    
       		    if (GPShasAltitude) {
       		    	GPSAltitude = location.getAltitude();
       		    }
       		    else {
       		    	GPSAltitude = 0;
       		    }
       		   
       		    // Recorded whatever the mode, so From GPS on the set-location screen can use the
       		    // latest fix.
       		    GPSPostitionSet = true;
       		    
       		    // Only modes 0 and 1 take GPS as their position; in modes 2 to 4 the fix is stored
       		    // but does not change NorthOffset.
       		    if (LocationMode == 0 || LocationMode == 1) {
       		       Latitude = GPSLatitude;
       		       Longitude = GPSLongitude; 
       		       Altitude = GPSAltitude;
       		       
                   // The declination is recomputed for every fix, so it follows the device as it
                   // moves.
                   GeomagneticField g = new GeomagneticField ((float) Latitude,(float) Longitude, (float) Altitude, System.currentTimeMillis());
			       NorthOffset = g.getDeclination();
			       
       		 	   LocationFound = true;
       		   }
       		    // Updates continue only while the location readout (digiMode 1) is open in mode 0
       		    // or 1; otherwise one fix is enough, and the listener unregisters itself and
       		    // clears its flag so a later call can register again. Example: digiMode 2 in mode
       		    // 1 stops after the first fix.
       		    if (digiMode != 1 || LocationMode > 1) {
         		   GPSlocationListernerStarted = false;	
         		   locManager.removeUpdates(locationListenerGPS);
       		    }	  
       		    
			     }
			     
			    
			     // Status and provider changes are ignored; a disabled provider simply stops
			     // sending fixes.
			     public void onStatusChanged(String provider, int status, Bundle extras) {}
			     
			     public void onProviderEnabled(String provider) {}
			
			     public void onProviderDisabled(String provider) {}
			   };
	
			  // Register the listener with the Location Manager to receive location updates
			  locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, locationListenerGPS);
			  // Set after registering; onPause and the listener itself clear it.
			  GPSlocationListernerStarted = true;   		  
		 }
     }
     
    /**
     * Same scheme as getlocationGPS for the network provider: every 5000 ms, no minimum distance,
     * and the fix becomes the active position in modes 0 and 2.
     */
    private void getlocationNetwork() {
    	// Unlike the GPS flag, this flag is not cleared in onResume; onPause clears both.
    	if (!NetworklocationListernerStarted) {
			// Define a listener that responds to location updates
	     	locationListenerNetwork = new LocationListener() {
			    @Override
			   		public void onLocationChanged(Location location) {
				    NetworkLatitude = location.getLatitude();
	       		    NetworkLongitude = location.getLongitude();
	       		    NetworkhasAltitude = location.hasAltitude();
	       		    
	       		    if (NetworkhasAltitude) {
	       		    	NetworkAltitude = location.getAltitude();
	       		    }
	       		    else {
	       		    	NetworkAltitude = 0;
	       		    }
	       		   
	       		    // Recorded whatever the mode, so From Network on the set-location screen can
	       		    // use it.
	       		    NetworkPostitionSet = true;
	       		    
	       		    // Only modes 0 and 2 take the network fix as their position.
	       		    if (LocationMode == 0 || LocationMode == 2) {
	       		       Latitude = NetworkLatitude;
	       		       Longitude = NetworkLongitude; 
	       		       Altitude = NetworkAltitude;
	       		       
	                   GeomagneticField g = new GeomagneticField ((float) Latitude,(float) Longitude, (float) Altitude, System.currentTimeMillis());
				       NorthOffset = g.getDeclination();
				       
	       		 	   LocationFound = true;
	       		   }
	       		   // Updates continue only while digiMode is 1 and the mode is 0 or 2; in modes 1,
	       		   // 3 and 4, or with any other readout, the listener stops after one fix.
	       		   if (digiMode != 1 || LocationMode == 1 || LocationMode == 3 || LocationMode == 4) {
	         		   NetworklocationListernerStarted = false;	
	         		   locManager.removeUpdates(locationListenerNetwork);
	       		   }	  
				       
				   }
				     
				    
				    public void onStatusChanged(String provider, int status, Bundle extras) {}
				     
				    public void onProviderEnabled(String provider) {}
				
				    public void onProviderDisabled(String provider) {}
				  };
			 
			  // Register the listener with the Location Manager to receive location updates
			  locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0, locationListenerNetwork);		  
			  // Set after registering; onPause and the listener itself clear it.
			  NetworklocationListernerStarted = true; 
			  
    	}		  
    }
 
    /**
     * Registers this activity for magnetometer events at a 25 ms period and copies the default
     * sensor's name, vendor, version, resolution, range and power for the Info dialog.
     */
    private void GetMagSensorDetails() {
    	if (MagneticSensorFound) {
	    	// magSensor is assigned before registerListener, so the first event can already be
	    	// matched in onSensorChanged.
	    	magSensor = SensorM.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	    	// The same 25000 µs period as the accelerometer, so both histories fill at about the
	    	// same rate.
	    	SensorM.registerListener(this, magSensor, 25000);
	      	MagSensorName = magSensor.getName();
	    	MagSensorVendor = magSensor.getVendor();
	    	MagSensorVersion = magSensor.getVersion();
	        MagSensorResolution = magSensor.getResolution();
	        MagSensorRange = magSensor.getMaximumRange();
	        MagSensorPower = magSensor.getPower();	        
    	}
    }
    
	  /**
	   * Builds the graphics off the main thread. The steps must run in this order, since
	   * init_paints and generateBitmaps both use sizes from init_graphics. loadingprogress rises
	   * once after each of the first two steps and thirty times in generateBitmaps, 32 in all,
	   * which the loading ring maps to a full circle.
	   */
	  private void load_thread() {
	      loadThread = new Thread(new Runnable() { 
	          public void run() { 
	          	// Computes every position and size from the screen size.
	          	init_graphics();
	          	loadingprogress++;
	          	init_paints();
	          	loadingprogress++;
	          	generateBitmaps();
	          	// Set last, once every bitmap exists; the draw loop and onTouch test it before
	          	// using any of them.
	          	Graphicsloaded = true;
	       
	          } 
	          });
	      // Started from onCreate; onPause waits for it with join.
	      loadThread.start();
	  }
	  
	  /**
	   * Two passes over the same keys: first any missing key is written with the field's current
	   * value as its default, then every key is read back into its field. On the first run the
	   * fields keep their initial values; afterwards the stored ones win.
	   */
	  private void init_prefs() {
	  	  
    	  //defaults
	      prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
	      // One editor collects all the defaults and commits them together.
	      SharedPreferences.Editor editor = prefs.edit();
	      // Each key is written only when absent, so values saved earlier are never overwritten by
	      // defaults.
	      if (!prefs.contains("Beta")) editor.putFloat("Beta", Beta);
		  if (!prefs.contains("Gamma")) editor.putFloat("Gamma", Gamma);
		  if (!prefs.contains("Epsilon")) editor.putFloat("Epsilon", Epsilon);
		  if (!prefs.contains("OL_Needle_SelectedOption")) editor.putInt("OL_Needle_SelectedOption", OL_Needle_SelectedOption);
		  if (!prefs.contains("LocationMode")) editor.putInt("LocationMode", LocationMode);
		  if (!prefs.contains("OPTION_BubbleOn")) editor.putBoolean("OPTION_BubbleOn", OPTION_BubbleOn);
		  if (!prefs.contains("OPTION_QuadrantHeading")) editor.putBoolean("OPTION_QuadrantHeading", OPTION_QuadrantHeading);
		  if (!prefs.contains("OPTION_CoordinateMode")) editor.putInt("OPTION_CoordinateMode", OPTION_CoordinateMode);
		  if (!prefs.contains("OL_MagNorth_SelectedOption")) editor.putInt("OL_MagNorth_SelectedOption", OL_MagNorth_SelectedOption);
 
		  if (!prefs.contains("CustomPostitionSet")) editor.putBoolean("CustomPostitionSet", CustomPostitionSet);
		  // Coordinates are stored as float, so a saved manual point comes back with float
		  // precision, about seven significant digits.
		  if (!prefs.contains("CustomLatitude")) editor.putFloat("CustomLatitude", (float) CustomLatitude); 
		  if (!prefs.contains("CustomLongitude")) editor.putFloat("CustomLongitude", (float) CustomLongitude);   
		  if (!prefs.contains("CustomAltitude")) editor.putFloat("CustomAltitude", (float) CustomAltitude);  
		  if (!prefs.contains("CustomhasAltitude")) editor.putBoolean("CustomhasAltitude", CustomhasAltitude);
	      // commit is synchronous, so the read pass below sees every default just written.
	      editor.commit();

		  // The field's current value is passed as the fallback, though after the first pass every
		  // key exists.
		  Beta = prefs.getFloat("Beta",Beta);
		  Gamma = prefs.getFloat("Gamma",Gamma);
		  Epsilon = prefs.getFloat("Epsilon",Epsilon);   
		  OL_Needle_SelectedOption = prefs.getInt("OL_Needle_SelectedOption",OL_Needle_SelectedOption);
		  LocationMode = prefs.getInt("LocationMode",LocationMode);
		  OPTION_BubbleOn = prefs.getBoolean("OPTION_BubbleOn", OPTION_BubbleOn);
		  OPTION_QuadrantHeading = prefs.getBoolean("OPTION_QuadrantHeading", OPTION_QuadrantHeading);
		  OPTION_CoordinateMode = prefs.getInt("OPTION_CoordinateMode", OPTION_CoordinateMode);
		  OL_MagNorth_SelectedOption = prefs.getInt("OL_MagNorth_SelectedOption", OL_MagNorth_SelectedOption); 
		  
		  CustomPostitionSet = prefs.getBoolean("CustomPostitionSet", CustomPostitionSet); 
		  CustomLatitude = prefs.getFloat("CustomLatitude",(float) CustomLatitude);
		  CustomLongitude = prefs.getFloat("CustomLongitude", (float) CustomLongitude);
		  CustomAltitude = prefs.getFloat("CustomAltitude",(float) CustomAltitude);
		  CustomhasAltitude = prefs.getBoolean("CustomhasAltitude", CustomhasAltitude);

		  
	  }

	  /**
	   * Writes the same keys init_prefs reads; called from onPause and from Clear CAL, so a
	   * cleared calibration is saved at once.
	   */
	  private void set_prefs() {
		
		  SharedPreferences.Editor editor = prefs.edit();
		  editor.putFloat("Beta", Beta);
		  editor.putFloat("Gamma", Gamma);
		  editor.putFloat("Epsilon", Epsilon);
		  editor.putInt("OL_Needle_SelectedOption", OL_Needle_SelectedOption);
		  editor.putInt("LocationMode", LocationMode);
		  editor.putBoolean("OPTION_BubbleOn", OPTION_BubbleOn); 
		  editor.putBoolean("OPTION_QuadrantHeading", OPTION_QuadrantHeading);  
		  editor.putInt("OPTION_CoordinateMode", OPTION_CoordinateMode);
		  editor.putInt("OL_MagNorth_SelectedOption", OL_MagNorth_SelectedOption);	  
		  
		  editor.putBoolean("CustomPostitionSet", CustomPostitionSet);
		  editor.putFloat("CustomLatitude", (float) CustomLatitude);
		  editor.putFloat("CustomLongitude", (float) CustomLongitude);   
		  editor.putFloat("CustomAltitude", (float) CustomAltitude);
		  editor.putBoolean("CustomhasAltitude", CustomhasAltitude);
		  
		  // Synchronous write on the calling thread, the main thread in both callers.
		  editor.commit();
		  
	  }

	  /**
	   * Turns stored options into the row each overlay submenu highlights: bubble on is row 0 and
	   * off row 1, quadrant heading row 0 and azimuth row 1, while location and coordinate modes
	   * map one to one.
	   */
	  private void update_vars() {
		  if (OPTION_BubbleOn) OL_Bubble_SelectedOption = 0;
		  if (OPTION_BubbleOn==false) OL_Bubble_SelectedOption = 1;
		  OL_Location_SelectedOption = LocationMode;
		  if (OPTION_QuadrantHeading) OL_Heading_SelectedOption = 0;
		  if (OPTION_QuadrantHeading==false) OL_Heading_SelectedOption = 1;
		  OL_Coordinates_SelectedOption = OPTION_CoordinateMode;
	  }

// Touch handling for the location-setting screen, the calibration screen, the digital mode
// buttons, the options overlay and the rotating ring.
	float SLButton_Set_Left, SLButton_Set_Top, SLButton_Set_Top2, SLButton_Set_Top3, SLButton_Set_Width, SLButton_Set_Height;
	/**
	 * Each Pressed flag with its Presstime makes the draw loop draw that button with the highlight
	 * paint until 500 ms after the press.
	 */
	boolean SLButton_Set1_Pressed, SLButton_Set2_Pressed, SLButton_Set3_Pressed;
	long SLButton_Set1_Presstime, SLButton_Set2_Presstime, SLButton_Set3_Presstime;
	
	/**
	 * Done and Cancel rectangles at the bottom of the set-location screen, set by init_graphics.
	 */
	float SLButton_Done_Left, SLButton_Done_Top, SLButton_Done_Width, SLButton_Done_Height;
	boolean SLButton_Done_Pressed;
	long SLButton_Done_Presstime;
	
	float SLButton_Cancel_Left, SLButton_Cancel_Top, SLButton_Cancel_Width, SLButton_Cancel_Height;
	boolean SLButton_Cancel_Pressed;
	long SLButton_Cancel_Presstime;
	
	float SLButton_From_GPS_Left, SLButton_From_GPS_Top, SLButton_From_GPS_Width, SLButton_From_GPS_Height;
	boolean SLButton_From_GPS_Pressed;
	long SLButton_From_GPS_Presstime;
	
	float SLButton_From_Network_Left, SLButton_From_Network_Top, SLButton_From_Network_Width, SLButton_From_Network_Height;
	boolean SLButton_From_Network_Pressed;
	long SLButton_From_Network_Presstime;

	/**
	 * Rotation of the bezel ring in whole degrees 0 to 359, set only by dragging; the ring bitmap
	 * is drawn turned by minus this value.
	 */
	float RingPhi = 00.0f;
	
	/**
	 * Finger angle and ring angle when the drag began; each move sets RingPhi from the change in
	 * finger angle, so the ring follows the finger without jumping.
	 */
	float RingTouchStartAngle = 0;
	float RingTouchStartPhi = 0;
	
	/**
	 * The info icon stays highlighted for 2000 ms after this time.
	 */
	long Button_Info_Presstime;
	
	/**
	 * The draw loop takes each calibration reading 2000 ms after these times, giving the device
	 * time to settle after the touch.
	 */
	long docal1starttime,docal2starttime;
	/**
	 * Dispatches on the screen shown: set-location, calibration or compass. DOWN presses buttons,
	 * opens dialogs, starts a ring drag or works the options overlay; MOVE drags the map
	 * crosshair, turns the ring, slides across the readout buttons or moves the overlay highlight;
	 * UP and CANCEL end drags. Only the pointer at getActionIndex is used.
	 */
	public boolean onTouch(View v, MotionEvent event) {

		// Touches before loading and resume have finished do nothing but are still consumed, since
		// the method returns true.
		if (Graphicsloaded & ResumeDone){
		// getActionMasked strips the pointer index bits, so multi-touch variants compare equal to
		// the plain action constants.
		int actionEvent = event.getActionMasked();
		int index = event.getActionIndex();
		
		float x = -1,y = -1;

		switch (actionEvent) {
		case MotionEvent.ACTION_DOWN:

				// Coordinates are in the SurfaceView's pixels, the same space as every layout
				// value from init_graphics.
				x = event.getX(index);
				y = event.getY(index);
				
			// The set-location screen takes every touch; nothing below it reacts while it is
			// shown.
			if (SetLocationMode){
				
				// First Set button: opens a latitude dialog pre-filled in the chosen coordinate
				// notation.
				if(x>SLButton_Set_Left & x<SLButton_Set_Left+SLButton_Set_Width & y>SLButton_Set_Top & y<SLButton_Set_Top+SLButton_Set_Height){
					SLButton_Set1_Pressed = true; SLButton_Set1_Presstime = System.currentTimeMillis();
					LayoutInflater linf = LayoutInflater.from(Compass.this);
	    			View nnView = linf.inflate(R.layout.set_latitude, null);
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Compass.this);
					alertDialogBuilder.setView(nnView);
					final EditText dinput = (EditText) nnView.findViewById(R.id.editText1);
					final EditText minput = (EditText) nnView.findViewById(R.id.editText2);
					final EditText sinput = (EditText) nnView.findViewById(R.id.editText3);
					final RadioButton rNorth = (RadioButton)nnView.findViewById(R.id.radioButton1);
					final RadioButton rSouth = (RadioButton)nnView.findViewById(R.id.radioButton2);
				
					// Example with CustomLatitude 51.5125: mode 0 shows 51.512500; mode 1 shows 51
					// and 30.7500; mode 2 shows 51, 30 and 45.00. A latitude of exactly 0
					// preselects South.
					double lat = CustomLatitude;
					if (lat>0) rNorth.setChecked(true); else rSouth.setChecked(true);
					lat = Math.abs(lat);
					// OPTION_CoordinateMode 0 is decimal degrees, 1 degrees and decimal minutes, 2
					// degrees, minutes and seconds, as in OL_Coordinates_Text.
					if (OPTION_CoordinateMode==0){
						dinput.setText(String.format(Locale.US,"%.6f",lat));
						minput.setText("0"); sinput.setText("0");
					}else if (OPTION_CoordinateMode==1){
						int latdeg = (int) Math.floor(lat);
						dinput.setText(String.valueOf(latdeg));
						lat -=latdeg;
						minput.setText(String.format(Locale.US,"%.4f",lat*60));
						sinput.setText("0");
					}else{
						int latdeg = (int) Math.floor(lat);
						dinput.setText(String.valueOf(latdeg));
						lat -=latdeg;
						// Clamps a tiny negative remainder from floating subtraction to 0 before
						// minutes are taken.
						if (lat<0) lat = 0;
						int latmin = (int)Math.floor(lat*60);
						minput.setText(String.valueOf(latmin));
						// Subtracting the whole minutes leaves a fraction of a degree that times
						// 3600 gives seconds.
						lat -= (float)latmin/60;
						if (lat<0) lat = 0;
						sinput.setText(String.format(Locale.US,"%.2f",lat*3600) );
						
					}
					
					// Cancel just closes the dialog; OK parses the three fields.
					alertDialogBuilder
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					})
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							
							float degnumber = 0,minnumber = 0, secnumber= 0;
							
							String str;
							// ok goes false at the first field that does not parse, and the later
							// fields are then skipped.
							boolean ok = true;

							try {
									str = dinput.getText().toString();
									// An empty field counts as 0, so plain degrees can be entered
									// with minutes and seconds left blank.
									if (str.length()>0) degnumber = Float.valueOf(str);
									else degnumber = 0;
								} catch(NumberFormatException e){
									// A failed parse shows a toast and leaves CustomLatitude
									// unchanged.
									e.printStackTrace();
									toast = Toast.makeText(Compass.this,"Could not covert degrees to a number!",Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
									toast.show();
									ok = false;	
								}
							
							// The minutes field is only read when the degrees parsed.
							if (ok) try {
								str = minput.getText().toString();
								if (str.length()>0) minnumber = Float.valueOf(str);
								else minnumber = 0;
							} catch(NumberFormatException e){
								e.printStackTrace();
								toast = Toast.makeText(Compass.this,"Could not covert minutes to a number!",Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
								toast.show();
								ok = false;	
							}
							
							if (ok) try {
								str = sinput.getText().toString();
								if (str.length()>0) secnumber = Float.valueOf(str);
								else secnumber = 0;
							} catch(NumberFormatException e){
								e.printStackTrace();
								toast = Toast.makeText(Compass.this,"Could not covert seconds to a number!",Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
								toast.show();
								ok = false;	
							}
							
							
							if (ok){
								// Example: 51, 30 and 45 give 51 + 0.5 + 0.0125 = 51.5125. Only
								// the total is range checked, so 50 degrees and 90 minutes are
								// accepted as 51.5.
								double number = degnumber+minnumber/60.0f+secnumber/3600.0f;
													
								// The fields hold a magnitude; negative totals are rejected and
								// the hemisphere comes only from the radio buttons.
								if (!(number>=0 & number<=90.0)){
									toast = Toast.makeText(Compass.this,"Must be between 90\u00b0 S and 90\u00b0 N!",Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
									toast.show();	
								}else{
									// updateCrossHair moves the map crosshair to the new latitude;
									// CustomOffset is recomputed when Done is pressed.
									if (rNorth.isChecked()) CustomLatitude = number; else CustomLatitude = -number;
									updateCrossHair();
								}	
							}	
						}
					  });
					AlertDialog dialog = alertDialogBuilder.create();
					// The dialog is modal on screen but show returns at once; the OK handler runs
					// later on the main thread.
					dialog.show();
				}
				
				// Second Set button: the same dialog for longitude.
				if(x>SLButton_Set_Left & x<SLButton_Set_Left+SLButton_Set_Width & y>SLButton_Set_Top2 & y<SLButton_Set_Top2+SLButton_Set_Height){
					SLButton_Set2_Pressed = true; SLButton_Set2_Presstime = System.currentTimeMillis();
					LayoutInflater linf = LayoutInflater.from(Compass.this);
	    			View nnView = linf.inflate(R.layout.set_longitude, null);
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Compass.this);
					alertDialogBuilder.setView(nnView);
					final EditText dinput = (EditText) nnView.findViewById(R.id.editText1);
					final EditText minput = (EditText) nnView.findViewById(R.id.editText2);
					final EditText sinput = (EditText) nnView.findViewById(R.id.editText3);
					final RadioButton rEast = (RadioButton)nnView.findViewById(R.id.radioButton1);
					final RadioButton rWest = (RadioButton)nnView.findViewById(R.id.radioButton2);
				
					// Same pre-fill as latitude; a longitude of exactly 0 preselects West.
					double lon = CustomLongitude;
					// East is positive and West negative, as in the readout.
					if (lon>0) rEast.setChecked(true); else rWest.setChecked(true);
					lon = Math.abs(lon);
					if (OPTION_CoordinateMode==0){
						dinput.setText(String.format(Locale.US,"%.6f",lon));
						minput.setText("0"); sinput.setText("0");
					}else if (OPTION_CoordinateMode==1){
						int londeg = (int) Math.floor(lon);
						dinput.setText(String.valueOf(londeg));
						lon -=londeg;
						minput.setText(String.format(Locale.US,"%.4f",lon*60));
						sinput.setText("0");
					}else{
						int londeg = (int) Math.floor(lon);
						dinput.setText(String.valueOf(londeg));
						lon -=londeg;
						if (lon<0) lon = 0;
						int lonmin = (int)Math.floor(lon*60);
						minput.setText(String.valueOf(lonmin));
						lon -= (float)lonmin/60;
						if (lon<0) lon = 0;
						sinput.setText(String.format(Locale.US,"%.2f",lon*3600) );
					}
					
				
					alertDialogBuilder
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					})
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							
							float degnumber = 0,minnumber = 0, secnumber= 0;
							
							String str;
							boolean ok = true;

							try {
									str = dinput.getText().toString();
									if (str.length()>0) degnumber = Float.valueOf(str);
									else degnumber = 0;
								} catch(NumberFormatException e){
									e.printStackTrace();
									toast = Toast.makeText(Compass.this,"Could not covert degrees to a number!",Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
									toast.show();
									ok = false;	
								}
							
							if (ok) try {
								str = minput.getText().toString();
								if (str.length()>0) minnumber = Float.valueOf(str);
								else minnumber = 0;
							} catch(NumberFormatException e){
								e.printStackTrace();
								toast = Toast.makeText(Compass.this,"Could not covert minutes to a number!",Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
								toast.show();
								ok = false;	
							}
							
							if (ok) try {
								str = sinput.getText().toString();
								if (str.length()>0) secnumber = Float.valueOf(str);
								else secnumber = 0;
							} catch(NumberFormatException e){
								e.printStackTrace();
								toast = Toast.makeText(Compass.this,"Could not covert seconds to a number!",Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
								toast.show();
								ok = false;	
							}
							
							if (ok){
								// Example: 122, 25 and 9 give 122 + 0.416667 + 0.0025 =
								// 122.419167.
								double number = minnumber/60.0f+ degnumber+secnumber/3600.0f;
								// Longitude magnitude must lie between 0 and 180 inclusive.
								if (!(number>=0 & number<=180.0)){
									toast = Toast.makeText(Compass.this,"Must be between 180\u00b0 W and 180\u00b0 E!",Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
									toast.show();	
								}else{
									if (rEast.isChecked()) CustomLongitude = number; else CustomLongitude = -number;
									updateCrossHair();
								}	
							}	
						}
					  });
					AlertDialog dialog = alertDialogBuilder.create();
					dialog.show();
				}
				
				// Third Set button: elevation in meters, one field.
				if(x>SLButton_Set_Left & x<SLButton_Set_Left+SLButton_Set_Width & y>SLButton_Set_Top3 & y<SLButton_Set_Top3+SLButton_Set_Height){
					SLButton_Set3_Pressed = true; SLButton_Set3_Presstime = System.currentTimeMillis();
					LayoutInflater linf = LayoutInflater.from(Compass.this);
	    			View nnView = linf.inflate(R.layout.set_elevation, null);
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Compass.this);
					alertDialogBuilder.setView(nnView);
					final EditText tinput = (EditText) nnView.findViewById(R.id.editText1);
					
					TextView tv = (TextView)nnView.findViewById(R.id.textView1);
					
					// The label is set in code rather than taken from the layout.
					tv.setText("\nEnter new elevation in meters:");

					// String.valueOf of the double prints it in Java's default form, such as
					// 120.0; without a stored altitude the field starts at 0.
					if (CustomhasAltitude) tinput.setText(String.valueOf(CustomAltitude));
					else tinput.setText("0");
					
					
				
					alertDialogBuilder
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					})
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						
							// Starts from the current altitude, replaced by the parsed value on
							// success.
							float number = (float) CustomAltitude;
							
							
							boolean ok = true;

							try {
									// Float.valueOf throws NumberFormatException on empty or
									// non-numeric text, so a blank field shows the toast and
									// changes nothing.
									number = Float.valueOf(tinput.getText().toString());	
								} catch(NumberFormatException e){
									e.printStackTrace();
									toast = Toast.makeText(Compass.this,"Could not covert to a number!",Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
									toast.show();
									ok = false;	
								}
							
							
							
							// Only a parsed number is stored; negative elevations are accepted.
							if (ok){	
								CustomAltitude =number;
								// With an altitude set the Elevation line shows it and Done passes
								// it to the declination model.
								CustomhasAltitude = true;
							}
						}
					});
					AlertDialog dialog = alertDialogBuilder.create();
					dialog.show();
				}
				
				
				// Done: confirms the manual point, makes it the position and starts the fade back
				// to the compass.
				if(x>SLButton_Done_Left & x<SLButton_Done_Left+SLButton_Done_Width & y>SLButton_Done_Top & y<SLButton_Done_Top+SLButton_Done_Height){
					fadebackinduration = 400;
					setlocationdone = true;
					setlocationfinishtime = System.currentTimeMillis();
					// Marks the manual point as valid; set_prefs saves it in onPause.
					CustomPostitionSet = true;
					Latitude = CustomLatitude;
					Longitude = CustomLongitude;
					// Without an elevation 0 m is used for the declination.
					if (CustomhasAltitude){
						Altitude = CustomAltitude;
					}else{
						Altitude = 0.0;
					}
					
					// Declination for the confirmed point goes both to CustomOffset and to
					// NorthOffset, so the true needle uses it as soon as the screen closes.
					GeomagneticField geomagneticField = new GeomagneticField(
		                    (float) Latitude, (float) Longitude, (float) Altitude, System.currentTimeMillis());
					CustomOffset = NorthOffset = geomagneticField.getDeclination();
					LocationFound = true;
					
					
					SLButton_Done_Pressed = true; SLButton_Done_Presstime = System.currentTimeMillis();
				}
				
				// Cancel: restores the snapshot taken when the screen opened and fades back.
				if(x>SLButton_Cancel_Left & x<SLButton_Cancel_Left+SLButton_Cancel_Width & y>SLButton_Cancel_Top & y<SLButton_Cancel_Top+SLButton_Cancel_Height){
					fadebackinduration = 400;
					setlocationdone = true;
					setlocationfinishtime = System.currentTimeMillis();
					// Only the Custom fields are restored; NorthOffset keeps the value set when
					// the screen opened.
					CustomLatitude = PrevCustomLatitude;
					CustomLongitude = PrevCustomLongitude;
					CustomAltitude = PrevCustomAltitude;
					CustomhasAltitude = PrevCustomhasAltitude;
					CustomOffset = PrevCustomOffset;
					SLButton_Cancel_Pressed = true; SLButton_Cancel_Presstime = System.currentTimeMillis();
				}
				
				// From GPS copies the last GPS fix into the manual point; it acts only when a GPS
				// fix exists, which is also when the button is drawn.
				if(x>SLButton_From_GPS_Left & x<SLButton_From_GPS_Left+SLButton_From_GPS_Width & y>SLButton_From_GPS_Top & y<SLButton_From_GPS_Top+SLButton_From_GPS_Height ){
					// Without a recorded fix the touch is ignored and no highlight is shown.
					if (GPSPostitionSet){
						CustomLatitude = GPSLatitude;
						CustomLongitude = GPSLongitude;
						if (GPShasAltitude){
							CustomAltitude = GPSAltitude;
							CustomhasAltitude = true;
						}else{
							CustomAltitude = 0;
							CustomhasAltitude = false;
						}
						// Altitude 0 is passed when the fix had none.
						GeomagneticField geomagneticField = new GeomagneticField(
			                    (float) CustomLatitude, (float) CustomLongitude, (float) CustomAltitude, System.currentTimeMillis());
						CustomOffset = geomagneticField.getDeclination();
						updateCrossHair();
						SLButton_From_GPS_Pressed = true; SLButton_From_GPS_Presstime = System.currentTimeMillis();}
				}
				
				// From Network does the same with the last network fix.
				if(x>SLButton_From_Network_Left & x<SLButton_From_Network_Left+SLButton_From_Network_Width & y>SLButton_From_Network_Top & y<SLButton_From_Network_Top+SLButton_From_Network_Height ){
					if (NetworkPostitionSet){
						CustomLatitude = NetworkLatitude;
						CustomLongitude = NetworkLongitude;
						if (NetworkhasAltitude){
							CustomAltitude = NetworkAltitude;
							CustomhasAltitude = true;
						}else{
							CustomAltitude = 0;
							CustomhasAltitude = false;
						}
						GeomagneticField geomagneticField = new GeomagneticField(
			                    (float) CustomLatitude, (float) CustomLongitude, (float) CustomAltitude, System.currentTimeMillis());
						CustomOffset = geomagneticField.getDeclination();
						updateCrossHair();
						SLButton_From_Network_Pressed = true; SLButton_From_Network_Presstime = System.currentTimeMillis();}
				}
				
				
				// A map tap sets the manual point by linear mapping: the full map width spans -180
				// to 180 and its height 90 at the top to -90 at the bottom. Example with a 960 px
				// map at left 0: x = 720 gives (720 - 480) / 480 * 180 = 90 E.
				if(x>SL_WorldMap_Left & x<SL_WorldMap_Left+SL_WorldMap_Width  & y>SL_WorldMap_Top & y<SL_WorldMap_Top+SL_WorldMap_Height ){
					// The map's centre is longitude 0; half the width equals 180 degrees.
					float lon = ((x-(SL_WorldMap_Left+ 0.5f*SL_WorldMap_Width))/(SL_WorldMap_Width*0.5f))*180.0f;
					boolean ok = true;
					if (lon<-180 || lon>180) ok = false;
					// Y grows downward on screen, so centre minus y is positive for points above
					// the middle, giving northern latitudes.
					float lat = (((SL_WorldMap_Top + 0.5f*SL_WorldMap_Height)-y)/(SL_WorldMap_Height*0.5f))*90.0f;
					if (lat<-90 || lat>90) ok = false;
					if (ok){
						CustomLongitude = lon;
						CustomLatitude = lat;
						// The declination uses CustomAltitude as it stands; a map tap does not
						// change the altitude.
						GeomagneticField geomagneticField = new GeomagneticField(
			                    (float) CustomLatitude, (float) CustomLongitude, (float) CustomAltitude, System.currentTimeMillis());
						CustomOffset = geomagneticField.getDeclination();
						updateCrossHair();
					}
				
					// While the press lasts the draw loop adds the thick crosshair; UP or CANCEL
					// clears it.
					SL_WorldMapPress = true;
				}
				
					
			}else if (CalibrateScreen) {	
				float cx,cy;
				// Clear CAL works only until the second step completes. It resets the calibration
				// to none (Beta and Gamma 0, unit scales, original Epsilon), saves that at once
				// and ends the screen with the Cleared message.
				if (x>ClearCAL_Left & x<ClearCAL_Left+ClearCAL_Width & y>ClearCAL_Top & y<ClearCAL_Top+ClearCAL_Height )
				if (cal2done==false) {
					if (sound1!=0 && soundOn) sp.play(sound1, 0.1f, 0.1f, 0, 0, 1.0f);
					// With Beta and Gamma both 0, calcAngle skips the Beta and Gamma rotation
					// entirely.
					Gamma = Beta = 0;
					Epsilon = originalEpsilon;
					// Unit scale factors leave the accelerations as measured.
					Xmf = Ymf = Zmf = 1.0f;
					// Saving here keeps the cleared calibration even if the activity is killed
					// before onPause.
					set_prefs();
					PAUSED = false;
					
					cal1done = false;
					
					drawtick2 = false;
					// cal2done starts the draw loop's fade back to the compass, timed from
					// calfinishedtime set below.
					cal2done = true; offsetPhi = targetoffsetPhi = originaloffsetPhi;
					
					
					
					// One timestamp drives the button highlight, the Cleared message and the fade
					// out together.
					drawcalibrationcleartext = true; clearbuttonpresstime = calibrationcleartextstarttime = calfinishedtime = System.currentTimeMillis();
					
					clearbuttonhighlight = true;
					
					
					
				}
				
				// Cancel restores the calibration saved at the start, like Back.
				if (x>Cancel_Left & x<Cancel_Left+Cancel_Width & y>Cancel_Top & y<Cancel_Top+Cancel_Height )
				if (cal2done==false) {
					if (sound1!=0 && soundOn) sp.play(sound1, 0.1f, 0.1f, 0, 0, 1.0f);
					
					// Restores all six saved values, discarding a first step already taken.
					Beta = Beta_ic;
					Gamma = Gamma_ic;
					Epsilon = Epsilon_ic;
					
					Xmf = Xmf_ic; Ymf = Ymf_ic; Zmf = Zmf_ic;
					
					cal1done = false;
					
					drawtick2 = false;
					cal2done = true; offsetPhi = targetoffsetPhi = originaloffsetPhi;
					
					
					// 300 ms fades make a cancelled run return faster than the 1200 ms after a
					// completed one.
					calfinishedtime = cancelbuttonpresstime = System.currentTimeMillis(); calfinshedfadetime = 300;
					fadebackinduration = 300;
					cancelbuttonhighlight = true;
					
					
					
				}
				
				// CAL buttons are round: a touch counts when its distance from the centre is under
				// 1.1 button radii.
				cx = CAL1ButtonCenterX - x;cy = CAL1ButtonCenterY - y;
				float n = (float) Math.sqrt(cx*cx+cy*cy);
				if (n<1.1f*CALButtonSize) {
					
					// Step 1 is accepted only before either step is done and while its button is
					// not already counting down; otherwise the refusal sound plays. The reading
					// itself is taken by the draw loop 2000 ms later.
					if (cal1done==false & cal2done == false & CAL1buttonhighlight==false){
						if (sound1!=0 && soundOn) sp.play(sound1, 0.1f, 0.1f, 0, 0, 1.0f);
						// One timestamp drives both the highlight and the 2000 ms wait before the
						// reading.
						CAL1buttonhighlight = true; docal1starttime = cal1buttonpresstime = System.currentTimeMillis();
						docal1 = true;
					}else{
						if (sound2!=0 && soundOn) sp.play(sound2, 0.1f, 0.1f, 0, 0, 1.0f);
					}
				}
				
				cx = CAL2ButtonCenterX-x;cy = CAL2ButtonCenterY-y;
				n = (float) Math.sqrt(cx*cx+cy*cy);
				if (n<1.1f*CALButtonSize) {
					
					// Step 2 needs step 1 done. The expected order is: tap CAL1 with the device
					// flat, wait for its tick, stand the device upright, tap CAL2.
					if (cal1done==true & cal2done == false & CAL2buttonhighlight==false){
						if (sound1!=0 && soundOn) sp.play(sound1, 0.1f, 0.1f, 0, 0, 1.0f);
						CAL2buttonhighlight = true; docal2starttime = cal2buttonpresstime = System.currentTimeMillis();
						docal2 = true;
						
					}else{
						if (sound2!=0 && soundOn) sp.play(sound2, 0.1f, 0.1f, 0, 0, 1.0f);
					}
				}
					
			}else{
			
				// The four readout buttons sit side by side in one row, each left edge about one
				// Button_Width past the previous, so the cascade of upper bounds picks one button.
				// Touching any of them also closes the options overlay.
				if (x > Button_Magnet_Left && y > Button_Magnet_Top & y<=Button_Magnet_Top+Button_Height) {
					if (x < Button_Magnet_Left+Button_Width){
						// The overlay closes at once; its slide out follows in the draw loop.
						if (OLoptions_Open) OLoptions_Open = false;
						if (digiMode!=0){
						
							digiMode = 0;
							if (sound1!=0 && soundOn) sp.play(sound1, 0.1f, 0.1f, 0, 0, 1.0f);
						
						}
					}
					else if (x<Button_Location_Left+Button_Width) {
						if (OLoptions_Open) OLoptions_Open = false;
						// Opening the location readout starts the active source's listener if it
						// is not running, so fixes keep arriving while the readout is shown.
						if (digiMode!=1){
							digiMode = 1;
							if (sound1!=0 && soundOn) sp.play(sound1, 0.1f, 0.1f, 0, 0, 1.0f);
							
							// In mode 0 GPS is preferred and network used only when GPS is off,
							// matching onResume; modes 3 and 4 have no listener.
							if (LocationMode==0){
								if (hasGPS) {if (GPSlocationListernerStarted==false) getlocationGPS();}
								else if (hasNetLoc) {if (NetworklocationListernerStarted==false) getlocationNetwork();}
							}else if (LocationMode==1){if (GPSlocationListernerStarted==false) getlocationGPS();}
							else if (LocationMode==2) {if (NetworklocationListernerStarted==false) getlocationNetwork();}
							
						}
					}
					else if (x<Button_Heading_Left+Button_Width) {
						if (OLoptions_Open) OLoptions_Open = false;
						if (digiMode!=2){digiMode = 2;
						if (sound1!=0 && soundOn) sp.play(sound1, 0.1f, 0.1f, 0, 0, 1.0f);
						}
					}
					else if (x<Button_Angle_Left+Button_Width) {
						if (OLoptions_Open) OLoptions_Open = false;
						if (digiMode!=3){digiMode = 3;
						if (sound1!=0 && soundOn) sp.play(sound1, 0.1f, 0.1f, 0, 0, 1.0f);
						}
					}

				}
				// While the overlay is open the settings button closes it; any other touch goes to
				// action_options_touch with ttype 0, which also closes the overlay when the touch
				// misses every list.
				if (OLoptions_Open){	
					// The settings button is tested first so a tap on it closes the overlay rather
					// than reaching the lists.
					if(x>Button_Settings_Left & x<Button_Settings_Left+Button_Settings_Width & y>Button_Settings_Top & y<Button_Settings_Top+Button_Settings_Height){
						OLoptions_Open = false;
						
					}else{action_options_touch(x,y,0);
					}
				}else{
					// The ring and the buttons below react only once the overlay has fully slid
					// away, with OLoptions_PC under 1.
					if (OLoptions_PC<1){
						
						// The ring lies in the bottom square of the layout; touches above it
						// cannot start a drag.
						if (y>(LEVEL_Top+LEVEL_Height-Ring_Height)){
							float cx = x - Needle_CenterX;float cy = y - Needle_CenterY;
							float n = (float) Math.sqrt(cx*cx+cy*cy);
							// calcAng on screen offsets gives angles that grow clockwise, because
							// y grows downward; adding 90 makes straight up 0. Example: a touch
							// straight above the centre gives 270 + 90 = 360, folded to 0, and one
							// to its right gives 90.
							float angle =calcAng(cx,cy);
							angle+=90;
							while (angle<-180) angle+=360;
							while (angle>180) angle-=360;
							// Only the outer band, from 60% to 100% of the ring radius, starts a
							// drag; the needle area inside does not.
							if (n<Ring_HalfWidth & n>Ring_HalfWidth*0.6f){
								RingTouchStartAngle = angle;
								RingTouchStartPhi = RingPhi;
								RingTouched = true;
							}	
						}
						
						// A touch that just started a ring drag does not also press the settings
						// or info button.
						if (RingTouched==false)
						if(x>Button_Settings_Left & x<Button_Settings_Left+Button_Settings_Width & y>Button_Settings_Top & y<Button_Settings_Top+Button_Settings_Height){
					
							// Each submenu's highlighted row is seeded from the current options
							// before the overlay opens.
							if (OPTION_BubbleOn) OL_Bubble_SelectedOption = 0;
							if (OPTION_BubbleOn==false) OL_Bubble_SelectedOption = 1;
							OL_Location_SelectedOption = LocationMode;
							if (OPTION_QuadrantHeading) OL_Heading_SelectedOption = 0;
							if (OPTION_QuadrantHeading==false) OL_Heading_SelectedOption = 1;
							OL_Coordinates_SelectedOption = OPTION_CoordinateMode;
						
							// -1 means no submenu is open until a row of the main list is touched.
							SelectedOption = -1;
							OLoptions_Open = true;
							OL_SetManualLocation_SelectedOption = -1;
						
						}
							
							
								
						
						if (RingTouched==false)
						if(x>Button_Info_Left & x<Button_Info_Left+Button_Info_Width & y>Button_Info_Top & y<Button_Info_Top+Button_Info_Height){
							Button_Info_Presstime = System.currentTimeMillis();
							Button_Info_Pressed = true;
							
							// The Info dialog is built and shown on the main thread; the icon
							// highlight lasts 2000 ms in the draw loop.
							interlink();
						}
					}	
				}
			
			}
			 
			break;

		// Lifting the finger ends a ring drag and the thick map crosshair.
		case MotionEvent.ACTION_UP:
			
			RingTouched = false;
			SL_WorldMapPress = false;
			
			break;

		// Only the pointer at getActionIndex is read, which for a move is the first pointer.
		case MotionEvent.ACTION_MOVE: 
				
			x = event.getX(index);
			y = event.getY(index);
		
			if (SetLocationMode){
				// Dragging over the map moves the manual point continuously, with the same
				// conversion as a tap.
				if(x>SL_WorldMap_Left & x<SL_WorldMap_Left+SL_WorldMap_Width  & y>SL_WorldMap_Top & y<SL_WorldMap_Top+SL_WorldMap_Height ){
					float lon = ((x-(SL_WorldMap_Left+ 0.5f*SL_WorldMap_Width))/(SL_WorldMap_Width*0.5f))*180.0f;
					boolean ok = true;
					if (lon<-180 || lon>180) ok = false;
					float lat = (((SL_WorldMap_Top + 0.5f*SL_WorldMap_Height)-y)/(SL_WorldMap_Height*0.5f))*90.0f;
					if (lat<-90 || lat>90) ok = false;
					if (ok){
						CustomLongitude = lon;
						CustomLatitude = lat;
						GeomagneticField geomagneticField = new GeomagneticField(
			                    (float) CustomLatitude, (float) CustomLongitude, (float) CustomAltitude, System.currentTimeMillis());
						CustomOffset = geomagneticField.getDeclination();
						updateCrossHair();
					}
				
				}
			}else if (CalibrateScreen==false) {
			// Moves the overlay highlight as the finger slides; ttype 1 never closes the overlay.
			if (OLoptions_Open) action_options_touch(x,y,1);
				// A ring drag takes priority over button slides for the rest of the gesture.
				if (RingTouched){   
					// The drag keeps working only while the finger stays in the bottom square and
					// the ring band; leaving either ends it until the next DOWN.
					if (y>(LEVEL_Top+LEVEL_Height-Ring_Height)){
						float cx = x - Needle_CenterX;float cy = y - Needle_CenterY;
						float n = (float) Math.sqrt(cx*cx+cy*cy);
						float angle =calcAng(cx,cy);
						float dangle;
						angle+=90;
						while (angle<-180) angle+=360;
						while (angle>180) angle-=360;
						// dangle is the turn since the drag began, folded to -180..180 so passing
						// straight down does not jump a full turn. Example: start 170, now -170
						// gives -340, folded to 20.
						dangle=angle-RingTouchStartAngle;
						while (dangle<-180) dangle+=360;
						while (dangle>180) dangle-=360;
						if (n<Ring_HalfWidth & n>Ring_HalfWidth*0.6f){
							
							// The ring follows the finger: dragging 30 degrees clockwise from
							// RingPhi 10 gives 10 - 30 = -20, folded to 340, which the draw loop
							// shows as a 30 degree clockwise turn. The int cast drops fractions.
							int heading = (int) (RingTouchStartPhi -dangle);
							while (heading<0) heading+=360;
							while (heading>=360) heading-=360;
								
							RingPhi=heading;
							
							
						}else{RingTouched = false;}
					}else{RingTouched = false;}
				}else{
				
					// Sliding a finger across the readout buttons switches modes as if each had
					// been tapped.
					if (x > Button_Magnet_Left && y > Button_Magnet_Top &  y<=Button_Magnet_Top+Button_Height) {
						
						if (x < Button_Magnet_Left+Button_Width){
							if (OLoptions_Open) OLoptions_Open = false;
							if (digiMode!=0){
							
								digiMode = 0;
								if (sound1!=0 && soundOn) sp.play(sound1, 0.1f, 0.1f, 0, 0, 1.0f);
							
							}
						}
						else if (x<Button_Location_Left+Button_Width) {
							if (OLoptions_Open) OLoptions_Open = false;
							if (digiMode!=1){
								digiMode = 1;
								if (sound1!=0 && soundOn) sp.play(sound1, 0.1f, 0.1f, 0, 0, 1.0f);
								
								if (LocationMode==0){
									if (hasGPS) {if (GPSlocationListernerStarted==false) getlocationGPS();}
									else if (hasNetLoc) {if (NetworklocationListernerStarted==false) getlocationNetwork();}
								}else if (LocationMode==1){if (GPSlocationListernerStarted==false) getlocationGPS();}
								else if (LocationMode==2) {if (NetworklocationListernerStarted==false) getlocationNetwork();}
								
							}
						}
						else if (x<Button_Heading_Left+Button_Width) {
							if (OLoptions_Open) OLoptions_Open = false;
							if (digiMode!=2){digiMode = 2;
							if (sound1!=0 && soundOn) sp.play(sound1, 0.1f, 0.1f, 0, 0, 1.0f);
							}
						}
						else if (x<Button_Angle_Left+Button_Width) {
							if (OLoptions_Open) OLoptions_Open = false;
							if (digiMode!=3){digiMode = 3;
							if (sound1!=0 && soundOn) sp.play(sound1, 0.1f, 0.1f, 0, 0, 1.0f);
							}
						}
					}
				}
			}
			
			break;

		case MotionEvent.ACTION_CANCEL:
			
			RingTouched = false;
			SL_WorldMapPress = false;
			
			break;
		}
		
	}

	try {
		// delay to allow other threads (on the UI thread) to get a chance to
		// update before this method is called again
		Thread.sleep(20);
	} catch (InterruptedException e) {
		e.printStackTrace();
	}

	// Returning true keeps the whole gesture for this listener, so MOVE and UP keep arriving here.
	return true;
	}

	
	/**
	 * Calibration screen button rectangles, set by init_graphics.
	 */
	float Cancel_Top,Cancel_Left,Cancel_Width,Cancel_Height;
	float ClearCAL_Top,ClearCAL_Left,ClearCAL_Width,ClearCAL_Height;

	/**
	 * Ring radius in pixels, half the layout width; the ring band test in onTouch uses it.
	 */
	float Ring_HalfWidth;
	float Ring_HalfHeight;
	float Ring_Height;
	
	
	/**
	 * Left and top of the first readout button; the other three share its top.
	 */
	float Button_Magnet_Left, Button_Magnet_Top;
	
	
	float Button_Info_Top,Button_Info_Left,Button_Info_Width,Button_Info_Height;
	
	
	/**
	 * Size shared by the four readout buttons.
	 */
	float Button_Width, Button_Height;
	
	/**
	 * Centres of the two round CAL buttons, hit-tested against CALButtonSize.
	 */
	float CAL1ButtonCenterX,CAL1ButtonCenterY,CAL2ButtonCenterX,CAL2ButtonCenterY;
	
	/**
	 * Settings icon rectangle; it opens and closes the options overlay.
	 */
	float Button_Settings_Left, Button_Settings_Top,Button_Settings_Width,Button_Settings_Height;

	/**
	 * Created in onResume and released in onPause.
	 */
	SoundPool sp=null;
	/**
	 * Click sound id; 0 until the first onResume loads it, and every play checks for 0.
	 */
	int sound1=0;
	
	//set location
	long SetLocationPressTime=0;
	
	//Calibration Stuff
	boolean docal1 = false;
	/**
	 * docal1 and docal2 are requests set by touches; the draw thread takes the reading 2000 ms
	 * later and clears them.
	 */
	boolean docal2 = false;
	long calbuttonpresstime=0;
	/**
	 * Drives the fade from the compass into the calibration screen after Calibrate is chosen.
	 */
	boolean CALbuttonhighlight=false;
	boolean CAL1buttonhighlight=false;
	boolean CAL2buttonhighlight=false;
	/**
	 * Clear CAL highlight lasts 400 ms after clearbuttonpresstime.
	 */
	boolean clearbuttonhighlight=false;
	long clearbuttonpresstime=0;
	long cal1buttonpresstime=0;
	long cal2buttonpresstime=0;
	/**
	 * Shows the fading Calibration Cleared message for 2400 ms.
	 */
	boolean drawcalibrationcleartext=false;
	long calibrationcleartextstarttime=0;

	//OPTIONS MENU
	boolean OLoptions_Open=false;
	/**
	 * Slide position of the options overlay in percent, 0 hidden to 100 fully shown; the draw loop
	 * moves it 0.2 per ms, so a full slide takes 500 ms.
	 */
	float OLoptions_PC=0.0f;
	
  	/**
  	 * Row height of every overlay list in pixels, 90/1600 of the layout height.
  	 */
  	int OL_Options_PixelsPerRow;
  	/**
  	 * Open submenu, 0 to 5 in OptionTitles order, or -1 for none.
  	 */
  	int SelectedOption = -1;
  	/**
  	 * Highlighted rows of the submenus, kept in step with the options they control.
  	 */
  	int OL_Bubble_SelectedOption=0;
  	int OL_Location_SelectedOption=0;
  	/**
  	 * 0 while the set-location screen is being entered, -1 otherwise; it decides whether the Set
  	 * box is highlighted.
  	 */
  	int OL_SetManualLocation_SelectedOption=0;

  	int OL_Heading_SelectedOption=0;
  	int OL_Coordinates_SelectedOption=0;
	/**
	 * 
	 * handles touches on the options menu and its sub menus
	 * 
	 */
	private void action_options_touch(float x,float y,int ttype) {
	
		// touch_in_menu records whether any list caught the touch; when none did, a DOWN (ttype 0)
		// closes the overlay.
		boolean touch_in_menu=false;
		
		int newso;
		newso=-1;

		
		// Touches count only once the overlay is more than half slid in, when its text starts to
		// show.
		if (OLoptions_PC>50) {

			// Left of the main list's right edge the touch is tested against the main list; to the
			// right of it, against the open submenu.
			if (x<OL_Options_Left+OL_Options_Width) {
				// in x-range of the settings menu
		
				if (x>OL_Options_Left) {
					// in x-range of the settings menu
					
					if (y<OL_Options_Top) {
						// in y-range of the settings menu
						//  SETTINGS MENU
	
						newso=5-(int) (java.lang.Math.floor((OL_Options_Top-y)/OL_Options_PixelsPerRow));
						
						// Rows are counted up from the list's bottom edge OL_Options_Top: within
						// one row above it is row 5, Mag North, and six rows up is row 0, Bubble.
						// Anything outside 0 to 5 selects nothing, which also closes any submenu.
						if (newso<0) {
							newso=-1; // not on menu
						} else if (newso>=6) {
							newso=-1; // not on menu
						}
						
						// Setting SelectedOption opens that submenu to the right; on MOVE the
						// choice follows the finger.
						SelectedOption=newso;

						// Any touch in the list's column above its bottom edge counts as inside,
						// even one past its top.
						touch_in_menu=true;
					}				
				}
					
			} else {
				// BUBBLE OPTIONS MENU

				if (SelectedOption==0) {
					// Bubble submenu, level with the Bubble row.
					if (x>OL_Bubble_Left) {
						// inside bounds
						if (x<OL_Bubble_Left+OL_Bubble_Width) {
							// inside bounds
							if (y>OL_Bubble_Top) {
								// Three rows counted down from OL_Bubble_Top: On, Off, Calibrate.
								if (y<OL_Bubble_Top+3*OL_Bubble_PixelsPerRow) {
									// inside menu
									newso=(int) (java.lang.Math.floor((y-OL_Bubble_Top)/OL_Bubble_PixelsPerRow));

									// Touching the row already chosen does nothing; without an
									// accelerometer no row can be chosen.
									if (newso>=0 && newso<3 && newso!=OL_Bubble_SelectedOption) {
										if (AccSensorFound) {
											OL_Bubble_SelectedOption=newso;
											// Rows 0 and 1 switch the bubble; row 2 stays selected
											// while calibration runs and is reset to On or Off
											// when it ends.
											if (OL_Bubble_SelectedOption==0) {
												OPTION_BubbleOn=true;
											}
											if (OL_Bubble_SelectedOption==1) {
												OPTION_BubbleOn=false;
											}
											// start calibration
											if (OL_Bubble_SelectedOption==2) {
												if (sound1!=0) {
													if (soundOn) {
														sp.play(sound1, 0.1f, 0.1f, 0, 0, 1);
													}
												}
												// Calibrate starts the fade into the calibration
												// screen and resets every step flag, so a new run
												// always starts at step 1.
												calbuttonpresstime=System.currentTimeMillis();
												clearbuttonhighlight=false;
												cancelbuttonhighlight=false;
												cal2done=false;
												drawtick2=false;
												
												cal1done=false;
												CAL1buttonhighlight=false;
												CAL2buttonhighlight=false;
												CALbuttonhighlight=true;
												docal2=false;
												docal1=false;
												
												// The calibration in force is saved so Cancel or
												// Back can restore it.
												Beta_ic=Beta;
												Gamma_ic=Gamma;
												Epsilon_ic=Epsilon;
												Xmf_ic=Xmf;
												Ymf_ic=Ymf;
												Zmf_ic=Zmf;
												// Full-length fades for a run that completes
												// normally; Cancel shortens them.
												calfinshedfadetime=1200;
												fadebackinduration=1200;								
											}
										}
									}
									touch_in_menu=true;
								}				
							}											
						}						
					}
				}

				// MARKER OPTIONS MENU

				if (SelectedOption==1) {
					// Needle submenu, level with the Needle row.
					if (x>OL_Needle_Left) {
						// inside bounds
						if (x<OL_Needle_Left+OL_Needle_Width) {
							// inside bounds
							if (y>OL_Needle_Top) {
								// Three rows: Magnetic North, True North, Both.
								if (y<OL_Needle_Top+3*OL_Needle_PixelsPerRow) {
									// inside menu

									newso=(int) (java.lang.Math.floor((y-OL_Needle_Top)/OL_Needle_PixelsPerRow));
									
									// Touching the current row does nothing.
									if (newso>=0 && newso<3 && newso!=OL_Needle_SelectedOption) {
										if (LocationFound==false) {
											// without a location only the first option can be chosen
											if (newso==0) {
												OL_Needle_SelectedOption=newso;
											}
										} else {
											OL_Needle_SelectedOption=newso;	
										}
									}
									touch_in_menu=true;
								}				
							}											
						}						
					}
				}
				
				// LATITUDE AND LONGITUDE MENU
				
				if (SelectedOption==2) {
					
					// MAIN LOCATION OPTIONS
					if (x>OL_Location_Left) {
						// inside bounds
						if (x<OL_Location_Left+OL_Location_Width) {
							// inside bounds
							if (y>OL_Location_Top) {
								// Five rows in OL_Location_Text order: GPS/Network, GPS, Network,
								// Manual, Off; the row index is the new LocationMode.
								if (y<OL_Location_Top+5*OL_Location_PixelsPerRow) {
									// inside menu
									newso=(int) (java.lang.Math.floor((y-OL_Location_Top)/OL_Location_PixelsPerRow));
									
									// Touching the current row does nothing.
									if (newso>=0 && newso<5 && newso!=OL_Location_SelectedOption) {
										
										// Rows disabled in onCreate, because their provider was
										// off, cannot be chosen.
										if (OL_Location_Enabled[newso]) {
											OL_Location_SelectedOption=newso;
											// The new mode takes effect at once: below, the
											// source's cached fix seeds the position and
											// declination and its listener is started.
											LocationMode=OL_Location_SelectedOption;
											
											// Same preference as onResume: GPS when on, else
											// network.
											if (LocationMode==0) {
												// prefer GPS, otherwise use network

												if (hasGPS) {
													// RUN GPS NOW
													lastKnownLocation=locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
													// A null cached fix leaves the previous position in
													// place until the listener reports.
													if (lastKnownLocation!=null) {
														GPSLatitude=Latitude=lastKnownLocation.getLatitude();
														GPSLongitude=Longitude=lastKnownLocation.getLongitude();
														GPShasAltitude=lastKnownLocation.hasAltitude();
														GPSPostitionSet=true;
														
														if (GPShasAltitude) {
															GPSAltitude=Altitude=lastKnownLocation.getAltitude();
														} else {
															GPSAltitude=Altitude=0.0;
														}
														GeomagneticField g = new GeomagneticField((float)(Latitude),
																(float)(Longitude),
																(float)(Altitude),
																System.currentTimeMillis());
														NorthOffset=g.getDeclination();
	
														LocationFound=true;
													}
													
													// The listener is started only when not already
													// running.
													if (!GPSlocationListernerStarted) {
														getlocationGPS();
													}
												} else if (hasNetLoc) {
													// NO GPS SO LETS TRY NETWORK NOW
													
													lastKnownLocation=locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
													if (lastKnownLocation!=null) {
														NetworkLatitude=Latitude=lastKnownLocation.getLatitude();
														NetworkLongitude=Longitude=lastKnownLocation.getLongitude();
														NetworkhasAltitude=lastKnownLocation.hasAltitude();
														NetworkPostitionSet=true;
														
														if (NetworkhasAltitude) {
															NetworkAltitude=Altitude=lastKnownLocation.getAltitude();
														} else {
															NetworkAltitude=Altitude=0.0;
														}
														
														GeomagneticField g = new GeomagneticField((float)(Latitude),
																(float)(Longitude),
																(float)(Altitude),
																System.currentTimeMillis());
														NorthOffset=g.getDeclination();
	
														LocationFound=true;
													}
													
													if (!NetworklocationListernerStarted) {
														getlocationNetwork();
													}
												}
											} else {
												// GPS only.
												if (LocationMode==1) {
													// RUN GPS NOW
													lastKnownLocation=locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
													if (lastKnownLocation!=null) {
														GPSLatitude=Latitude=lastKnownLocation.getLatitude();
														GPSLongitude=Longitude=lastKnownLocation.getLongitude();
														GPShasAltitude=lastKnownLocation.hasAltitude();
														GPSPostitionSet=true;
														
														if (GPShasAltitude) {
															GPSAltitude=Altitude=lastKnownLocation.getAltitude();
														} else {
															GPSAltitude=Altitude=0.0;
														}
														GeomagneticField g = new GeomagneticField((float)(Latitude),
																(float)(Longitude),
																(float)(Altitude),
																System.currentTimeMillis());
														NorthOffset=g.getDeclination();
	
														LocationFound=true;
													}
													
													if (!GPSlocationListernerStarted) {
														getlocationGPS();
													}
												} else if (LocationMode==2) {
													lastKnownLocation=locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
													if (lastKnownLocation!=null) {
														NetworkLatitude=Latitude=lastKnownLocation.getLatitude();
														NetworkLongitude=Longitude=lastKnownLocation.getLongitude();
														NetworkhasAltitude=lastKnownLocation.hasAltitude();
														NetworkPostitionSet=true;
														
														if (NetworkhasAltitude) {
															NetworkAltitude=Altitude=lastKnownLocation.getAltitude();
														} else {
															NetworkAltitude=Altitude=0.0;
														}
														
														GeomagneticField g = new GeomagneticField((float)(Latitude),
																(float)(Longitude),
																(float)(Altitude),
																System.currentTimeMillis());
														NorthOffset=g.getDeclination();
	
														LocationFound=true;
													}
													
													if (!NetworklocationListernerStarted) {
														getlocationNetwork();
													}
												} else if (LocationMode==3) {
													// Manual mode uses the saved point only after it has
													// been confirmed with Done.
													if (CustomPostitionSet==true) {
														// custom location
														Latitude=CustomLatitude;
														Longitude=CustomLongitude;
														if (CustomhasAltitude) {
															Altitude=CustomAltitude;
														} else {
															Altitude=0.0;
														}
														
														GeomagneticField g = new GeomagneticField((float)(Latitude),
																(float)(Longitude),
																(float)(Altitude),
																System.currentTimeMillis());
														NorthOffset=g.getDeclination();
														
														LocationFound=true;
													}
												} else {
													// location off
													LocationFound=false;
												}
												
											}
											
											
										}
									}
									touch_in_menu=true;
								}				
							}											
						}						
					}
					
					// SET MANUAL LATITUDE AND LONGITUDE
					if (LocationMode==3) {
						// The Set box beside the Manual row is tested only while Manual is the
						// mode, including when it was chosen by this same touch.
						if (x>OL_SetManualLocation_Left) {
							// inside bounds
							if (x<OL_SetManualLocation_Left+OL_SetManualLocation_Width) {
								// inside bounds
								if (y>OL_SetManualLocation_Top) {
									// One row high, level with the Manual row.
									if (y<OL_SetManualLocation_Top+1*OL_SetManualLocation_PixelsPerRow) {
										// inside menu
										// save current location, altitude and offset
										
										PrevCustomLatitude=CustomLatitude;
										PrevCustomLongitude=CustomLongitude;
										PrevCustomAltitude=CustomAltitude;
										PrevCustomhasAltitude=CustomhasAltitude;
										PrevCustomOffset=CustomOffset;
										
										
										// Places the crosshair on the saved point before the
										// screen appears.
										updateCrossHair();

										// Clears button highlights left from an earlier visit.
										SLButton_Set1_Pressed=false;
										SLButton_Set2_Pressed=false;
										SLButton_Set3_Pressed=false;
										SLButton_Done_Pressed=false;
										SLButton_Cancel_Pressed=false;
										SLButton_From_GPS_Pressed=false;
										SLButton_From_Network_Pressed=false;
										
										// Highlights the Set box while the screen fades in.
										OL_SetManualLocation_SelectedOption=0;
										
										
										GeomagneticField g ;
										// RE-CALCULATE THE NORTH OFFSET
										if (CustomhasAltitude) {
											g = new GeomagneticField((float)(CustomLatitude),
													(float)(CustomLongitude),
													(float)(CustomAltitude),
													System.currentTimeMillis());	
										} else {
											g = new GeomagneticField((float)(CustomLatitude),
													(float)(CustomLongitude),
													0,
													System.currentTimeMillis());
										}
										// The declination shown on the set-location screen starts
										// from this value, and NorthOffset takes it too.
										CustomOffset=NorthOffset=g.getDeclination();
										
										// SetLocationPressed starts the draw loop's 260 ms fade;
										// SetLocationMode is switched on when it ends.
										SetLocationPressTime=System.currentTimeMillis();
										setlocationdone=false;
										SetLocationPressed=true;

										touch_in_menu=true;
									}				
								}											
							}						
						}						
					}
				}				
				
				// HEADING MENU
				if (SelectedOption==3) {
					// Heading submenu, level with the Heading row.
					if (x>OL_Heading_Left) {
						// inside bounds
						if (x<OL_Heading_Left+OL_Heading_Width) {
							// inside bounds
							if (y>OL_Heading_Top) {
								if (y<OL_Heading_Top+2*OL_Heading_PixelsPerRow) {
									// inside menu

									newso=(int) (java.lang.Math.floor((y-OL_Heading_Top)/OL_Heading_PixelsPerRow));
									
									// Two rows: quadrant and azimuth notation.
									if (newso>=0 && newso<2 && newso!=OL_Heading_SelectedOption) {
										OL_Heading_SelectedOption=newso;
										if (OL_Heading_SelectedOption==0) {
											OPTION_QuadrantHeading=true;
										}
										if (OL_Heading_SelectedOption==1) {
											OPTION_QuadrantHeading=false;
										}
									}
									touch_in_menu=true;
								}				
							}											
						}						
					}
				}				
				
				// COORDINATE MENU
				if (SelectedOption==4) {
					// Coordinates submenu, level with the Coordinates row.
					if (x>OL_Coordinates_Left) {
						// inside bounds
						if (x<OL_Coordinates_Left+OL_Coordinates_Width) {
							// inside bounds
							if (y>OL_Coordinates_Top) {
								if (y<OL_Coordinates_Top+3*OL_Coordinates_PixelsPerRow) {
									// inside menu
			
									newso=(int) (java.lang.Math.floor((y-OL_Coordinates_Top)/OL_Coordinates_PixelsPerRow));
									if (newso>=0 && newso<3 && newso!=OL_Coordinates_SelectedOption) {
										OL_Coordinates_SelectedOption=newso;
										// The new notation is used at once by the readouts and by
										// the set-location dialogs.
										OPTION_CoordinateMode=OL_Coordinates_SelectedOption;
									}
									touch_in_menu=true;
								}				
							}											
						}						
					}
				}				
				
				// MAGNETIC NORTH MENU
				if (SelectedOption==5) {
					// Mag North submenu, four rows tall.
					if (x>OL_MagNorth_Left) {
						// inside bounds
						if (x<OL_MagNorth_Left+OL_MagNorth_Width) {
							// inside bounds
							if (y>OL_MagNorth_Top) {
								// Two options of two rows each.
								if (y<OL_MagNorth_Top+2*2*OL_MagNorth_PixelsPerRow) {
									// inside menu, each option is two rows high
									
									newso=(int) (java.lang.Math.floor((y-OL_MagNorth_Top)/(OL_MagNorth_PixelsPerRow+OL_MagNorth_PixelsPerRow)));
									// Option 1 corrects the field for tilt in sensor_Calcs and
									// needs the accelerometer. Example: a touch 2.5 rows below
									// OL_MagNorth_Top is floor(2.5 / 2) = option 1.
									if (newso>=0 && newso<2 && newso!=OL_MagNorth_SelectedOption) {
										if (AccSensorFound) {
											OL_MagNorth_SelectedOption=newso;
										}
									}
									
									touch_in_menu=true;
								}				
							}											
						}						
					}
				}				
			}			
			
		}
		
		// Only DOWN closes on a miss, so sliding a finger off the lists leaves the overlay open.
		if (touch_in_menu==false) {
			if (ttype==0) {
				OLoptions_Open=false;
			}
		}
	}	
	
	
	
	/**
	 * Builds the Info dialog in code: a title, then the magnetometer's name, vendor, version,
	 * resolution, range and power when one exists, then a WebView showing the guide page from the
	 * app's assets.
	 */
	public void interlink() {
		AlertDialog.Builder db = new AlertDialog.Builder(this);
		LinearLayout ll = new LinearLayout(this);
		TextView tv = new TextView(this);
		TextView tv4 = new TextView(this);

		tv.setText("Info");

		tv.setTextSize(20);
		tv.setPadding(4, 0, 4, 2);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.addView(tv);
		
		// setTextSize with a plain number uses scaled pixels, so these sizes follow the user's
		// font setting.
		int TextHeight=12;
		
		
		
		
		// Without a magnetometer the details are replaced by one grey line.
		if (MagneticSensorFound==false) {
			
			TextView tv_i_0 = new TextView(this);
			tv_i_0.setText("No Magnetic Field Sensor Detected on this Device");
			tv_i_0.setTextColor(Color.rgb(150, 150, 150));
			tv_i_0.setTextSize(TextHeight);

			ll.addView(tv_i_0);
		} else  {
			
			TextView tv_i_0 = new TextView(this);
			tv_i_0.setText("Magnetic Sensor Details:");
			tv_i_0.setTextColor(Color.rgb(250, 250, 250));
			tv_i_0.setTextSize(TextHeight);
			ll.addView(tv_i_0);
			
			TextView tv_i_6 = new TextView(this);
			tv_i_6.setText("  Name = "+MagSensorName);
			tv_i_6.setTextColor(Color.rgb(2, 150, 250));
			tv_i_6.setTextSize(TextHeight);
			ll.addView(tv_i_6);

			TextView tv_i_1 = new TextView(this);
			tv_i_1.setText("  Vendor = "+MagSensorVendor);
			tv_i_1.setTextColor(Color.rgb(2, 150, 250));
			tv_i_1.setTextSize(TextHeight);
			ll.addView(tv_i_1);
			
			TextView tv_i_2 = new TextView(this);
			tv_i_2.setText("  Version = "+String.valueOf(MagSensorVersion));
			tv_i_2.setTextColor(Color.rgb(2, 150, 250));
			tv_i_2.setTextSize(TextHeight);
			ll.addView(tv_i_2);

			TextView tv_i_3 = new TextView(this);
			tv_i_3.setText("  Resolution = "+String.valueOf(MagSensorResolution));
			tv_i_3.setTextColor(Color.rgb(2, 150, 250));
			tv_i_3.setTextSize(TextHeight);
			ll.addView(tv_i_3);
			
			
			TextView tv_i_4 = new TextView(this);
			tv_i_4.setText("  Max Range = "+String.valueOf(MagSensorRange));
			tv_i_4.setTextColor(Color.rgb(2, 150, 250));
			tv_i_4.setTextSize(TextHeight);
			ll.addView(tv_i_4);

			
			TextView tv_i_5 = new TextView(this);
			tv_i_5.setText("  Power = "+String.valueOf(MagSensorPower)+" mW");
			tv_i_5.setTextColor(Color.rgb(2, 150, 250));
			tv_i_5.setTextSize(TextHeight);
			ll.addView(tv_i_5);
			
		}
		
		tv4.setText("A brief guide to this app follows:");

		tv4.setTextSize(12);
		tv4.setPadding(4, 8, 4, 4);
		
		// The WebView sits under the text in the same vertical layout.
		WebView wv = new WebView(this);
		ll.addView(tv4);
		ll.addView(wv);
		
		wv.loadUrl("file:///android_asset/index_compass.html");

		db.setView(ll);
		// Only the custom view is set, so the dialog has no buttons; Back or a tap outside closes
		// it.
		db.create().show();

		return;
	}	
	
	/**
	 * Set by the first magnetometer event; until then the repeating task skips sensor_Calcs.
	 */
	boolean firstMagMeasurementdone=false;
	
	/**
	 * 
	 * sensor callback: stores accelerometer and magnetometer readings in their history buffers
	 * 
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		// The accelerometer write waits while calcAngle on the drawing thread reads the history
		// (anglecalcs), and raises sensorread while writing so calcAngle waits in turn, keeping
		// each reading's three axes and time together.
		if (event.sensor==accSensor) {
			// Sleeps in 1 ms steps on the main thread until the drawing thread's read is done.
			while ( anglecalcs ) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {				
				}
			}
			
			// Raised before the first array write and lowered after the pointer moves.
			sensorread=true;
			 
			float x = event.values[0];
			float y = event.values[1];
				
			float z = event.values[2];
			// Ring buffer of 100: the pointer marks the next slot to write, so the newest reading
			// sits at ghistory_ptr - 1.
			xArray[ghistory_ptr]=x;
			yArray[ghistory_ptr]=y;
			zArray[ghistory_ptr]=z;
			timeArray[ghistory_ptr]=System.currentTimeMillis();
			// Wraps from 99 back to 0, overwriting the oldest reading.
			ghistory_ptr++;
			if (ghistory_ptr>=100) {
				ghistory_ptr=0;
			}

			// readingCount only grows; calcAngle uses it to avoid walking slots that were never
			// written.
			readingCount++;
			sensorread=false;
		}
		
		// Magnetometer values are in microtesla, the unit Android uses for this sensor.
		if (event.sensor==magSensor) {
			// rotate the reading to match the device orientation

				float rawX=event.values[0];
				float rawY=event.values[1];
				float rawMagZ=event.values[2];
				
				 float x=rawX;
				 float y=rawY;
				 float z=rawMagZ;
				 
				// Swaps x and y for the display rotation so they follow the screen. Example at 90
				// degrees: raw (10, 20) becomes (-20, 10). z is unchanged.
				if (deviceRotation==90) {
					x=-rawY;
					y=rawX;
				}
				if (deviceRotation==180) {
					x=-rawX;
					y=-rawY;
				}
				if (deviceRotation==270) {
					x=rawY;
					y=-rawX;
				}

				// Ring buffer of 220 with no handshake: sensor_Calcs reads it on the main thread,
				// where this callback also runs.
				mags_0[mags_history_ptr]=x;
				mags_1[mags_history_ptr]=y;
				mags_2[mags_history_ptr]=z;
				mags_t[mags_history_ptr]=System.currentTimeMillis();
				mags_history_ptr++;
				if (mags_history_ptr>=220) {
					mags_history_ptr=0;
				}
				
				// Lets the repeating task start computing once real data exists.
				if (firstMagMeasurementdone==false) {
					firstMagMeasurementdone=true;
				}			
		} 
	}

	/**
	 * Accuracy changes are ignored.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	// Variables
	float MagSensortime_const = 1000.0f;
	/**
	 * Averaged field in microtesla from sensor_Calcs; the components are replaced by
	 * tilt-corrected ones when Mag North option 1 is on, and uTESLAvalueR is the strength shown on
	 * screen.
	 */
	float uTESLAvalueR = 0.0f, uTESLAvalueX = 0.0f, uTESLAvalueY = 0.0f, uTESLAvalueZ = 0.0f;
	/**
	 * MagTheta is the field's angle from the z axis, Inclination is MagTheta - 90, and MagPhi is
	 * the direction of its x-y part, 0 to 360, which turns the needles and gives the heading.
	 */
	float MagTheta = 0.0f, MagPhi = 0.0f, Inclination = 0.0f;
	// raw north readings
	float[] mags_0 = new float[220], mags_1 = new float[220], mags_2 = new float[220];
	/**
	 * Times are 0 in slots never written, which puts them far outside the 1000 ms window, so they
	 * are ignored.
	 */
	long[] mags_t = new long[220];
	/**
	 * Next slot to write; the newest reading is one before it.
	 */
	int mags_history_ptr = 0;

	// accelerometer history
	float[] xArray = new float[100], yArray = new float[100],
			zArray = new float[100];
	/**
	 * Time of each accelerometer reading, used for the age weights in calcAngle.
	 */
	long[] timeArray = new long[100];
	/**
	 * Next slot to write in the 100-entry history.
	 */
	int ghistory_ptr = 0;
	float aX = 0.0f, aY = 0.0f, aZ = 0.0f; // smoothed accelerations from
											// history list
	float aXC = 0.0f, aYC = 0.0f, aZC = 0.0f; // copy of the smoothed
												// accelerations
	float aX2 = 0.0f, aY2 = 0.0f, aZ2 = 0.0f; // as above but scaled and rotated coords
	float aXC2 = 0.0f, aYC2 = 0.0f, aZC2 = 0.0f; // as above, before the Epsilon rotation
	// Ellipsoid correction parameters and correction factors
	float Xmf = 1.0f, Ymf = 1.0f, Zmf = 1.0f; // scaling factors
	float aXCal1 = 0.0f, aYCal1 = 0.0f, aZCal1 = 0.0f; // 1st point
														// calibration values
	long readingCount = 0;
	float Xmax = 0.0f, Ymax = 0.0f; // from 1st point calibration
	/**
	 * Zmax, with Xmax and Ymax, holds the largest axis readings from the calibration steps.
	 */
	float Zmax = 0.0f;
	/**
	 * Length of the calibrated acceleration vector, about 9.8 when the device is still.
	 */
	float Rmag = 0.0f;
	/**
	 * Theta is the tilt from level (0 face up, 90 upright, 180 face down), Roll and Pitch feed the
	 * gauges, and Phi is the direction the bubble moves; calcAngle writes all four on the drawing
	 * thread.
	 */
	float Theta = 0.0f, Roll = 0.0f, Pitch = 0.0f, Phi = 0.0f;
	/**
	 * Calibration angles, persisted: Beta and Gamma rotate the accelerometer axes, and Epsilon
	 * then turns the result in the screen plane.
	 */
	float Beta = 0.0f, Gamma = 0.0f, Epsilon = 0.0f;
	/**
	 * anglecalcs and sensorread form the handshake between onSensorChanged and calcAngle; calcalcs
	 * is raised while a calibration reading is taken.
	 */
	boolean anglecalcs = false, calcalcs = false;
	boolean sensorread = false;
	// Options
	int OL_MagNorth_SelectedOption = 0; // 1 = correct magnetic readings for orientation

	// ----------------------------------------------------------------------------------
	private void sensor_Calcs()
	{ // average mag readings and correct them for orientation
		// Runs on the main thread from the repeating task. Averages the last second of
		// magnetometer readings, optionally rotates the result out of the device tilt, then
		// derives strength, inclination and MagPhi.
		float uTESLAvaluetempX = 0.0f;
		float uTESLAvaluetempY = 0.0f;
		float uTESLAvaluetempZ = 0.0f;
		float mfsum = 0.0f;
		// One timestamp for the whole pass, so every age is measured from the same moment.
		long ct = System.currentTimeMillis();
		// Scans all 220 slots, newest or not; the time test picks the recent ones.
		for (int i = 0; i < 220; i++)
		{
			// readings newer than MagSensortime_const ms count, newer ones weigh more
			long deti = ct - mags_t[i];
			if (deti < MagSensortime_const)
			{
				// Linear weight: a reading 250 ms old counts 0.75, one 900 ms old 0.1.
				float mf = 1.0f - deti / MagSensortime_const;
				uTESLAvaluetempX += mags_0[i] * mf;
				uTESLAvaluetempY += mags_1[i] * mf;
				uTESLAvaluetempZ += mags_2[i] * mf;
				mfsum += mf;
			}
		}
		// mfsum is 0 when no reading is under a second old, for example after sensor events stop.
		if (mfsum > 0.0f)
		{
			uTESLAvaluetempX /= mfsum;
			uTESLAvaluetempY /= mfsum;
			uTESLAvaluetempZ /= mfsum;
		} else
		{
			// nothing recent, use the last reading
			int i = mags_history_ptr - 1;
			// Index of the newest reading, wrapping from 0 to 219.
			if (i < 0)
				i += 220;
			uTESLAvaluetempX = mags_0[i];
			uTESLAvaluetempY = mags_1[i];
			uTESLAvaluetempZ = mags_2[i];
		}
		// Stored before the optional correction, so without it MagPhi is the direction in the
		// device's x-y plane.
		uTESLAvalueX = uTESLAvaluetempX;
		uTESLAvalueY = uTESLAvaluetempY;
		uTESLAvalueZ = uTESLAvaluetempZ;

		// Rotate the magnetic vector out of the device tilt given by the
		// rotated acceleration
		if ((readingCount > 0) && (OL_MagNorth_SelectedOption == 1))
		{
			// The tilt correction uses the gravity vector aXC2, aYC2, aZC2 from the last
			// calcAngle, after Beta and Gamma but before Epsilon. Its largest component picks
			// which face points down, and each case renames axes so that face becomes z before the
			// same roll and pitch rotations.
			float uTESLAvXt, uTESLAvYt, uTESLAvZt;
			float Rollt, Pitcht, Phit;

			// z largest: the device lies on its back or face.
			if (Math.abs(aZC2) > Math.abs(aYC2) && Math.abs(aZC2) > Math.abs(aXC2))
			{
				// if was layed flat on a surface facing up/down
				if (aZC2 > 0)
				{
					// Face up: roll about y by atan2(-ax, az), then pitch about x by atan(ay /
					// |xz|). Example: gravity (0, 0, 9.8) gives roll 0 and pitch 0, so the field
					// passes unchanged.
					Rollt = (float) (Math.atan2(-aXC2, aZC2) * 180 / Math.PI);
					float absXZ = (float) Math.sqrt(aXC2 * aXC2 + aZC2 * aZC2);
					Pitcht = (float) (Math.atan((aYC2) / absXZ) * 180 / Math.PI);
					// swap coords according to roll out of the way
					float uTESLAvZr = (float) (uTESLAvalueZ * Math.cos(-Rollt / 180 * Math.PI) + uTESLAvalueX * Math
							.sin(-Rollt / 180 * Math.PI));
					uTESLAvXt = (float) (uTESLAvalueX * Math.cos(-Rollt / 180 * Math.PI) - uTESLAvalueZ * Math
							.sin(-Rollt / 180 * Math.PI));
					// swap coords according to Pitch out of the way
					uTESLAvYt = (float) (uTESLAvalueY * Math.cos(-Pitcht / 180 * Math.PI) + uTESLAvZr * Math
							.sin(-Pitcht / 180 * Math.PI));
					uTESLAvZt = (float) (uTESLAvZr * Math.cos(-Pitcht / 180 * Math.PI) - uTESLAvalueY * Math
							.sin(-Pitcht / 180 * Math.PI));
				} else
				{
					// if was layed flat on a surface facing up/down
					float tx = uTESLAvalueX;
					float ty = uTESLAvalueY;
					// Face down: z of both field and gravity is negated so the face-up formulas
					// apply.
					float tz = -uTESLAvalueZ;
					float ax = aXC2;
					float ay = aYC2;
					float az = -aZC2;
					Rollt = (float) (Math.atan2(-ax, az) * 180 / Math.PI);
					float absXZ = (float) Math.sqrt(ax * ax + az * az);
					Pitcht = (float) (Math.atan((ay) / absXZ) * 180 / Math.PI);
					// swap coords according to roll out of the way
					float uTESLAvZr = (float) (tz * (Math.cos(-Rollt / 180 * Math.PI)) + (tx)
							* (Math.sin(-Rollt / 180 * Math.PI)));
					uTESLAvXt = (float) ((tx) * (Math.cos(-Rollt / 180 * Math.PI)) - (tz)
							* (Math.sin(-Rollt / 180 * Math.PI)));
					// swap coords according to Pitch out of the way
					uTESLAvYt = (float) (ty * (Math.cos(-Pitcht / 180 * Math.PI)) + (uTESLAvZr)
							* (Math.sin(-Pitcht / 180 * Math.PI)));
					uTESLAvZt = (float) ((uTESLAvZr) * (Math.cos(-Pitcht / 180 * Math.PI)) - (ty)
							* (Math.sin(-Pitcht / 180 * Math.PI)));
				}
			} else if (Math.abs(aYC2) > Math.abs(aXC2) && Math.abs(aYC2) > Math.abs(aZC2))
			{
				// if was layed flat on a surface facing front/back
				if (aYC2 > 0)
				{
					// y largest: z and y swap roles, with a sign change, before the same roll and
					// pitch steps.
					float tx = uTESLAvalueX;
					float ty = -uTESLAvalueZ;
					float tz = uTESLAvalueY;
					float ax = aXC2;
					float ay = -aZC2;
					float az = aYC2;
					Rollt = (float) (Math.atan2(-ax, az) * 180 / Math.PI);
					float absXZ = (float) Math.sqrt(ax * ax + az * az);
					Pitcht = (float) (Math.atan((ay) / absXZ) * 180 / Math.PI);
					// swap coords according to roll out of the way
					float uTESLAvZr = (float) (tz * (Math.cos(-Rollt / 180 * Math.PI)) + (tx)
							* (Math.sin(-Rollt / 180 * Math.PI)));
					uTESLAvXt = (float) (tx * (Math.cos(-Rollt / 180 * Math.PI)) - (tz)
							* (Math.sin(-Rollt / 180 * Math.PI)));
					// swap coords according to Pitch out of the way
					uTESLAvYt = (float) (ty * (Math.cos(-Pitcht / 180 * Math.PI)) + (uTESLAvZr)
							* (Math.sin(-Pitcht / 180 * Math.PI)));
					uTESLAvZt = (float) ((uTESLAvZr) * (Math.cos(-Pitcht / 180 * Math.PI)) - (ty)
							* (Math.sin(-Pitcht / 180 * Math.PI)));
					// In the three non-flat cases a final turn in the x-y plane by calcAng(aXC2,
					// aYC2) - 90 degrees follows roll and pitch.
					Phit = calcAng(aXC2, aYC2) - 90.0f; // rotate even more
														// according to heading
					float in = uTESLAvXt;
					uTESLAvXt = (float) (uTESLAvXt * (Math.cos(Phit / 180 * Math.PI)) - (uTESLAvYt)
							* (Math.sin(Phit / 180 * Math.PI)));
					uTESLAvYt = (float) (uTESLAvYt * (Math.cos(Phit / 180 * Math.PI)) + (in)
							* (Math.sin(Phit / 180 * Math.PI)));
				} else
				{
					float tx = uTESLAvalueX;
					float ty = -uTESLAvalueZ;
					float tz = uTESLAvalueY;
					float ax = aXC2;
					float ay = -aZC2;
					float az = aYC2; // if was layed flat on a surface facing
										// front/back
					Rollt = (float) (Math.atan2(-ax, az) * 180 / Math.PI);
					float absXZ = (float) Math.sqrt(ax * ax + az * az);
					Pitcht = (float) (Math.atan((ay) / absXZ) * 180 / Math.PI);
					// swap coords according to roll out of the way
					float uTESLAvZr = (float) (tz * (Math.cos(-Rollt / 180 * Math.PI)) + (tx)
							* (Math.sin(-Rollt / 180 * Math.PI)));
					uTESLAvXt = (float) (tx * (Math.cos(-Rollt / 180 * Math.PI)) - (tz)
							* (Math.sin(-Rollt / 180 * Math.PI)));
					// swap coords according to Pitch out of the way
					uTESLAvYt = (float) (ty * (Math.cos(-Pitcht / 180 * Math.PI)) + (uTESLAvZr)
							* (Math.sin(-Pitcht / 180 * Math.PI)));
					uTESLAvZt = (float) ((uTESLAvZr) * (Math.cos(-Pitcht / 180 * Math.PI)) - (ty)
							* (Math.sin(-Pitcht / 180 * Math.PI)));
					Phit = calcAng(aXC2, aYC2) - 90.0f; // rotate even more
														// according to heading
					float in = uTESLAvXt;
					uTESLAvXt = (float) (uTESLAvXt * (Math.cos(Phit / 180 * Math.PI)) - (uTESLAvYt)
							* (Math.sin(Phit / 180 * Math.PI)));
					uTESLAvYt = (float) (uTESLAvYt * (Math.cos(Phit / 180 * Math.PI)) + (in)
							* (Math.sin(Phit / 180 * Math.PI)));
				}
			} else if (aXC2 > 0)
			{
				// if was layed flat on a surface facing the sides
				float tx = -uTESLAvalueY;
				// x largest and positive: x, y and z are renamed so x takes the z role.
				float ty = -uTESLAvalueZ;
				float tz = uTESLAvalueX;
				float ax = -aYC2;
				float ay = -aZC2;
				float az = aXC2;
				Rollt = (float) (Math.atan2(-ax, az) * 180 / Math.PI);
				float absXZ = (float) Math.sqrt(ax * ax + az * az);
				Pitcht = (float) (Math.atan((ay) / absXZ) * 180 / Math.PI);
				// swap coords according to roll out of the way
				float uTESLAvZr = (float) (tz * (Math.cos(-Rollt / 180 * Math.PI)) + (tx)
						* (Math.sin(-Rollt / 180 * Math.PI)));
				uTESLAvXt = (float) (tx * (Math.cos(-Rollt / 180 * Math.PI)) - (tz)
						* (Math.sin(-Rollt / 180 * Math.PI)));
				// swap coords according to Pitch out of the way
				uTESLAvYt = (float) (ty * (Math.cos(-Pitcht / 180 * Math.PI)) + (uTESLAvZr)
						* (Math.sin(-Pitcht / 180 * Math.PI)));
				uTESLAvZt = (float) ((uTESLAvZr) * (Math.cos(-Pitcht / 180 * Math.PI)) - (ty)
						* (Math.sin(-Pitcht / 180 * Math.PI)));
				Phit = calcAng(aXC2, aYC2) - 90.0f; // rotate even more
													// according to heading
				float in = uTESLAvXt;
				uTESLAvXt = (float) (uTESLAvXt * (Math.cos(Phit / 180 * Math.PI)) - (uTESLAvYt)
						* (Math.sin(Phit / 180 * Math.PI)));
				uTESLAvYt = (float) (uTESLAvYt * (Math.cos(Phit / 180 * Math.PI)) + (in)
						* (Math.sin(Phit / 180 * Math.PI)));
			} else
			{
				// if was layed flat on a surface facing the sides
				float tx = uTESLAvalueY;
				// x largest and negative: the mirror of the case above.
				float ty = -uTESLAvalueZ;
				float tz = -uTESLAvalueX;
				float ax = aYC2;
				float ay = -aZC2;
				float az = -aXC2;
				Rollt = (float) (Math.atan2(-ax, az) * 180 / Math.PI);
				float absXZ = (float) Math.sqrt(ax * ax + az * az);
				Pitcht = (float) (Math.atan((ay) / absXZ) * 180 / Math.PI);
				// swap coords according to roll out of the way
				float uTESLAvZr = (float) (tz * (Math.cos(-Rollt / 180 * Math.PI)) + (tx)
						* (Math.sin(-Rollt / 180 * Math.PI)));
				uTESLAvXt = (float) (tx * (Math.cos(-Rollt / 180 * Math.PI)) - (tz)
						* (Math.sin(-Rollt / 180 * Math.PI)));
				// swap coords according to Pitch out of the way
				uTESLAvYt = (float) (ty * (Math.cos(-Pitcht / 180 * Math.PI)) + (uTESLAvZr)
						* (Math.sin(-Pitcht / 180 * Math.PI)));
				uTESLAvZt = (float) ((uTESLAvZr) * (Math.cos(-Pitcht / 180 * Math.PI)) - (ty)
						* (Math.sin(-Pitcht / 180 * Math.PI)));
				Phit = calcAng(aXC2, aYC2) - 90.0f; // rotate even more
													// according to heading
				float in = uTESLAvXt;
				uTESLAvXt = (float) (uTESLAvXt * (Math.cos(Phit / 180 * Math.PI)) - (uTESLAvYt)
						* (Math.sin(Phit / 180 * Math.PI)));
				uTESLAvYt = (float) (uTESLAvYt * (Math.cos(Phit / 180 * Math.PI)) + (in)
						* (Math.sin(Phit / 180 * Math.PI)));
			}
			// Each step above is a rotation or a signed swap of axes, so the vector keeps its
			// length and uTESLAvalueR below is the same with or without the correction.
			uTESLAvalueX = uTESLAvXt;
			uTESLAvalueY = uTESLAvYt;
			uTESLAvalueZ = uTESLAvZt;

		}
		// Strength in microtesla, shown as a whole number in the field readout.
		uTESLAvalueR = (float) Math.sqrt(uTESLAvalueX * uTESLAvalueX + uTESLAvalueY * uTESLAvalueY + uTESLAvalueZ
				* uTESLAvalueZ);
		// acos needs a nonzero length; at zero field MagTheta keeps its previous value.
		if (uTESLAvalueR > 0)
		{
			MagTheta = (float) ((Math.acos(uTESLAvalueZ / uTESLAvalueR)) / Math.PI * 180);
		}
		// Example: a field pointing straight down the z axis has MagTheta 180 and Inclination 90;
		// one lying in the x-y plane gives 0.
		Inclination = -((90.0f) - MagTheta);
		// Same quadrant rule as calcAng, giving 0 to 360. Examples: (0, 5) gives 90, (-5, 0) gives
		// 180, (5, -5) gives 315.
		if (uTESLAvalueY >= 0)
		{
			if (uTESLAvalueX >= 0)
			{
				if (uTESLAvalueX == 0)
					MagPhi = 90;
				else
					MagPhi = (float) ((Math.atan(uTESLAvalueY / uTESLAvalueX)) / Math.PI * 180);
			} else
			{
				MagPhi = (float) (180 - ((Math.atan(uTESLAvalueY / (-uTESLAvalueX))) / Math.PI * 180));
			}
		} else
		{
			if (uTESLAvalueX >= 0)
			{
				if (uTESLAvalueX == 0)
					MagPhi = 270;
				else
					MagPhi = (float) (360 - ((Math.atan((-uTESLAvalueY) / uTESLAvalueX)) / Math.PI * 180));
			} else
			{
				MagPhi = (float) (180 + (Math.atan(uTESLAvalueY / uTESLAvalueX)) / Math.PI * 180);
			}
		}
	}

	/**
	 * Runs on the drawing thread each frame, and on the loading screen. Smooths the accelerometer
	 * history into aX, aY, aZ, applies the calibration (scale with Beta and Gamma, then Epsilon)
	 * and derives Theta, Roll, Pitch and Phi.
	 */
	public void calcAngle()
	{
		// Waits for onSensorChanged to finish a write, then raises anglecalcs so no write starts
		// during the read.
		while (sensorread) // wait for sensorread to turn off
		{
			try
			{
				Thread.sleep(1);
			} catch (InterruptedException e)
			{
			}
		}
		// From here until the end the history is read as a whole.
		anglecalcs = true;
		// Before the first reading the angles keep their previous values.
		if (readingCount > 0)
		{
			// Weighted average of the readings from the last 1200ms
			long count = readingCount;
			long time = System.currentTimeMillis();
			// Newest slot, just behind the write pointer.
			int i = ghistory_ptr - 1;
			if (i < 0)
				i += 100;
			long t2 = timeArray[i];
			float weightsum = 0.0f;
			aX = aY = aZ = 0.0f;
			// A newest reading older than 1.2 s means events have stopped, and it is used alone.
			if (time - t2 > 1200)
			{
				// if not received for a while, just use the last reading
				aX = xArray[i];
				aY = yArray[i];
				aZ = zArray[i];
			} else
			{
				// get avg from delayed readings (weighted) to minimize
				// fluctuation
				while (((time - t2) < 200) && (count > 0))
				{
					// Readings under 200 ms old weigh 5 per ms of age, so the newest count little:
					// age 0 weighs 0, age 100 weighs 500.
					float weight = 5 * (time - t2);
					aX += xArray[i] * weight;
					aY += yArray[i] * weight;
					aZ += zArray[i] * weight;
					weightsum += weight;
					// count stops the walk after readingCount readings, so slots never written are
					// not visited.
					count -= 1;
					i -= 1;
					if (i < 0)
						i += 100;
					t2 = timeArray[i];
				}
				while (((time - t2) < 1200) && (count > 0))
				{
					// From 200 to 1200 ms the weight falls linearly from 1000 to 0, meeting the
					// first rule at 200 ms; age 700 weighs 500. The weights therefore peak for
					// readings about 200 ms old.
					float weight = 1200 - (time - t2);
					aX += xArray[i] * weight;
					aY += yArray[i] * weight;
					aZ += zArray[i] * weight;
					weightsum += weight;
					count -= 1;
					i -= 1;
					if (i < 0)
						i += 100;
					t2 = timeArray[i];
				}
				aX = aX / weightsum;
				aY = aY / weightsum;
				aZ = aZ / weightsum;
				if (weightsum == 0)
				{
					// Every reading walked is from this millisecond and weighs nothing, so the
					// newest is used alone.
					i = (ghistory_ptr + 99) % 100;
					aX = xArray[i];
					aY = yArray[i];
					aZ = zArray[i];
				}
			}
			// aXC, aYC and aZC keep the smoothed values before calibration; the calibration steps
			// capture these.
			aXC = aX; // aXC aYC aZC are the smoothed axial accelerations, no
						// rotation factors
			aYC = aY;
			aZC = aZ;
			// scaled and rotated by Beta and Gamma
			if ((Beta != 0) || (Gamma != 0))
			{
				// Calibrated case: Beta turns x and y in the device plane, Gamma then tilts
				// between z and that turned axis, with each axis scaled by Xmf, Ymf, Zmf. Example
				// with Beta 90, Gamma 0: aX2 = aY, aY2 = -aX, aZ2 = aZ.
				float in = (float) (aX * Xmf * (Math.cos((Beta) / 180 * Math.PI)) + aY * Ymf
						* (Math.sin((Beta) / 180 * Math.PI))); // rotate by Beta
				aZ2 = (float) (aZ * Zmf * (Math.cos((Gamma) / 180 * Math.PI)) + in
						* (Math.sin((Gamma) / 180 * Math.PI)));
				// rotate by Gamma (90 deg out of phase)
				aX2 = (float) (aZ * Zmf * (Math.cos((Gamma + 90.0f) / 180 * Math.PI)) + in
						* (Math.cos((Gamma) / 180 * Math.PI)));
				// rotate by Beta (90 deg out of phase)
				aY2 = (float) (aX * Xmf * (Math.cos((Beta + 90.0f) / 180 * Math.PI)) + aY * Ymf
						* (Math.sin((Beta + 90.0f) / 180 * Math.PI)));
				// Past 90 degrees of Gamma the x and y results swap.
				if (Gamma > 90)
				{
					in = aX2;
					aX2 = aY2;
					aY2 = in;
				}
			} else
			{
				// Uncalibrated (Beta and Gamma both 0): only the scale factors apply.
				aX2 = aX * Xmf;
				aY2 = aY * Ymf;
				aZ2 = aZ * Zmf; // axial acceleration readings with
								// scaling factor, no rotation factor
			}
			// Saved before the Epsilon turn; sensor_Calcs uses them for its tilt correction.
			aXC2 = aX2;
			aYC2 = aY2;
			aZC2 = aZ2; // as above, before the Epsilon rotation
			float in = aX2;
			// Epsilon turns the vector in the screen plane. Example: Epsilon 90 turns (1, 0) into
			// (0, 1).
			aX2 = (float) (aX2 * (Math.cos(Epsilon / 180 * Math.PI)) - aY2
					* (Math.sin(Epsilon / 180 * Math.PI)));
			aY2 = (float) (aY2 * (Math.cos(Epsilon / 180 * Math.PI)) + in
					* (Math.sin(Epsilon / 180 * Math.PI)));
			// Only the direction matters below; the length is used to normalise for Theta.
			Rmag = (float) Math.sqrt(aX2 * aX2 + aY2 * aY2 + aZ2 * aZ2); // acceleration
																			// magnitude
			// Theta is the angle from the z-axis in degrees
			if (Rmag > 0)
			{
				// Angle from the z axis: 0 face up after calibration, 90 upright, 180 face down.
				Theta = (float) ((Math.acos(aZ2 / Rmag)) / Math.PI * 180);
			}

			// The gauges use x = aY2 and y = -aX2.
			float x = aY2;
			float y = -aX2;
			// Example: aX2 0, aY2 4.9, aZ2 8.49 gives Roll = atan2(-4.9, 8.49) = -30.
			Roll = (float) (Math.atan2(-x, aZ2) * 180 / Math.PI);
			float absXZ = (float) Math.sqrt(x * x + aZ2 * aZ2);
			// Example: aX2 -4.9, aY2 0, aZ2 8.49 gives Pitch = atan(4.9 / 8.49) = 30.
			Pitch = (float) (Math.atan((y) / absXZ) * 180 / Math.PI);
			// CALCULATE MAIN COMPASS HEADING
			Phi = calcAng(aY2, aX2);

			/**
			 * Keep Roll, Pitch and Phi within -180 to 180 deg range
			 */
			if (Roll < (-180))
				Roll += 360;
			// Phi comes from calcAng in 0 to 360 and is folded here to -180..180, so 270 becomes
			// -90; the bubble is moved in its direction.
			if (Roll > (180))
				Roll -= 360;
			if (Pitch < (-180))
				Pitch += 360;
			if (Pitch > (180))
				Pitch -= 360;
			if (Phi < (-180))
				Phi += 360;
			if (Phi > (180))
				Phi -= 360;
		}
		// Cleared last, letting onSensorChanged write again.
		anglecalcs = false;
	}

	/**
	 * calcAng
	 * 
	 * Angle in degrees (0 to 360) of the vector (x, y) measured from the x-axis.
	 */
	public float calcAng(float x, float y)
	{
		// Examples: (1, 1) gives 45, (-1, 1) gives 135, (-1, -1) gives 225, (1, -1) gives 315; (0,
		// 0) gives 90, since x = 0 with y >= 0 counts as straight along +y.
		float ph;
		if (y >= 0)
		{
			if (x >= 0)
			{
				// x = 0 is handled on its own to avoid dividing by zero.
				if (x == 0)
					ph = 90;
				else
					ph = (float) ((Math.atan((y) / x)) / Math.PI * 180);
			} else
			{
				ph = (float) (180 - ((Math.atan(y / (-x))) / Math.PI * 180));
			}
		} else
		{
			if (x >= 0)
			{
				if (x == 0)
					ph = 270;
				else
					ph = (float) (360 - ((Math.atan((-y) / x)) / Math.PI * 180));
			} else
			{
				ph = (float) (180 + (Math.atan(y / x)) / Math.PI * 180);
			}
		}
		// Result lies in [0, 360); callers fold it to -180..180 where needed.
		return ph;
	}

	/**
	 * calibrate1
	 * 
	 * Stores the current accelerations as the 1st calibration point and sets
	 * Xmax, Ymax and Zmax to the largest absolute axial acceleration.
	 */
	public void calibrate1()
	{
		// Get 1st point calibration data
		while (sensorread)
		{
			// wait for sensorread to turn off
		}
		// calcalcs marks the reading. The values are aXC, aYC and aZC, the smoothed uncalibrated
		// accelerations from the last calcAngle on this same thread.
		calcalcs = true;
		aXCal1 = aXC;
		aYCal1 = aYC;
		aZCal1 = aZC;

		// determine scaling factors
		float ax, ay, az;
		ax = Math.abs(aXC);
		ay = Math.abs(aYC);
		az = Math.abs(aZC);
		// All three maxima take the largest axis, about the size of gravity when the device lies
		// still. Example: flat (0.1, 0.2, 9.8) sets all three to 9.8; calibrate2 and goCalibrate
		// then update one of them each.
		if ((ax > ay) && (ax > az))
		{
			Xmax = ax;
			Ymax = ax;
			Zmax = ax;
		} else if (ay > az)
		{
			Xmax = ay;
			Ymax = ay;
			Zmax = ay;
		} else
		{
			Xmax = az;
			Ymax = az;
			Zmax = az;
		}
		// Lowered once all values are stored.
		calcalcs = false;
	}

  /**
   * Text sizes are set by init_graphics as fractions of the layout width and handed to the paints
   * by init_paints.
   */
  float RotationTextSize;
  float RotationTextSize2;
  float HeadingTextSize;
  float HeadingTextSize2;
  float HeadingTextSize3;
  float HeadingTextSize5;
  float MagneticTextSize1;
  float MagneticTextSize2;
  float MagneticTextSize3;
  float MagneticTextSize4;
  float LocationTextSize;
  float LocationTextSize2;
  float SL_LocationTextSize;
  float RollGaugeTextSize;
  float RollGaugeTextSize2;
  float PitchGaugeTextSize;
  float PitchGaugeTextSize2;
  float GaugeTextSize;
  Paint p_GaugeTextP;
  /**
   * Hue-rotated, half transparent paint for highlighting the info and settings icons.
   */
  Paint p_Info_hl; 
  /**
   * Hue-rotated paint for highlighting set-location buttons for 500 ms after a press.
   */
  Paint p_SLButtons_hl;

  /**
   * Smoothed uncalibrated readings of calibration steps 2 and 3; the draw loop takes both in the
   * same frame.
   */
  float aXCal2,aYCal2,aZCal2,aXCal3,aYCal3,aZCal3;
 
  
  //Paints
  Paint p_cancelText;
  Paint p_cancelText_h;
  Paint p_cancel;
  Paint p_cancel_h;
  Paint p_CAL_Title;
  Paint p_CALcompleteText; 
  Paint p_ClearCALText;
  Paint p_ClearCALText_h;
  Paint p_clear;
  Paint p_clear_h;
  Paint p_fadeintocal;
  Paint p_ProgressRing;
  Paint p_CALText_h;
  Paint p_CALText_nh;
  Paint p_CALText_b;
  Paint p_dividingline;
  Paint p_PitchCenterMarker;
  Paint p_RollCenterMarker;
  Paint p_CrossHair;
  Paint p_CrossHair_hl;
  Paint p_RollGaugeText;
  Paint p_RollGaugeText2;
  Paint p_PitchGaugeText;
  Paint p_PitchGaugeText2;
  Paint p_GaugeMajorTick;
  Paint p_GaugeMajorTickP;
  Paint p_GaugeMidTick;
  Paint p_GaugeMinorTick;
  Paint p_GaugeText;
  Paint p_RingHeadingText;
  Paint p_RingHeadingText2;
  Paint p_RingHeadingText2b;
  Paint p_RingHeadingText3;
  Paint p_RingHeadingText5;
  Paint p_RingHeadingText6;
  Paint p_RingRotationText;
  Paint p_RingRotationText2; 
  Paint p_MagneticText1;
  Paint p_MagneticText2;
  Paint p_MagneticText3;
  Paint p_MagneticText4;
  Paint p_LocationText1;
  Paint p_LocationText1b;
  Paint p_LocationText1c;
  Paint p_LocationText2;
  Paint p_LocationText3;
  Paint p_SL_LocationText;
  Paint p_OLLine;
  Paint p_OL_Text;
  Paint p_OL_Text_dis;
  Paint p_OL_Text_hl;
  Paint p_OL_Background;
  Paint p_OL_Text_Arrow;
  Paint p_OL_Text_Arrow_hl;
  
  //Sizes for Text displays
  float CancelTextSize;
  /**
   * Half the measured width of the label, used to centre it on its button.
   */
  float CancelTextOffset;
  float CALTextSize;
  float CALTitleTextSize;
  float CALCompleteTextOffset;
  float ClearCALTextSize; 
  float ClearCALTextOffset;  
  
  //Stores the second calibration reading
  public void calibrate2() {
    // Same wait and capture as calibrate1; only the axis that is largest in this reading updates
    // its maximum.
    while (sensorread) {
      //wait
    }
    calcalcs = true;
    aXCal2 = aXC; aYCal2 = aYC; aZCal2 = aZC;
    //Get max values for conversion
    float aXCm=Math.abs(aXC),aYCm=Math.abs(aYC),aZCm=Math.abs(aZC);
    // Example: an upright reading (0.2, 9.7, 0.5) sets Ymax to 9.7 only.
    if (aXCm > aYCm && aXCm > aZCm) Xmax=aXCm;
    else if (aYCm > aZCm) Ymax=aYCm;
    else Zmax=aZCm;
    calcalcs = false;
  }
  
  //Stores the third calibration reading and calculates the calibration angles
  public void goCalibrate() {
    // Called by the draw loop right after calibrate2, so step 3 captures the same smoothed reading
    // as step 2.
    while (sensorread) {
      //wait
    }
    calcalcs = true;
    // Step 3 values are stored alongside the others.
    aXCal3 = aXC; aYCal3 = aYC; aZCal3 = aZC;
    //Get max values for conversion
    float aXCm=Math.abs(aXC),aYCm=Math.abs(aYC),aZCm=Math.abs(aZC);
    if (aXCm > aYCm && aXCm > aZCm) Xmax=aXCm;
    else if (aYCm > aZCm) Ymax=aYCm;
    else Zmax=aZCm;     
    //normalize to 10
    Xmf = 10/Xmax; Ymf = 10/Ymax; Zmf = 10/Zmax;
      
      Xmf=1; Ymf=1; Zmf=1;
      aXCal1*=Xmf;aYCal1*=Ymf;aZCal1*=Zmf;
      // RmagC is the length of the flat reading from step 1.
      float RmagC = (float) Math.sqrt(aXCal1*aXCal1+aYCal1*aYCal1+aZCal1*aZCal1);
      // Gamma is the flat reading's angle from the z axis and Beta the direction of its x-y part.
      // Example: (0, 4.9, 8.49) gives Gamma 30 and Beta 90.
      if (RmagC > 0) Gamma = (float) (Math.acos(aZCal1/RmagC)/Math.PI*180);
      // calcAng gives 0 to 360; the two lines below fold Beta to -180..180.
      Beta = calcAng(aXCal1,aYCal1);
      // calcAng never returns below 0, so only the upper fold changes Beta, for example 270 to
      // -90.
      if (Beta < -180) Beta = Beta+360;
      if (Beta > 180) Beta = Beta-360;

    
      // The upright reading is run through the same Beta and Gamma rotation calcAngle uses, so
      // Epsilon is measured in calibrated axes.
      if (Beta==0 && Gamma==0) {
        aX2 = aXCal2*Xmf; aY2 = aYCal2*Ymf; aZ2 = aZCal2*Zmf;
      }
      else {
        //Rotate the second reading by Beta and Gamma
        float mm;
        // Same formulas as in calcAngle, applied to the step 2 reading.
        mm=(float) (aXCal2*Xmf*Math.cos(Beta/180*Math.PI)+aYCal2*Ymf*Math.sin(Beta/180*Math.PI));
        aZ2 = (float) (aZCal2*Zmf*Math.cos(Gamma/180*Math.PI)+mm*Math.sin(Gamma/180*Math.PI));
        aX2 = (float) (aZCal2*Zmf*Math.cos((Gamma+90)/180*Math.PI)+mm*Math.cos(Gamma/180*Math.PI));
        aY2 = (float) (aXCal2*Xmf*Math.cos((Beta+90)/180*Math.PI)+aYCal2*Ymf*Math.sin((Beta+90)/180*Math.PI));
        if (Gamma>90) {
          float temp=aX2;
          aX2=aY2;
          aY2=temp;
        }
        
      }
      // Epsilon is 90 minus the direction of the rotated upright reading. Example: rotated (0,
      // 9.8) has direction 90, giving Epsilon 0.
      Epsilon = calcAng(aX2,aY2);
      Epsilon = 90 - Epsilon;
      if (Epsilon < -180) Epsilon = Epsilon+360;
      if (Epsilon > 180) Epsilon = Epsilon-360;
    // The new Beta, Gamma and Epsilon take effect at the next calcAngle and are saved in onPause.
    calcalcs = false;
  }
  
  /** OTHER FUNCTIONS */ 
  
  
  private void init_paints() {
    
    // Runs on the load thread after init_graphics, since every text size here comes from it.
    p_CALcompleteText = new Paint();           //Calibration complete / Clear Cal text
    p_CALcompleteText.setColor(Color.argb(255, 255, 255, 255));
    p_CALcompleteText.setTextSize((int) CALCompleteTextSize);
    String checkSize = "Calibration Complete ";
    // Half the label's measured width, later subtracted from a centre x to centre the label.
    CALCompleteTextOffset = 0.5f*p_CALcompleteText.measureText(checkSize);
    
    p_ClearCALText = new Paint();
    p_ClearCALText.setColor(Color.argb(255, 255, 255, 255));
    p_ClearCALText.setTextSize((int) ClearCALTextSize);
    checkSize = "Clear CAL";
    ClearCALTextOffset = 0.5f*p_ClearCALText.measureText(checkSize);
    
    p_ClearCALText_h = new Paint();
    p_ClearCALText_h.setColor(Color.argb(255, 50, 255, 200));
    p_ClearCALText_h.setTextSize((int) ClearCALTextSize);
    
    p_CAL_Title = new Paint();             //Calibration Title
    p_CAL_Title.setColor(Color.argb(255, 200, 255, 200));
    p_CAL_Title.setTextSize((int) CALTitleTextSize);
    
    p_cancelText = new Paint();           //Cancel text
    p_cancelText.setColor(Color.argb(255, 255, 255, 255));
    p_cancelText.setTextSize((int) CancelTextSize);
    checkSize = "Cancel";
    CancelTextOffset = 0.5f*p_cancelText.measureText(checkSize);
    
    p_cancelText_h = new Paint();         //Cancel text Highlighted    
    p_cancelText_h.setColor(Color.argb(255, 50, 255, 200));
    p_cancelText_h.setTextSize((int) CancelTextSize);
    
    p_clear = new Paint();
    p_clear.setColor(Color.argb(255, 0, 25, 50));
    
    p_cancel = new Paint();
    p_cancel.setColor(Color.argb(255, 0, 50, 75));
    
    p_clear_h = new Paint();
    p_clear_h.setColor(Color.argb(255, 25, 80, 120));
    
    p_cancel_h = new Paint();
    p_cancel_h.setColor(Color.argb(255, 25, 80, 120));
    
    p_fadeintocal = new Paint();
    p_fadeintocal.setColor(Color.argb(255, 0, 0, 0));
    
    p_ProgressRing = new Paint();
    p_ProgressRing.setColor(Color.argb(255, 0, 150, 255));
    p_ProgressRing.setStrokeWidth(5);
    
    p_CALText_h = new Paint();
    p_CALText_h.setColor(Color.argb(255, 255, 200, 25));
    p_CALText_h.setTextSize((int) CALTextSize);
    
    p_CALText_nh = new Paint();
    p_CALText_nh.setColor(Color.argb(255, 70, 70, 70));
    p_CALText_nh.setTextSize((int) CALTextSize);
    
    p_CALText_b = new Paint();
    p_CALText_b.setColor(Color.argb(255, 25, 25, 45));
    p_CALText_b.setTextSize((int) CALTextSize);
    
    p_dividingline = new Paint();
    p_dividingline.setColor(Color.argb(255, 245, 135, 20));
    p_dividingline.setStrokeWidth(2);
    
    p_CrossHair = new Paint();
    p_CrossHair.setColor(Color.argb(205, 225, 225, 20));
    p_CrossHair.setStrokeWidth(1);
    
    p_CrossHair_hl = new Paint();
    p_CrossHair_hl.setColor(Color.argb(155, 205, 205, 20));
    p_CrossHair_hl.setStrokeWidth(3);
    
    p_RollGaugeText = new Paint();
    p_RollGaugeText.setColor(Color.argb(255,255,50,50));
    p_RollGaugeText.setTextSize((int) RollGaugeTextSize);
    
    p_RollGaugeText2 = new Paint();
    p_RollGaugeText2.setColor(Color.argb(255,255,50,50));
    p_RollGaugeText2.setTextSize((int) RollGaugeTextSize2);
        
    p_PitchGaugeText = new Paint();
    p_PitchGaugeText.setColor(Color.argb(255,230,230,0));
    p_PitchGaugeText.setTextSize((int) PitchGaugeTextSize);
    
    p_PitchGaugeText2 = new Paint();
    p_PitchGaugeText2.setColor(Color.argb(255,230,230,0));
    p_PitchGaugeText2.setTextSize((int) PitchGaugeTextSize2);
    
    p_GaugeText = new Paint();
    p_GaugeText.setColor(Color.argb(255,150,0,0));
    p_GaugeText.setTextSize((int) GaugeTextSize);
    
    p_GaugeTextP = new Paint();
    p_GaugeTextP.setColor(Color.argb(255,130,130,0));
    p_GaugeTextP.setTextSize((int) GaugeTextSize);
 
    p_GaugeMajorTick = new Paint();
    p_GaugeMajorTick.setColor(Color.argb(255,200,0,0));
    p_GaugeMajorTick.setStrokeWidth(3);
    
    p_GaugeMajorTickP = new Paint();
    p_GaugeMajorTickP.setColor(Color.argb(255,180,180,0));
    p_GaugeMajorTickP.setStrokeWidth(3);
    
    p_GaugeMidTick = new Paint();
    p_GaugeMidTick.setColor(Color.argb(255,100,100,100));
    p_GaugeMidTick.setStrokeWidth(2);
    
    p_GaugeMinorTick = new Paint();
    p_GaugeMinorTick.setColor(Color.argb(255,100,100,100));
    p_GaugeMinorTick.setStrokeWidth(1);
    
    p_RollCenterMarker = new Paint();
    p_RollCenterMarker.setColor(Color.argb(255,150,100,110));
    p_RollCenterMarker.setStrokeWidth(3);
    
    p_PitchCenterMarker = new Paint();
    p_PitchCenterMarker.setColor(Color.argb(255,150,120,100));
    p_PitchCenterMarker.setStrokeWidth(3);
    
    p_RingRotationText = new Paint();
    p_RingRotationText.setColor(Color.argb(255, 230, 230, 200));
    p_RingRotationText.setTextSize((int)RotationTextSize);
    // FILL_AND_STROKE fills and outlines each glyph, drawing slightly heavier text than fill
    // alone.
    p_RingRotationText.setStyle(Paint.Style.FILL_AND_STROKE);
    
    p_RingRotationText2 = new Paint();
    p_RingRotationText2.setColor(Color.argb(255, 230, 230, 200));
    p_RingRotationText2.setTextSize((int)RotationTextSize2);
    p_RingRotationText2.setStyle(Paint.Style.FILL_AND_STROKE);
    
    p_RingHeadingText = new Paint();
    p_RingHeadingText.setColor(Color.argb(255, 140, 230, 150));
    p_RingHeadingText.setTextSize((int)HeadingTextSize);
    p_RingHeadingText.setStyle(Paint.Style.FILL_AND_STROKE);
    
    p_RingHeadingText2 = new Paint();
    p_RingHeadingText2.setColor(Color.argb(255, 220, 230, 220));
    p_RingHeadingText2.setTextSize((int)HeadingTextSize2);
    p_RingHeadingText2.setStyle(Paint.Style.FILL_AND_STROKE);
    
    p_RingHeadingText2b = new Paint();
    p_RingHeadingText2b.setColor(Color.argb(255, 120, 150, 220));
    p_RingHeadingText2b.setTextSize((int)HeadingTextSize2);
    p_RingHeadingText2b.setStyle(Paint.Style.FILL_AND_STROKE);
    
    p_RingHeadingText3 = new Paint();
    p_RingHeadingText3.setColor(Color.argb(255, 200, 70, 70));
    p_RingHeadingText3.setTextSize((int)HeadingTextSize3);
    p_RingHeadingText3.setStyle(Paint.Style.FILL_AND_STROKE);
    
    p_RingHeadingText5 = new Paint();
    p_RingHeadingText5.setColor(Color.argb(255, 200, 140, 120));
    p_RingHeadingText5.setTextSize((int)HeadingTextSize5);
    p_RingHeadingText5.setStyle(Paint.Style.FILL_AND_STROKE);
    
    p_RingHeadingText6 = new Paint();
    p_RingHeadingText6.setColor(Color.argb(255, 90, 120, 200));
    p_RingHeadingText6.setTextSize((int)HeadingTextSize5);
    p_RingHeadingText6.setStyle(Paint.Style.FILL_AND_STROKE);
        
    p_MagneticText1 = new Paint();
    p_MagneticText1.setColor(Color.argb(255, 250, 100, 100));
    p_MagneticText1.setTextSize((int)MagneticTextSize1);
    p_MagneticText1.setStyle(Paint.Style.FILL_AND_STROKE);
    
    p_MagneticText2 = new Paint();
    p_MagneticText2.setColor(Color.argb(255, 100, 250, 100));
    p_MagneticText2.setTextSize((int)MagneticTextSize2);
    p_MagneticText2.setStyle(Paint.Style.FILL_AND_STROKE);
    
    p_MagneticText3 = new Paint();
    p_MagneticText3.setColor(Color.argb(255, 220, 220, 220));
    p_MagneticText3.setTextSize((int)MagneticTextSize3);
    p_MagneticText3.setStyle(Paint.Style.FILL_AND_STROKE);
    
    p_MagneticText4 = new Paint();
    p_MagneticText4.setColor(Color.argb(255, 220, 220, 220));
    p_MagneticText4.setTextSize((int)MagneticTextSize4);
    p_MagneticText4.setStyle(Paint.Style.FILL_AND_STROKE);
    
    p_LocationText1 = new Paint();
    p_LocationText1.setColor(Color.argb(255, 180, 140, 80));
    p_LocationText1.setTextSize((int)LocationTextSize);
    p_LocationText1.setStyle(Paint.Style.FILL_AND_STROKE);
    
    p_LocationText1b = new Paint();
    p_LocationText1b.setColor(Color.argb(255, 120, 220, 200));
    p_LocationText1b.setTextSize((int)LocationTextSize);
    p_LocationText1b.setStyle(Paint.Style.FILL_AND_STROKE);
    
    p_LocationText1c = new Paint();
    p_LocationText1c.setColor(Color.argb(255, 120, 220, 120));
    p_LocationText1c.setTextSize((int)LocationTextSize);
    p_LocationText1c.setStyle(Paint.Style.FILL_AND_STROKE);
    
    p_LocationText2 = new Paint();
    p_LocationText2.setColor(Color.argb(255, 220, 220, 220));
    p_LocationText2.setTextSize((int)LocationTextSize2);
    p_LocationText2.setStyle(Paint.Style.FILL_AND_STROKE);
    
    p_LocationText3 = new Paint();
    p_LocationText3.setColor(Color.argb(255, 230, 200, 120));
    p_LocationText3.setTextSize((int)LocationTextSize2);
    p_LocationText3.setStyle(Paint.Style.FILL_AND_STROKE);
 
    // One ColorMatrix is reused; reset clears it before each hue rotation.
    ColorMatrix cm = new ColorMatrix();
    cm.reset();
    //rotate the hue
    cm.setRotate(1, 90);
    //create a ColorMatrixColorFilter based on cm
    ColorMatrixColorFilter bluefilter = new ColorMatrixColorFilter(cm);
   
    // setRotate(1, 90) turns colours 90 degrees about the green axis.
    p_Info_hl = new Paint();
    p_Info_hl.setColorFilter(bluefilter);
    // Alpha 100 draws the highlighted icon partly transparent over the background.
    p_Info_hl.setAlpha(100);

    cm.reset();
    //rotate the hue
    cm.setRotate(0, 90);
    //create a ColorMatrixColorFilter based on cm
    ColorMatrixColorFilter orangefilter = new ColorMatrixColorFilter(cm);
   
    // setRotate(0, 90) turns colours 90 degrees about the red axis.
    p_SLButtons_hl = new Paint();
    p_SLButtons_hl.setColorFilter(orangefilter);
    
    p_OL_Text = new Paint();
    p_OL_Text.setColor(Color.argb(255, 222,222,222));
    // Overlay text is half a row high.
    p_OL_Text.setTextSize(OL_Options_TextSze);
    p_OL_Text.setStyle(Paint.Style.FILL_AND_STROKE);
    
    p_OL_Text_dis = new Paint();
    // Disabled rows are drawn grey at alpha 105.
    p_OL_Text_dis.setColor(Color.argb(105, 150,150,150));
    p_OL_Text_dis.setTextSize(OL_Options_TextSze);
    p_OL_Text_dis.setStyle(Paint.Style.FILL_AND_STROKE);

    p_OL_Text_hl = new Paint();
    p_OL_Text_hl.setColor(Color.argb(255, 55,250,210));
    p_OL_Text_hl.setTextSize(OL_Options_TextSze);
    p_OL_Text_hl.setStyle(Paint.Style.FILL_AND_STROKE);

    p_OL_Background = new Paint();
    p_OL_Background.setColor(Color.argb(235, 100, 192, 155));
    p_OL_Background.setStyle(Paint.Style.FILL_AND_STROKE);

    p_OL_Text_Arrow = new Paint();
    p_OL_Text_Arrow.setColor(Color.argb(255, 222,222,222));
    p_OL_Text_Arrow.setTextSize(OL_Options_TextSze*0.75f);
    // The arrow glyph is drawn at three quarters of the text size.
    p_OL_Text_Arrow.setStyle(Paint.Style.STROKE);

    p_OL_Text_Arrow_hl = new Paint();
    p_OL_Text_Arrow_hl.setColor(Color.argb(255, 55,250,210));
    p_OL_Text_Arrow_hl.setTextSize(OL_Options_TextSze*0.75f);
    p_OL_Text_Arrow_hl.setStyle(Paint.Style.STROKE);
    
    p_OLLine = new Paint();
    p_OLLine.setColor(Color.argb(200, 60, 150, 110));
    p_OLLine.setStrokeWidth(1);
    p_OLLine.setStyle(Paint.Style.STROKE);
    
    p_SL_LocationText = new Paint();
    p_SL_LocationText.setColor(Color.argb(255, 220, 220, 220));
    p_SL_LocationText.setTextSize((int)SL_LocationTextSize);
    p_SL_LocationText.setStyle(Paint.Style.FILL_AND_STROKE);
    
  }

	/**
	 * Counts loading steps up to 32; the drawing thread reads it for the loading ring.
	 */
	int loadingprogress=0;

    /**
     * Built by generateBitmaps at the sizes init_graphics computed, so they are drawn at their own
     * pixel size without further scaling.
     */
    Bitmap bm_magneedle, bm_northneedle,bm_bubble_be,bm_ring,
		bm_greentick, bm_levelbackground_be, bm_bubbletop_be, 
		bm_cal_button,bm_cal_button_d,bm_cal_button_h,bm_cal_flat_tablet,bm_cal_perp_tablet,bm_worldmap,
		bm_magnet, bm_magnet_hl, bm_location, bm_location_hl,bm_heading,bm_heading_hl,bm_angle,bm_angle_hl,
		bm_settings,bm_info,bm_set,bm_from_gps,bm_from_network,bm_cancel,bm_gauge_top,bm_done;
	
	/**
	 * The roll gauge's width and height, also the size of the shared gauge cover bitmap, and the
	 * ring's diameter.
	 */
	float RollGauge_Width,
        RollGauge_Height,
        Ring_Width;
	
	// Decodes and scales every bitmap, counting each step in loadingprogress
	private void generateBitmaps(){
		//Generate cal button bitmaps
		bm_cal_button = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				getResources(), R.drawable.cal_button_nh), (int)CALButtonSize*2,
				(int)CALButtonSize*2, true);
		// createScaledBitmap with filter true smooths the resize; (int)CALButtonSize*2 casts
		// before doubling, so the size is twice the whole-pixel radius.
		loadingprogress++;
		bm_cal_button_h = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				getResources(), R.drawable.cal_button_h), (int)CALButtonSize*2,
				(int)CALButtonSize*2, true);
		loadingprogress++;
		bm_cal_button_d = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				getResources(), R.drawable.cal_button_d), (int)CALButtonSize*2,
				(int)CALButtonSize*2, true);
		loadingprogress++;
		bm_greentick = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				getResources(), R.drawable.green_tick), (int)GreenTickSize*2,
				(int)GreenTickSize*2, true);
		loadingprogress++;
		bm_cal_flat_tablet = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				getResources(), R.drawable.flat_tablet), (int)(LEVEL_Width*0.6f),
				(int)(LEVEL_Width*0.4f), true);
		loadingprogress++;
		bm_cal_perp_tablet = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				getResources(), R.drawable.perp_tablet), (int)(LEVEL_Width*0.6f),
				(int)(LEVEL_Width*0.4f), true);
		loadingprogress++;
		bm_levelbackground_be = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				getResources(), R.drawable.background), (int)LEVEL_Width,	
				(int)LEVEL_Height, true);
		loadingprogress++;
		
		loadingprogress++;
		
		bm_bubble_be = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				getResources(), R.drawable.bubble_be), (int)BubbleBeSize*2,
				(int)BubbleBeSize*2, true);
		loadingprogress++;
		bm_bubbletop_be = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				getResources(), R.drawable.be_top), (int)BubbleTopBeSize*2,
				(int)BubbleTopBeSize*2, true);
		loadingprogress++;

		// The gauge cover is made in the roll gauge's wide, short shape; the pitch gauge draws the
		// same bitmap turned 90 degrees by matrixPitchGauge.
		bm_gauge_top = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				getResources(), R.drawable.gauge_top), (int)RollGauge_Width,
				(int)RollGauge_Height, true);
		loadingprogress++;
		bm_magneedle=Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
        		getResources(), R.drawable.magneedle), (int)Needle_Width,
        		(int)Needle_Height, true);
        loadingprogress++;
        bm_northneedle = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
        	    	getResources(), R.drawable.northneedle), (int)Needle_Width,
        	    	(int)Needle_Height, true);
        loadingprogress++;    
        bm_ring = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
            	getResources(), R.drawable.ring), (int)Ring_Width,
            	(int)Ring_Height, true);
        loadingprogress++;  
        bm_magnet = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
            	getResources(), R.drawable.magnet), (int)Button_Width,
            	(int)Button_Height, true);
        loadingprogress++; 
        bm_magnet_hl = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
            	getResources(), R.drawable.magnet_hl), (int)Button_Width,
            	(int)Button_Height, true);
        loadingprogress++;   
        bm_location = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
            	getResources(), R.drawable.location), (int)Button_Width,
            	(int)Button_Height, true);
        loadingprogress++;   
        bm_location_hl = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
            	getResources(), R.drawable.location_hl), (int)Button_Width,
            	(int)Button_Height, true);
        loadingprogress++; 
        bm_heading = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
            	getResources(), R.drawable.heading), (int)Button_Width,
            	(int)Button_Height, true);
        loadingprogress++; 
        bm_heading_hl = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
            	getResources(), R.drawable.heading_hl), (int)Button_Width,
            	(int)Button_Height, true);
        loadingprogress++; 
        bm_angle = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
            	getResources(), R.drawable.angle), (int)Button_Width,
            	(int)Button_Height, true);
        loadingprogress++; 
        bm_angle_hl = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
            	getResources(), R.drawable.angle_hl), (int)Button_Width,
            	(int)Button_Height, true);
        loadingprogress++; 
        bm_settings = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
            	getResources(), R.drawable.settings), (int)Button_Settings_Width,
            	(int)Button_Settings_Height, true);
        loadingprogress++; 
        bm_info = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
            	getResources(), R.drawable.info1), (int)Button_Info_Width,
            	(int)Button_Info_Height, true);
        loadingprogress++; 
        // The world map is scaled to exactly the map rectangle, so touch conversion and crosshair
        // placement line up with it.
        bm_worldmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
            	getResources(), R.drawable.worldmap), (int)SL_WorldMap_Width,
            	(int)SL_WorldMap_Height, true);
        loadingprogress++; 
        bm_set = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
            	getResources(), R.drawable.sl_set), (int)SLButton_Set_Width,
            	(int)SLButton_Set_Height, true);
        loadingprogress++; 
        bm_from_gps = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
            	getResources(), R.drawable.sl_from_gps), (int)SLButton_From_GPS_Width,
            	(int)SLButton_From_GPS_Height, true);
        loadingprogress++; 
        bm_from_network = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
            	getResources(), R.drawable.sl_from_network), (int)SLButton_From_Network_Width,
            	(int)SLButton_From_Network_Height, true);
        loadingprogress++; 
        bm_done = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
            	getResources(), R.drawable.sl_done), (int)SLButton_Done_Width,
            	(int)SLButton_Done_Height, true);
        loadingprogress++; 
        bm_cancel = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
            	getResources(), R.drawable.sl_cancel), (int)SLButton_Cancel_Width,
            	(int)SLButton_Cancel_Height, true);
        loadingprogress++; 
	}

		/**
		 * The layout area: the largest rectangle of shape 960 by 1600 that fits the screen,
		 * centred. Nearly every position below is a fraction of it.
		 */
		float LEVEL_Top,LEVEL_Left,LEVEL_Width,LEVEL_Height;
		
		float DialRingSize,DialBackgroundSize,DialPointerSize;
		float CALButtonSize,GreenTickSize;
		float ZeroButtonSize,ResetButtonSize;
		float GreenTickCenterX,GreenTickCenterY,GreenTick2CenterX,GreenTick2CenterY;
		float BubbleBeCenterX,BubbleBeCenterY,BubbleBeSize,BubbleBeDivSize,BubbleTopBeSize;
		/**
		 * Needle and ring share the centre Needle_CenterX and Needle_CenterY, the middle of the
		 * bottom square of the layout.
		 */
		float Needle_CenterX,Needle_CenterY,Needle_HalfWidth,Needle_HalfHeight,Needle_Width,Needle_Height;
		float PauseButtonCenterX,PauseButtonCenterY,LockButtonCenterX,LockButtonCenterY,LockButtonSize;
		float PauseButtonSize;
		float BottomLevelCenterX, BottomLevelCenterY, BottomLevel_Width,BottomLevel_Height;
		float TopLevelCenterX, TopLevelCenterY, TopLevel_Width,TopLevel_Height;
		float PitchGauge_Left,PitchGauge_Top,PitchGauge_Width,PitchGauge_Height;
		float RollGauge_Left,RollGauge_Top;
		float RollGaugeTextCenterX,RollGaugeTextCenterY;
		
		float LocationTextX1,LocationTextY1,LocationTextY2,LocationTextY3,LocationTextY4,LocationTextY5;
		float SL_Latitude_TextX,SL_Latitude_TextY,SL_Longitude_TextX,SL_Longitude_TextY;
		float SL_Elevation_TextX,SL_Elevation_TextY,SL_MagDec_TextX,SL_MagDec_TextY;
		float HeadingTextCenterX,HeadingTextCenterY,HeadingTextCenterX2,HeadingTextCenterY2,HeadingTextCenterX3,HeadingTextCenterY3;
		float HeadingTextCenterX5,HeadingTextCenterY5;
		float RotationTextCenterX,RotationTextCenterY;
		float MagneticTextX1,MagneticTextX2,MagneticTextX3,MagneticTextX4;
		float MagneticTextY1,MagneticTextY2,MagneticTextY3,MagneticTextY4;
		
		float DialTextSize,DialText2Size,CALCompleteTextSize;

		float CALCompleteCenterX, CALCompleteCenterY;
		
		float Button_Heading_Top,Button_Heading_Left;
		float Button_Location_Top,Button_Location_Left;
		float Button_Angle_Top,Button_Angle_Left;
		
		/**
		 * Options overlay geometry: OL_Options_Top is the bottom edge of the six-row list, and
		 * each submenu's top is placed level with its row.
		 */
		float OL_Options_Left,OL_Options_Top,OL_Options_Width,OL_Options_TextStartX,OL_Options_TextSze;
		
		float OL_Bubble_Left,OL_Bubble_Top,OL_Bubble_Width,OL_Bubble_PixelsPerRow,OL_Bubble_TextStartX;
		float OL_Needle_Left,OL_Needle_Top,OL_Needle_Width,OL_Needle_PixelsPerRow,OL_Needle_TextStartX;
		float OL_Location_Left,OL_Location_Top,OL_Location_Width,OL_Location_PixelsPerRow,OL_Location_TextStartX;
		float OL_SetManualLocation_Left,OL_SetManualLocation_Top,OL_SetManualLocation_Width,OL_SetManualLocation_PixelsPerRow,OL_SetManualLocation_TextStartX;

		float OL_Heading_Left,OL_Heading_Top,OL_Heading_Width,OL_Heading_PixelsPerRow,OL_Heading_TextStartX;

		float OL_Coordinates_Left,OL_Coordinates_Top,OL_Coordinates_Width,OL_Coordinates_PixelsPerRow,OL_Coordinates_TextStartX;

		float OL_MagNorth_Left,OL_MagNorth_Top,OL_MagNorth_Width,OL_MagNorth_PixelsPerRow,OL_MagNorth_TextStartX;
		
		// init_graphics resets these, so they must exist before it runs
		Matrix compassNeedle = new Matrix();
		Matrix ringMatrix = new Matrix();
		Matrix matrix_cal1 = new Matrix(), matrix_cal2 = new Matrix();
		Matrix matrix_gt1 = new Matrix(), matrix_gt2 = new Matrix();
		Matrix matrixPitchGauge = new Matrix();
		
	 	/**
	 	 * Computes every position and size from the screen size, scaled from a 960 by 1600 design.
	 	 * It runs once on the load thread and must finish before init_paints and generateBitmaps,
	 	 * which read its results.
	 	 */
	 	private void init_graphics() 
		{   

			// Fits by the tighter side. Example 1080 by 1920: 1920/1600 = 1.2 is not below
			// 1080/960 = 1.125, so the width fills: LEVEL_Width 1080, LEVEL_Height 1800, LEVEL_Top
			// 60. A 1200 by 1600 screen is height bound: 960 wide at left 120.
			if ( (DISPLAY_Height/1600.0f) < (DISPLAY_Width/960.0f) )
			{
				LEVEL_Top=0;
				LEVEL_Height= DISPLAY_Height;
				LEVEL_Width = ((float)DISPLAY_Height/1600.0f)*960.0f;
				LEVEL_Left = (DISPLAY_Width-LEVEL_Width)*0.5f;
			}
			else
			{
				LEVEL_Left=0;
				LEVEL_Width= (float)DISPLAY_Width;
				LEVEL_Height = ((float)DISPLAY_Width/960.0f)*1600.0f;
				LEVEL_Top  = (DISPLAY_Height-LEVEL_Height)*0.5f;
			}
			
			DialBackgroundSize = (int)(LEVEL_Width/1.6f) / 2.0f;
			DialRingSize = (int)((LEVEL_Width*1112)/1600) / 2.0f;
			
			// Centre of the bottom square. Example: LEVEL_Top 60, height 1800 and width 1080 put
			// it at y = 60 + 1800 - 540 = 1320.
			Needle_CenterX = LEVEL_Left+ ((int)LEVEL_Width * 0.5f);
			Needle_CenterY = LEVEL_Top+LEVEL_Height-  (int)LEVEL_Width * 0.5f ;

			// The needle image is 10% of the layout width wide and 80% tall.
			Needle_HalfWidth= (int)LEVEL_Width * 0.05f ;
			Needle_Width  = Needle_HalfWidth + Needle_HalfWidth ;  
			Needle_HalfHeight = (int)LEVEL_Width * 0.4f;
			Needle_Height = Needle_HalfHeight + Needle_HalfHeight ;
		
			// The ring fills the full width, so its diameter equals LEVEL_Width.
			Ring_HalfHeight = Ring_HalfWidth = (int)LEVEL_Width * 0.50f;
			Ring_Width = Ring_HalfWidth + Ring_HalfWidth;
			Ring_Height = Ring_HalfHeight + Ring_HalfHeight;
			
			
			DialPointerSize = DialRingSize;

			// CAL buttons and green ticks share one radius, half of 322/1600 of the width.
			ZeroButtonSize = (int)((LEVEL_Width * 322)/1600) / 2.0f;
			
			CALButtonSize = ZeroButtonSize;
			ResetButtonSize = ZeroButtonSize;
			GreenTickSize = ZeroButtonSize;
			
		
			
			// Text settings
			
			DialTextSize =(int)(LEVEL_Width * 0.11f);
			DialText2Size =(int)(LEVEL_Width * 0.045f);
			CALCompleteTextSize =(int)(LEVEL_Width * 0.12f);
			RollGaugeTextSize2 = (int)(LEVEL_Width * 0.05f);
			RollGaugeTextSize = (int)(LEVEL_Width * 0.07f);
			PitchGaugeTextSize = (int)(LEVEL_Width * 0.07f);
			PitchGaugeTextSize2 = (int)(LEVEL_Width * 0.05f);

			
			BubbleBeCenterX = Needle_CenterX ;
			BubbleBeCenterY = Needle_CenterY  ;
	
			ResetButtonSize = ZeroButtonSize * 0.6f;
			
			// Gauge labels start at 4% of the width and shrink toward the gauge ends.
			GaugeTextSize	= (int)(LEVEL_Width*0.04f);
			CALTextSize 	= (int)(LEVEL_Width*0.06f);
	
			
			CALCompleteCenterX = LEVEL_Left+ ((int)LEVEL_Width * 0.5f);
			CALCompleteCenterY = LEVEL_Top+ ((int)LEVEL_Height * 0.5f);
			
			// The pitch gauge is a vertical strip on the right, 12.5% of the width wide and a
			// quarter of the height tall.
			PitchGauge_Left = 		LEVEL_Left + (int)((float)LEVEL_Width*725/960);
			PitchGauge_Top = 		LEVEL_Top  + (int)((float)LEVEL_Height*150/1600);
			PitchGauge_Width = 		(int)(LEVEL_Width * 0.125f);
			PitchGauge_Height = 	(int)(LEVEL_Height * 0.25f);
			
			RollGauge_Left = 		LEVEL_Left + (int)((float)LEVEL_Width*125/960);
			RollGauge_Top = 		LEVEL_Top  + (int)((float)LEVEL_Height*420/1600);
			// The roll gauge is the same strip lying flat on the left, which is why its width and
			// height are the pitch gauge's swapped.
			RollGauge_Width =		PitchGauge_Height;
			RollGauge_Height =		PitchGauge_Width;
			
			PitchGaugeTextCenterX = LEVEL_Left + (int)((float)LEVEL_Width*620/960);
			PitchGaugeTextCenterY = LEVEL_Top + (int)((float)LEVEL_Height*280/1600);
		
			RollGaugeTextCenterX = LEVEL_Left + (int)((float)LEVEL_Width*210/960);
			RollGaugeTextCenterY = LEVEL_Top + (int)((float)LEVEL_Height*380/1600);

			//Bubbles
			float fBC = 1.22f;
			// Bubble sizes are multiplied by 1.22 after integer truncation.
			BubbleBeSize = (int)((LEVEL_Width*75)/1600) * fBC;
			BubbleBeDivSize = (int)((LEVEL_Width*100)/1600) * fBC;
			BubbleTopBeSize = (int)((LEVEL_Width*500)/1600) * fBC;
			
			BottomLevelCenterY = TopLevelCenterY =      LEVEL_Top + (int)(LEVEL_Height * 0.19791667f);
			TopLevelCenterX = LEVEL_Left + (int)(LEVEL_Width * 0.73437494f);
			BottomLevelCenterX =       LEVEL_Left + (int)(LEVEL_Width * 0.265625f);
			
			
			BottomLevel_Height = TopLevel_Width = (int)(LEVEL_Width * (150.0f/1600.0f));
			BottomLevel_Width = TopLevel_Height = (int)(LEVEL_Width * (500.0f/1600.0f));
			
			// Clear CAL and Cancel share the bottom strip, Cancel on the left and Clear CAL on the
			// right.
			ClearCAL_Top 	= 	LEVEL_Top 	+ (int)LEVEL_Height * 0.91f;
			ClearCAL_Left 	= 	LEVEL_Left 	+ (int)LEVEL_Width * 0.55f;
			
			ClearCAL_Height	= 	(int)LEVEL_Height * 0.08f;
			ClearCAL_Width	= 	(int)LEVEL_Width * 0.4f;
			
			Cancel_Top 	= 	LEVEL_Top 	+ (int)LEVEL_Height * 0.91f;
			Cancel_Left 	= 	LEVEL_Left 	+ (int)LEVEL_Width * 0.05f;
			
			Cancel_Height	= 	(int)LEVEL_Height * 0.08f;
			Cancel_Width	= 	(int)LEVEL_Width * 0.4f;

						
			ClearCALTextSize 	= (int)(LEVEL_Width * 0.055f);
			CALTitleTextSize	= (int)(LEVEL_Width * 0.07f);
			CancelTextSize		= (int)(LEVEL_Width * 0.06f);
						
			// CAL 1,2
			CAL1ButtonCenterY = 		LEVEL_Top + (int)((float)LEVEL_Height * (0.39f));
			// CAL1 sits beside the flat-tablet picture and CAL2 beside the upright one; the green
			// ticks and progress rings sit higher, at 0.24 and 0.64 of the height.
			CAL1ButtonCenterX = 		LEVEL_Left + (int)((float)LEVEL_Width * (0.8f));
			CAL2ButtonCenterY =  		LEVEL_Top + (int)((float)LEVEL_Height * (0.79f));
			CAL2ButtonCenterX =  		LEVEL_Left + (int)((float)LEVEL_Width* (0.8f));
			GreenTickCenterY =   		LEVEL_Top + (int)((float)LEVEL_Height * (3.84f/16.0f));
			GreenTickCenterX =   		LEVEL_Left + (int)((float)LEVEL_Width* (0.8f));
			GreenTick2CenterY =   		LEVEL_Top + (int)((float)LEVEL_Height * (10.24f/16.0f));
			GreenTick2CenterX =   		LEVEL_Left + (int)((float)LEVEL_Width* (0.8f));
			
			PauseButtonSize =  LockButtonSize = (int)(LEVEL_Width * (100.0f/1600.0f));
			
			LockButtonCenterY =  LEVEL_Top + (int)((float)LEVEL_Height * (68.0f/96.0f));
			LockButtonCenterX =  LEVEL_Left + (int)((float)LEVEL_Width* (58.0f/64.0f));
		
			PauseButtonCenterY =  LEVEL_Top + (int)((float)LEVEL_Height * (78.0f/96.0f));
			PauseButtonCenterX =  LEVEL_Left + (int)((float)LEVEL_Width* (56.0f/64.0f));
		
			// Fixed matrices translate the round bitmaps so their centres fall on the computed
			// centres.
			matrix_cal1.reset();
			matrix_cal1.postTranslate(CAL1ButtonCenterX-CALButtonSize,CAL1ButtonCenterY-CALButtonSize);
		
			matrix_cal2.reset();
			matrix_cal2.postTranslate(CAL2ButtonCenterX-CALButtonSize,CAL2ButtonCenterY-CALButtonSize);
			
			matrix_gt1.reset();
			matrix_gt1.postTranslate(GreenTickCenterX-GreenTickSize,GreenTickCenterY-GreenTickSize);
		
			matrix_gt2.reset();
			matrix_gt2.postTranslate(GreenTick2CenterX-GreenTickSize,GreenTick2CenterY-GreenTickSize);
			
			// Rotates the gauge cover 90 degrees about its corner, which puts it left of the
			// origin, then shifts it right by the pitch gauge width so it covers PitchGauge_Left
			// to PitchGauge_Left + PitchGauge_Width.
			matrixPitchGauge.reset();
			matrixPitchGauge.postRotate(90,0,0);
			matrixPitchGauge.postTranslate(PitchGauge_Left+PitchGauge_Width,PitchGauge_Top);
			
			RotationTextSize = (int)(LEVEL_Width * (0.08f));
			RotationTextSize2 = (int)(LEVEL_Width * (0.12f));
			RotationTextCenterX = LEVEL_Left + (int)((float)LEVEL_Width * (480f/960f));
			RotationTextCenterY = LEVEL_Top + (int)((float)LEVEL_Height * (470f/1600f));

			LocationTextSize = (int)(LEVEL_Width * (0.067f));
			LocationTextSize2 = (int)(LEVEL_Width * (0.057f));
			LocationTextX1 = LEVEL_Left+ (int)((float)LEVEL_Width * (100f/960f));
			LocationTextY1 = LEVEL_Top + (int)((float)LEVEL_Height * (215f/1600f));
			LocationTextY2 = LEVEL_Top + (int)((float)LEVEL_Height * (295f/1600f));
			LocationTextY3 = LEVEL_Top + (int)((float)LEVEL_Height * (375f/1600f));
			LocationTextY4 = LEVEL_Top + (int)((float)LEVEL_Height * (455f/1600f));
			LocationTextY5 = LEVEL_Top + (int)((float)LEVEL_Height * (535f/1600f));
			
			HeadingTextSize = (int)(LEVEL_Width * (0.09f));
			HeadingTextSize2 = (int)(LEVEL_Width * (0.18f));
			HeadingTextSize3 = (int)(LEVEL_Width * (0.12f));
			HeadingTextSize5 = (int)(LEVEL_Width * (0.08f));
			
			HeadingTextCenterX = LEVEL_Left + (int)((float)LEVEL_Width * (300f/960f));
			HeadingTextCenterY = LEVEL_Top + (int)((float)LEVEL_Height * (300f/1600f));
			HeadingTextCenterX2 = LEVEL_Left + (int)((float)LEVEL_Width * (480f/960f));
			HeadingTextCenterY2 = LEVEL_Top + (int)((float)LEVEL_Height * (500f/1600f));
			HeadingTextCenterX3 = LEVEL_Left + (int)((float)LEVEL_Width * (740f/960f));
			HeadingTextCenterY3 = LEVEL_Top + (int)((float)LEVEL_Height * (290f/1600f));
			HeadingTextCenterX5 = LEVEL_Left + (int)((float)LEVEL_Width * (30f/960f));
			HeadingTextCenterY5 = LEVEL_Top + (int)((float)LEVEL_Height * (220f/1600f));

			MagneticTextX1 = LEVEL_Left + (int)((float)LEVEL_Width * (480f/960f));
			MagneticTextX2 = LEVEL_Left + (int)((float)LEVEL_Width * (480f/960f));
			MagneticTextX3 = LEVEL_Left + (int)((float)LEVEL_Width * (480f/960f));
			MagneticTextX4 = LEVEL_Left + (int)((float)LEVEL_Width * (480f/960f));
			
			MagneticTextY1 = LEVEL_Top + (int)((float)LEVEL_Height * (225f/1600f));
			MagneticTextY2 = LEVEL_Top + (int)((float)LEVEL_Height * (400f/1600f));
			MagneticTextY3 = LEVEL_Top + (int)((float)LEVEL_Height * (470f/1600f));
			MagneticTextY4 = LEVEL_Top + (int)((float)LEVEL_Height * (520f/1600f));
			
			MagneticTextSize1 = (int)(LEVEL_Width * (0.08f));
			MagneticTextSize2 = (int)(LEVEL_Width * (0.14f));
			MagneticTextSize3 = (int)(LEVEL_Width * (0.07f));
			MagneticTextSize4 = (int)(LEVEL_Width * (0.07f));
			
		
			//Buttons
			Button_Width = (int)(LEVEL_Width * (96f/960f));
			Button_Height = (int)(LEVEL_Width * (80f/960f));
			
			// The four readout buttons start at 532/960 and step by 96/960, the button width, so
			// they touch edge to edge.
			Button_Magnet_Left = LEVEL_Left + (int)((float)LEVEL_Width * (532f/960f));
			Button_Location_Left = LEVEL_Left + (int)((float)LEVEL_Width * (628f/960f));
			Button_Heading_Left = LEVEL_Left + (int)((float)LEVEL_Width * (724f/960f));
			Button_Angle_Left = LEVEL_Left + (int)((float)LEVEL_Width * (820f/960f));
			
			Button_Magnet_Top = LEVEL_Top + (int)((float)LEVEL_Height * (40f/1600f));
			Button_Angle_Top = Button_Heading_Top = Button_Location_Top = Button_Magnet_Top;
			
			Button_Settings_Width = (int)(LEVEL_Width * (150f/960f));
			Button_Settings_Height = (int)(LEVEL_Width * (140f/960f));
			Button_Settings_Left = LEVEL_Left + (int)((float)LEVEL_Width * (24f/960f));
			Button_Settings_Top = LEVEL_Top + (int)((float)LEVEL_Height * (600f/1600f));
			
			Button_Info_Width = (int)(LEVEL_Width * (120f/960f));
			Button_Info_Height = (int)(LEVEL_Width * (140f/960f));
			Button_Info_Left = LEVEL_Left + (int)((float)LEVEL_Width * (820f/960f));
			Button_Info_Top = LEVEL_Top + (int)((float)LEVEL_Height * (600f/1600f));

			
			// Example: LEVEL_Height 1800 gives rows of 101 px and overlay text of 50.5 px.
			OL_Options_PixelsPerRow = (int)((float)LEVEL_Height * (90f/1600f));
			OL_Options_TextSze = OL_Options_PixelsPerRow * 0.5f;
						
			OL_Options_Width = OL_Options_PixelsPerRow * 3.9f;
			OL_Options_Left = LEVEL_Left+ (OL_Options_PixelsPerRow * 0.2f);
			OL_Options_TextStartX = OL_Options_TextSze;
			// The list's top lies at 750/1600 of the height, so this bottom edge is six rows
			// lower.
			OL_Options_Top = LEVEL_Top + (int)((float)LEVEL_Height * (750f/1600f)) + (OL_Options_PixelsPerRow*6);
			
			OL_Bubble_Left = OL_Options_Left + OL_Options_Width + (OL_Options_PixelsPerRow * 0.15f);
			// Each submenu's top equals the top of its row: Bubble is six rows above the bottom
			// edge, Needle five, Location four, Heading three, Coordinates two.
			OL_Bubble_Top = OL_Options_Top - (OL_Options_PixelsPerRow*6) ;
			OL_Bubble_Width = OL_Options_PixelsPerRow * 3.3f;
			OL_Bubble_PixelsPerRow = OL_Options_PixelsPerRow;
			OL_Bubble_TextStartX = OL_Bubble_Left+OL_Options_TextSze;
				
						
			OL_Needle_Left = OL_Options_Left + OL_Options_Width + (OL_Options_PixelsPerRow * 0.15f);
			OL_Needle_Top = OL_Options_Top - (OL_Options_PixelsPerRow*5) ;
			OL_Needle_Width = OL_Options_PixelsPerRow * 4.4f;
			OL_Needle_PixelsPerRow = OL_Options_PixelsPerRow;
			OL_Needle_TextStartX = OL_Needle_Left+OL_Options_TextSze;
			
			
			OL_Location_Left = OL_Options_Left + OL_Options_Width + (OL_Options_PixelsPerRow * 0.15f);
			OL_Location_Top = OL_Options_Top - (OL_Options_PixelsPerRow*4) ;
			OL_Location_Width = OL_Options_PixelsPerRow * 4.0f;
			OL_Location_PixelsPerRow = OL_Options_PixelsPerRow;
			OL_Location_TextStartX = OL_Location_Left+OL_Options_TextSze;
			
			
			
			OL_SetManualLocation_Left = OL_Location_Left + OL_Location_Width + (OL_Options_PixelsPerRow * 0.15f);
			// The Set box lies right of the Location list, one row above the bottom edge, level
			// with Manual: the Location list starts four rows up and Manual is its fourth row.
			OL_SetManualLocation_Top = OL_Options_Top - (OL_Options_PixelsPerRow*1) ;
			OL_SetManualLocation_Width = OL_Options_PixelsPerRow * 1.8f;
			OL_SetManualLocation_PixelsPerRow = OL_Options_PixelsPerRow;
			OL_SetManualLocation_TextStartX = OL_SetManualLocation_Left+OL_Options_TextSze;

			
			OL_Heading_Left = OL_Options_Left + OL_Options_Width + (OL_Options_PixelsPerRow * 0.15f);
			OL_Heading_Top = OL_Options_Top - (OL_Options_PixelsPerRow*3) ;
			OL_Heading_Width = OL_Options_PixelsPerRow * 5.2f;
			OL_Heading_PixelsPerRow = OL_Options_PixelsPerRow;
			OL_Heading_TextStartX = OL_Heading_Left+OL_Options_TextSze;
			
			OL_Coordinates_Left = OL_Options_Left + OL_Options_Width + (OL_Options_PixelsPerRow * 0.15f);
			OL_Coordinates_Top = OL_Options_Top - (OL_Options_PixelsPerRow*2) ;
			OL_Coordinates_Width = OL_Options_PixelsPerRow * 4.6f;
			OL_Coordinates_PixelsPerRow = OL_Options_PixelsPerRow;
			OL_Coordinates_TextStartX = OL_Coordinates_Left+OL_Options_TextSze;
			
			
			OL_MagNorth_Left = OL_Options_Left + OL_Options_Width + (OL_Options_PixelsPerRow * 0.15f);
			// Mag North is four rows tall, so it starts 1.5 rows above the bottom edge and runs
			// below it.
			OL_MagNorth_Top = OL_Options_Top - (OL_Options_PixelsPerRow*1.5f) ;
			OL_MagNorth_Width = OL_Options_PixelsPerRow * 4.6f;
			OL_MagNorth_PixelsPerRow = OL_Options_PixelsPerRow;
			OL_MagNorth_TextStartX = OL_MagNorth_Left+OL_Options_TextSze;
			
			
			// The world map spans the full width and half as much height, starting at the middle
			// of the layout; its 2 to 1 shape matches 360 by 180 degrees.
			SL_WorldMap_Width = LEVEL_Width;
			SL_WorldMap_Height = LEVEL_Width *0.5f;
			SL_WorldMap_Left= LEVEL_Left;
			SL_WorldMap_Top = LEVEL_Top + ((float)LEVEL_Height * 0.5f);
			
						
			SL_LocationTextSize = (int)(LEVEL_Width * (0.06f));
			
			SL_Latitude_TextX = LEVEL_Left+ (int)((float)LEVEL_Width * (230f/960f));
			SL_Longitude_TextX=SL_Elevation_TextX = SL_Latitude_TextX;
			
			SL_Latitude_TextY = LEVEL_Top + (int)((float)LEVEL_Height * (230f/1600f));
			SL_Longitude_TextY = LEVEL_Top + (int)((float)LEVEL_Height * (390f/1600f));
			SL_Elevation_TextY = LEVEL_Top + (int)((float)LEVEL_Height * (550f/1600f));
			
			SL_MagDec_TextX = LEVEL_Left + (int)((float)LEVEL_Width * (0.5f));
			
			// The declination line sits 100/1600 of the height below the map.
			SL_MagDec_TextY = SL_WorldMap_Top + SL_WorldMap_Height + (int)((float)LEVEL_Height * (100f/1600f));
			
			// The three Set buttons share a left edge and size, stacked at Top, Top2 and Top3.
			SLButton_Set_Left = LEVEL_Left;
			SLButton_Set_Top = LEVEL_Top + (int)((float)LEVEL_Height * (130f/1600f));
			SLButton_Set_Width = (int)(LEVEL_Width * (220f/960f));
			SLButton_Set_Height = (int)(LEVEL_Height * (150f/1600f));
			
			SLButton_Set_Top2 = LEVEL_Top + (int)((float)LEVEL_Height * (290f/1600f));
			SLButton_Set_Top3 = LEVEL_Top + (int)((float)LEVEL_Height * (450f/1600f));
			
			SLButton_From_GPS_Top = LEVEL_Top + (int)((float)LEVEL_Height * (630f/1600f));
			SLButton_From_GPS_Left = LEVEL_Left + (int)((float)LEVEL_Width * (30f/960f));
			SLButton_From_GPS_Width = (int)(LEVEL_Width * (450f/960f));
			SLButton_From_GPS_Height = (int)(LEVEL_Height * (110f/1600f));
			
			SLButton_From_Network_Left = LEVEL_Left + (int)((float)LEVEL_Width * (480f/960f));
			SLButton_From_Network_Top = SLButton_From_GPS_Top;
			SLButton_From_Network_Width = SLButton_From_GPS_Width;
			SLButton_From_Network_Height = SLButton_From_GPS_Height;
			
			SLButton_Done_Top = LEVEL_Top + (int)((float)LEVEL_Height * (1440f/1600f));
			SLButton_Done_Left = LEVEL_Left + (int)((float)LEVEL_Width * (120f/960f));
			SLButton_Done_Width = (int)(LEVEL_Width * (290f/960f));
			SLButton_Done_Height = (int)(LEVEL_Height * (120f/1600f));
			
			
			SLButton_Cancel_Left = LEVEL_Left + (int)((float)LEVEL_Width * (550f/960f));
			SLButton_Cancel_Width = SLButton_Done_Width;
			SLButton_Cancel_Height = SLButton_Done_Height;
			SLButton_Cancel_Top = SLButton_Done_Top;
			
			
			// Needs the map rectangle set above, so it comes last.
			updateCrossHair();
			
				
		}

    // string arrays to label the menu items
	static final String OptionTitles[] = {"Bubble", "Needle", "Location", "Heading", "Coordinates", "Mag North"};
	/**
	 * Each array's order is its submenu's row order and the stored value of its option;
	 * OL_Location_Text index equals LocationMode.
	 */
	static final String OL_Bubble_Text[] = {"On", "Off", "Calibrate"};
	static final String OL_Needle_Text[] = {"Magnetic North", "True North", "Both"};
	static final String OL_Location_Text[] = {"GPS/Network", "GPS", "Network", "Manual", "Off"};
    static final String OL_SetManualLocation_Text[] = {"Set"};
	static final String OL_Heading_Text[] = {"Quadrant Notation", "Azimuth Notation"};
	static final String OL_Coordinates_Text[] = {"Degrees", "Degrees Minutes", "Deg Min Sec"};
	/**
	 * Mag North options take two lines each, with the second line in OL_MagNorth_Text2.
	 */
	static final String OL_MagNorth_Text[] = {"Max Field in ", "Max Field in"};
	static final String OL_MagNorth_Text2[] = {"Plane of Device", "Horizontal Plane"};

	// drawn on by GraphicsSurface.run
	Canvas canvas;
	/**
	 * Rebuilt by the drawing thread for the loading text and the gauge labels.
	 */
	Path path;

    // positions and sizes of displayed items
	float OLHeight;

	float PitchGaugeTextCenterX, PitchGaugeTextCenterY;

	/**
	 * Crosshair position on the world map, set by updateCrossHair and read by the draw loop.
	 */
	float SLCrossHair_X, SLCrossHair_Y, SL_WorldMap_Height, SL_WorldMap_Left, SL_WorldMap_Top, SL_WorldMap_Width;

	/**
	 * Inverse of the touch conversion in onTouch: longitude -180..180 maps across the map's width
	 * and latitude 90..-90 down its height. Example: longitude 90 puts X at three quarters of the
	 * width. The clamps hold the lines on the map's edges.
	 */
	private void updateCrossHair() {
		SLCrossHair_X = (float) (SL_WorldMap_Left + SL_WorldMap_Width * 0.5f
				+ CustomLongitude / 180.0 * SL_WorldMap_Width * 0.5);
		SLCrossHair_Y = (float) (SL_WorldMap_Top + SL_WorldMap_Height * 0.5f
				- CustomLatitude / 90.0 * SL_WorldMap_Height * 0.5);

		// keep the cross hair inside the map
		if (SLCrossHair_X < SL_WorldMap_Left) SLCrossHair_X = SL_WorldMap_Left;
		// Clamped like the left edge, so the vertical line stays on the map.
		if (SLCrossHair_X > SL_WorldMap_Left + SL_WorldMap_Width) SLCrossHair_X = SL_WorldMap_Left + SL_WorldMap_Width;
		if (SLCrossHair_Y < SL_WorldMap_Top) SLCrossHair_Y = SL_WorldMap_Top;
		if (SLCrossHair_Y > SL_WorldMap_Top + SL_WorldMap_Height) SLCrossHair_Y = SL_WorldMap_Top + SL_WorldMap_Height;
	}

	/**
	 * SurfaceView with its own drawing thread; resume starts a new thread and pause stops it by
	 * clearing isRunning and joining, so between the two at most one drawing thread runs.
	 */
	public class GraphicsSurface extends SurfaceView implements Runnable {

		Thread ourThread = null;
		/**
		 * volatile so the drawing thread sees pause's write and leaves its loop.
		 */
		volatile boolean isRunning = false;
		SurfaceHolder ourHolder;

		public GraphicsSurface(Context context) {
			super(context);

			// The holder gives access to the surface for lockCanvas and unlockCanvasAndPost.
			ourHolder = getHolder();
		}

		/**
		 * Blocks the main thread until the current frame finishes.
		 */
		public void pause() {
            isRunning = false;

			// The loop body runs once: join, then break whether or not it was interrupted.
			while (true) {
				try {
					ourThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				break;
			}
		}

		/**
		 * A Thread can be started only once, so each resume makes a new one.
		 */
		public void resume() {
			isRunning = true;
			ourThread = new Thread(this);
			ourThread.start();
		}

		// draw thread
		@Override
		public void run() {
			// Frames are drawn only while the surface is valid; before that the loop checks again
			// without drawing.
			while (isRunning) {
				// isValid turns true once the surface has been created.
				if (ourHolder.getSurface().isValid()) {
					currenttime = System.currentTimeMillis();

					// keep at least 10 ms between frames
					if (currenttime - lasttime < 10) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {

						}
						currenttime = System.currentTimeMillis();
					}
					// deltatime in ms drives the options slide, so its speed does not depend on
					// the frame rate.
					float deltatime = currenttime - lasttime;

					lasttime = currenttime;

					// Loading screen, shown until the load thread sets Graphicsloaded.
					if (!Graphicsloaded) {

						Paint p_Loading_Title = new Paint();
						p_Loading_Title.setColor(Color.argb(255, 255, 255, 250));
						p_Loading_Title.setTextSize(DISPLAY_Width * 0.11f);
						p_Loading_Title.setStrokeWidth(1);
						new Paint();
						Paint p_loadring = new Paint();
						p_loadring.setColor(Color.argb(255, 0, 150, 255));
						p_loadring.setStrokeWidth(5);

						// calcAngle runs here too, so the Loading word can turn with Phi.
						calcAngle();

						canvas = ourHolder.lockCanvas();
						canvas.drawRGB(0, 0, 0);
                        // 32 steps make a full circle. Example: 16 steps done gives 180 degrees.
                        float loadingangle = loadingprogress * 360f / 32f;
                        if (loadingangle > 360) loadingangle = 360;

						// One spoke per degree done, running from 0.3 to 0.21 of the screen width
						// out from the centre, starting straight up and going clockwise.
						for (float per = 0; per < loadingangle; per += 1) {
							// Alpha grows from 50 to 200 around the ring; once past 120 degrees
							// the leading part brightens by 54.
							int Alpha = ((int) ((50 + 150 * per / 360f)));
							if (loadingangle > 120) {
								if (per < (loadingangle - 120) * 1.5f) Alpha = ((int) ((104 + 150 * per / 360f)));
							}

							p_loadring.setAlpha(Alpha);

							float ang = (float) ((per - 90) / 180 * Math.PI);
							float vx = (float) (DISPLAY_Width * 0.3f * Math.cos(ang));
							float vy = (float) (DISPLAY_Width * 0.3f * Math.sin(ang));

							canvas.drawLine(DISPLAY_Width * 0.5f + vx,
                                    DISPLAY_Height * 0.5f + vy,
									DISPLAY_Width * 0.5f + 0.7f * vx,
                                    DISPLAY_Height * 0.5f + 0.7f * vy, p_loadring);
						}

						float LoadTextOffset = p_Loading_Title.measureText("Loading") * 0.5f;
                        path = new Path();

						// The word is drawn along a path through the screen centre, turned by Phi
						// + 90 degrees, so it turns as the device tilts.
						float ang = (float) ((Phi + 90) / 180 * Math.PI);
						float vx = (float) (LoadTextOffset * Math.cos(ang));
						float vy = (float) (LoadTextOffset * Math.sin(ang));
						path.moveTo(DISPLAY_Width * 0.5f - vx,
                                DISPLAY_Height * 0.5f - vy);
						path.lineTo(DISPLAY_Width * 0.5f + vx,
                                DISPLAY_Height * 0.5f + vy);
						// The vertical offset of 0.04 of the width moves the text onto the path's
						// centre line.
						canvas.drawTextOnPath("Loading", path, 0, DISPLAY_Width * 0.04f, p_Loading_Title);
						ourHolder.unlockCanvasAndPost(canvas);

						// Skips the rest of the frame until loading finishes.
						continue;
					}

					currenttime = System.currentTimeMillis();

					// Calibration readings are taken here on the drawing thread, 2000 ms after the
					// CAL touch and before this frame's calcAngle.
					if (CalibrateScreen) {

						// calibrate1 captures aXC..aZC from the previous frame's calcAngle.
						if (docal1 && (currenttime - docal1starttime) > 2000) {
							calibrate1();
                            cal1done = true;
                            docal1 = false;
						}

						// After 2000 ms the upright reading is taken and the calibration computed.
						if (docal2 && (currenttime - docal2starttime) > 2000) {
							// goCalibrate follows calibrate2 in the same frame, so both steps see
							// the same reading.
							calibrate2();
							goCalibrate();
                            calfinishedtime = System.currentTimeMillis();
                            calibrationtextstarttime = calfinishedtime;
                            drawcalibrationfinishedtext = true;
                            offsetPhi = targetoffsetPhi = originaloffsetPhi;
                            cal2done = true;
                            drawtick2 = true;
                            docal2 = false;
						}
					}

					// calcAngle updates the tilt once per frame; sensor_Calcs handles the field
					// separately on the main thread.
					if (!PAUSED) calcAngle();

					// Every lockCanvas in this loop is matched by one unlockCanvasAndPost.
					canvas = ourHolder.lockCanvas();

					canvas.drawRGB(0, 0, 0);

					// Set-location screen.
					if (SetLocationMode) {

						String CAL_Text = "Set Location";
						float TextOffset = p_CAL_Title.measureText(CAL_Text) * 0.5f;
						canvas.drawText(CAL_Text, LEVEL_Left + 0.5f
								* LEVEL_Width - TextOffset, LEVEL_Top + LEVEL_Height * 0.05f,
								p_CAL_Title);

						// Values copied once so every line of this frame describes the same point.
						double tlatitude = CustomLatitude;
						double tlongitude = CustomLongitude;
						double taltitude = CustomAltitude;
						boolean thasaltitude = CustomhasAltitude;

						String senttext = "Longitude = ";
						String EWNS = " E";
						if (tlongitude < 0) EWNS = " W";
						tlongitude = Math.abs(tlongitude);

						// Same notations as the dialogs: decimal degrees, degrees and decimal
						// minutes, or degrees, minutes and seconds. Example: 122.419167 in mode 2
						// reads 122° 25' 9.00".
						if (OPTION_CoordinateMode == 0) senttext += String.format(Locale.US, "%.6f", tlongitude) + "\u00b0";
						else if (OPTION_CoordinateMode == 1) {

							int tdeg = (int) Math.floor(tlongitude);
							senttext += String.valueOf(tdeg) + "\u00b0 ";
							tlongitude -= tdeg;
							senttext += String.format(Locale.US, "%.4f", 60 * tlongitude) + "'";
						} else {

							int tdeg = (int) Math.floor(tlongitude);
							senttext += String.valueOf(tdeg) + "\u00b0 ";
							tlongitude -= tdeg;
							if (tlongitude < 0) tlongitude = 0;
							int tmin = (int) Math.floor(60 * tlongitude);
							senttext += String.valueOf(tmin) + "' ";
							tlongitude -= tmin / 60.0f;
							if (tlongitude < 0) tlongitude = 0;
							senttext += String.format(Locale.US, "%.2f", 3600 * tlongitude)
                                    + "\"";
						}

						senttext += EWNS;
						canvas.drawText(senttext, SL_Longitude_TextX,
                                SL_Longitude_TextY, p_SL_LocationText);
						senttext = "Latitude = ";
						EWNS = " N";
						if (tlatitude < 0) EWNS = " S";
						tlatitude = Math.abs(tlatitude);

						if (OPTION_CoordinateMode == 0) senttext += String
								.format(Locale.US, "%.6f", tlatitude) + "\u00b0";
						else if (OPTION_CoordinateMode == 1) {

							int tdeg = (int) Math.floor(tlatitude);
							senttext += String.valueOf(tdeg) + "\u00b0 ";
							tlatitude -= tdeg;
                            if (tlatitude < 0) tlatitude = 0;
							senttext += String.format(Locale.US, "%.4f", 60 * tlatitude) + "'";
						} else {

							int tdeg = (int) Math.floor(tlatitude);
							senttext += String.valueOf(tdeg) + "\u00b0 ";
							tlatitude -= tdeg;
                            if (tlatitude < 0) tlatitude = 0;
							int tmin = (int) Math.floor(60 * tlatitude);
							senttext += String.valueOf(tmin) + "' ";
							tlatitude -= tmin / 60.0f;
                            if (tlatitude < 0) tlatitude = 0;
							senttext += String.format(Locale.US, "%.2f", 3600 * tlatitude) + "\"";
						}

						senttext += EWNS;
						canvas.drawText(senttext, SL_Latitude_TextX,
                                SL_Latitude_TextY, p_SL_LocationText);

						senttext = "Elevation = ";
						// Elevation is shown as a whole number of meters.
						if (thasaltitude) senttext += String.valueOf((int) CustomAltitude) + " m";
						else senttext += "-";

						canvas.drawText(senttext, SL_Elevation_TextX,
                                SL_Elevation_TextY, p_SL_LocationText);

						// CustomOffset is the declination at the crosshair, updated on each map
						// tap or drag.
						senttext = "Magnetic Declination = "
								+ String.format(Locale.US, "%.2f", CustomOffset) + "\u00b0";
						TextOffset = p_LocationText3.measureText(senttext) * 0.5f;
						canvas.drawText(senttext, SL_MagDec_TextX - TextOffset,
                                SL_MagDec_TextY, p_LocationText3);
						canvas.drawBitmap(bm_worldmap, SL_WorldMap_Left, SL_WorldMap_Top,
								null);

						canvas.drawLine(SL_WorldMap_Left, SL_WorldMap_Top, SL_WorldMap_Left
								+ SL_WorldMap_Width, SL_WorldMap_Top, p_dividingline);
						canvas.drawLine(SL_WorldMap_Left, SL_WorldMap_Top
								+ SL_WorldMap_Height, SL_WorldMap_Left
								+ SL_WorldMap_Width, SL_WorldMap_Top
								+ SL_WorldMap_Height, p_dividingline);

						// While the finger is on the map, thicker semi-transparent lines are drawn
						// under the thin ones.
						if (SL_WorldMapPress) {
							canvas.drawLine(SL_WorldMap_Left, SLCrossHair_Y,
                                    SL_WorldMap_Left + SL_WorldMap_Width,
                                    SLCrossHair_Y, p_CrossHair_hl);
							canvas.drawLine(SLCrossHair_X, SL_WorldMap_Top,
                                    SLCrossHair_X,
                                    SL_WorldMap_Top + SL_WorldMap_Height,
                                    p_CrossHair_hl);
						}
						canvas.drawLine(SL_WorldMap_Left, SLCrossHair_Y,
                                SL_WorldMap_Left + SL_WorldMap_Width,
                                SLCrossHair_Y, p_CrossHair);
						canvas.drawLine(SLCrossHair_X, SL_WorldMap_Top,
                                SLCrossHair_X,
                                SL_WorldMap_Top + SL_WorldMap_Height,
                                p_CrossHair);

// --------------- Buttons

						if (SLButton_Set1_Pressed) {
							// The highlight ends on the first frame more than 500 ms after the
							// press.
							if ((currenttime - SLButton_Set1_Presstime) > 500) {
                                SLButton_Set1_Pressed = false;
                            }
							canvas.drawBitmap(bm_set, SLButton_Set_Left, SLButton_Set_Top, p_SLButtons_hl);
						} else {
							canvas.drawBitmap(bm_set, SLButton_Set_Left, SLButton_Set_Top, null);
                        }
						if (SLButton_Set2_Pressed) {
							if ((currenttime - SLButton_Set2_Presstime) > 500) {
                                SLButton_Set2_Pressed = false;
                            }
							canvas.drawBitmap(bm_set, SLButton_Set_Left, SLButton_Set_Top2, p_SLButtons_hl);
						} else {
							canvas.drawBitmap(bm_set, SLButton_Set_Left, SLButton_Set_Top2, null);
                        }
						if (SLButton_Set3_Pressed) {
							if ((currenttime - SLButton_Set3_Presstime) > 500) {
                                SLButton_Set3_Pressed = false;
                            }
							canvas.drawBitmap(bm_set, SLButton_Set_Left, SLButton_Set_Top3, p_SLButtons_hl);
						} else {
							canvas.drawBitmap(bm_set, SLButton_Set_Left, SLButton_Set_Top3, null);
                        }
						// From GPS and From Network appear only when that source has a fix to
						// copy.
						if (GPSPostitionSet) {
							if (SLButton_From_GPS_Pressed) {
								if ((currenttime - SLButton_From_GPS_Presstime) > 500) {
                                    SLButton_From_GPS_Pressed = false;
                                }
								canvas.drawBitmap(bm_from_gps, SLButton_From_GPS_Left,
                                        SLButton_From_GPS_Top, p_SLButtons_hl);
							} else {
								canvas.drawBitmap(bm_from_gps, SLButton_From_GPS_Left,
                                        SLButton_From_GPS_Top, null);
                            }
						}
						if (NetworkPostitionSet) {
							if (SLButton_From_Network_Pressed) {
								if ((currenttime - SLButton_From_Network_Presstime) > 500) {
                                    SLButton_From_Network_Pressed = false;
                                }
								canvas.drawBitmap(bm_from_network,
                                        SLButton_From_Network_Left,
                                        SLButton_From_Network_Top,
                                        p_SLButtons_hl);
							} else {
								canvas.drawBitmap(bm_from_network,
                                        SLButton_From_Network_Left,
                                        SLButton_From_Network_Top, null);
                            }
						}
						if (SLButton_Done_Pressed) {
							if ((currenttime - SLButton_Done_Presstime) > 500) {
                                SLButton_Done_Pressed = false;
                            }
							canvas.drawBitmap(bm_done, SLButton_Done_Left,
                                    SLButton_Done_Top, p_SLButtons_hl);
						} else {
							canvas.drawBitmap(bm_done, SLButton_Done_Left,
                                    SLButton_Done_Top, null);
                        }
						if (SLButton_Cancel_Pressed) {
							if ((currenttime - SLButton_Cancel_Presstime) > 500) {
                                SLButton_Cancel_Pressed = false;
                            }
							canvas.drawBitmap(bm_cancel, SLButton_Cancel_Left,
                                    SLButton_Cancel_Top, p_SLButtons_hl);
						} else {
							canvas.drawBitmap(bm_cancel, SLButton_Cancel_Left,
                                    SLButton_Cancel_Top, null);
                        }
						// Fade in: alpha 255 at entry, falling to 5 at 400 ms. Example: 200 ms
						// gives 255 - 125 = 130.
						if ((currenttime - LocationScreenStarttime) < LocationFadeTime) {
							int Alpha = (int) (255 - (250 * (currenttime - LocationScreenStarttime)) / LocationFadeTime);

							if (Alpha < 0) Alpha = 0;
							if (Alpha > 255) Alpha = 255;
							p_fadeintocal.setAlpha(Alpha);
							canvas.drawRect(LEVEL_Left, LEVEL_Top, LEVEL_Left + LEVEL_Width,
                                    LEVEL_Top + LEVEL_Height, p_fadeintocal);

						}
						if (setlocationdone) {

							// Fade out: alpha rises from 0 by 250 per 400 ms, capped at 255.
							int Alpha = (int) ((250 * (currenttime - setlocationfinishtime)) / LocationFadeTime);

							if (Alpha < 0) Alpha = 0;
							if (Alpha > 255) Alpha = 255;
							p_fadeintocal.setAlpha(Alpha);
							canvas
									.drawRect(LEVEL_Left, LEVEL_Top, LEVEL_Left + LEVEL_Width,
                                            LEVEL_Top + LEVEL_Height, p_fadeintocal);

							// When the fade ends the compass fades back in and the Set box
							// highlight is cleared.
							if ((currenttime - setlocationfinishtime) > LocationFadeTime) {
                                OL_SetManualLocation_SelectedOption = -1;
                                fadebackin = true;
                                fadebackinstarttime = System.currentTimeMillis();
                                SetLocationMode = false;
                            }
						}
					}
					else if (!CalibrateScreen) {

						// Compass screen: background, ring, needles, bubble, readout, buttons,
						// overlay and fades, in that order.
						canvas.drawBitmap(bm_levelbackground_be, LEVEL_Left, LEVEL_Top,
								null);

						// RingPhi 10 turns the ring bitmap 350 degrees, which on screen is 10
						// degrees anticlockwise.
						float vRING = -RingPhi;
						while (vRING < 0) vRING += 360;
						ringMatrix.reset();
						ringMatrix.postRotate(vRING, Ring_HalfWidth,
                                Ring_HalfHeight);
						ringMatrix.postTranslate(Needle_CenterX
                                - Ring_HalfWidth, Needle_CenterY
                                - Ring_HalfHeight);
						canvas.drawBitmap(bm_ring, ringMatrix, null);

						float vTHETA;
						// Option 0 or 2 shows the magnetic needle.
						if (MagneticSensorFound && OL_Needle_SelectedOption != 1) {

							// MagPhi 90 draws the needle unrotated and MagPhi 0 turns it 90
							// degrees clockwise.
							vTHETA = 90 - MagPhi;
							while (vTHETA < 0) vTHETA += 360;

							compassNeedle.reset();
							compassNeedle.postRotate(vTHETA, Needle_HalfWidth,
                                    Needle_HalfHeight);
							compassNeedle.postTranslate(Needle_CenterX
                                    - Needle_HalfWidth, Needle_CenterY
                                    - Needle_HalfHeight);
							canvas.drawBitmap(bm_magneedle, compassNeedle, null);
						}

						// The true needle needs a location and option 1 or 2.
						if (LocationFound && MagneticSensorFound && OL_Needle_SelectedOption != 0) {

							// Turned a further NorthOffset degrees anticlockwise from the magnetic
							// needle.
							vTHETA = 90 - MagPhi - NorthOffset;
							while (vTHETA < 0) vTHETA += 360;

							compassNeedle.reset();
							compassNeedle.postRotate(vTHETA, Needle_HalfWidth, Needle_HalfHeight);
							compassNeedle.postTranslate(Needle_CenterX - Needle_HalfWidth,
                                    Needle_CenterY - Needle_HalfHeight);
							canvas.drawBitmap(bm_northneedle, compassNeedle, null);
						}

						// The bubble needs an accelerometer and the bubble option on.
						if (AccSensorFound && OPTION_BubbleOn) {

							// Theta above 90 (face down) is folded, so 120 acts like 60.
							float t2 = Theta;
							if (t2 > 90) t2 = 180 - t2;

							// bubble displacement grows more slowly at larger tilts
							float BeAngle;
							if (t2 <= 2) BeAngle = BubbleBeDivSize * t2;
							else if (t2 < 5) BeAngle = BubbleBeDivSize * (2 + ((t2 - 2) / 3f));
							else if (t2 < 15) BeAngle = BubbleBeDivSize * (3 + ((t2 - 5) / 10f));
							else {
								// Examples: 1 degree gives 1 division, 3.5 gives 2.5, 10 gives
								// 3.5, and from 30 degrees on the offset stays at 4.25 divisions.
								BeAngle = BubbleBeDivSize * (4 + ((t2 - 15) / 60f));
								if (BeAngle > BubbleBeDivSize * 4.25f) BeAngle = BubbleBeDivSize * 4.25f;
								if (BeAngle < BubbleBeDivSize * -4.25f) BeAngle = BubbleBeDivSize * -4.25f;
							}
							// The bubble is offset in direction Phi from the centre; subtracting
							// BubbleBeSize turns its centre into the bitmap's top-left corner.
							float vx = (float) (BeAngle * Math.cos(Phi / 180f * Math.PI));
							float vy = (float) (BeAngle * Math.sin(Phi / 180f * Math.PI));

							vx = BubbleBeCenterX - BubbleBeSize + vx;
							vy = BubbleBeCenterY - BubbleBeSize + vy;

							canvas.drawBitmap(bm_bubble_be, vx, vy, null);
							// The cover is drawn over the bubble.
							canvas.drawBitmap(bm_bubbletop_be, BubbleBeCenterX
									- BubbleTopBeSize, BubbleBeCenterY - BubbleTopBeSize,
									null);
						}

						// While the ring is dragged its angle replaces the readout.
						if (RingTouched) {
							String senttext = String.valueOf((int) RingPhi) + "\u00b0";
							float TextOffset = p_RingRotationText2.measureText(senttext) * 0.5f;
							canvas.drawText(senttext,
									RotationTextCenterX - TextOffset, RotationTextCenterY,
									p_RingRotationText2);
							TextOffset = p_RingRotationText.measureText("Rotation") * 0.5f;
							canvas.drawText("Rotation", RotationTextCenterX
									- TextOffset, RotationTextCenterY - RotationTextSize2
									* 1.5f, p_RingRotationText);
						} else if (digiMode == 0) {

							// Field readout: strength and inclination from sensor_Calcs.
							if (MagneticSensorFound) {

								String senttext = "Magnetic Field";
								float TextOffset = p_MagneticText1
										.measureText(senttext) * 0.5f;
								canvas.drawText(senttext, MagneticTextX1
										- TextOffset, MagneticTextY1, p_MagneticText1);

								// Whole microtesla, truncated.
								senttext = String.valueOf((int) uTESLAvalueR) + " \u00b5T";
								TextOffset = p_MagneticText2.measureText(senttext) * 0.5f;
								canvas.drawText(senttext, MagneticTextX2
										- TextOffset, MagneticTextY2, p_MagneticText2);

								senttext = "Inclination = "
										+ String.valueOf((int) Inclination) + "\u00b0";
								TextOffset = p_MagneticText4.measureText(senttext) * 0.5f;
								canvas.drawText(senttext, MagneticTextX4
										- TextOffset, MagneticTextY4, p_MagneticText4);

							} else {
                                String senttext = "No Magnetic Sensor Detected!";
                                canvas.drawText(senttext, LocationTextX1, LocationTextY2, p_LocationText2);
                            }
						}

						else if (digiMode == 1) {

							// LocationFound false or mode 4 shows a status line instead.
							if (LocationMode != 4 && LocationFound) {

								double tlatitude = 0;
								double tlongitude = 0;
								double taltitude = 0;
								boolean thasaltitude = false;

								// Mode 0 shows GPS values when the GPS provider was on at start,
								// else network values, the same source onResume chose.
								if (LocationMode == 1
										|| (LocationMode == 0 && hasGPS)) {
									canvas.drawText("GPS Location",
                                            LocationTextX1, LocationTextY1,
                                            p_LocationText1);

									tlatitude = GPSLatitude;
									tlongitude = GPSLongitude;
									taltitude = GPSAltitude;
									thasaltitude = GPShasAltitude;
								}
								if (LocationMode == 2
										|| (LocationMode == 0 && !hasGPS)) {
									canvas.drawText("Network Location",
                                            LocationTextX1, LocationTextY1,
                                            p_LocationText1b);

									tlatitude = NetworkLatitude;
									tlongitude = NetworkLongitude;
									taltitude = NetworkAltitude;
									thasaltitude = NetworkhasAltitude;
								}
								if (LocationMode == 3) {
									canvas.drawText("Custom Location",
                                            LocationTextX1, LocationTextY1,
                                            p_LocationText1c);

									tlatitude = CustomLatitude;
									tlongitude = CustomLongitude;
									taltitude = CustomAltitude;
									thasaltitude = CustomhasAltitude;
								}

								if (!CustomPostitionSet && LocationMode == 3) {
									String senttext = "Location not yet set";
									canvas.drawText(senttext, LocationTextX1,
                                            LocationTextY2, p_LocationText2);

									senttext = "Settings>Location>Manual>Set";
									canvas.drawText(senttext, LocationTextX1,
                                            LocationTextY4, p_LocationText2);
								} else {

									String senttext = "Longitude = ";
									String EWNS = " E";
									if (tlongitude < 0) EWNS = " W";
									tlongitude = Math.abs(tlongitude);

									if (OPTION_CoordinateMode == 0) senttext += String
											.format(Locale.US, "%.6f", tlongitude)
											+ "\u00b0";
									else if (OPTION_CoordinateMode == 1) {

										int tdeg = (int) Math.floor(tlongitude);

										senttext += String.valueOf(tdeg) + "\u00b0 ";

										tlongitude -= tdeg;

										senttext += String.format(Locale.US, "%.4f", 60 * tlongitude) + "'";
									} else {

										int tdeg = (int) Math.floor(tlongitude);
										senttext += String.valueOf(tdeg) + "\u00b0 ";
										tlongitude -= tdeg;
                                        if (tlongitude < 0) tlongitude = 0;
										int tmin = (int) Math.floor(60 * tlongitude);
										senttext += String.valueOf(tmin) + "' ";
										tlongitude -= tmin / 60.0f;
                                        if (tlongitude < 0) tlongitude = 0;
										senttext += String.format(Locale.US, "%.2f", 3600 * tlongitude) + "\"";
									}

									senttext += EWNS;

									canvas.drawText(senttext, LocationTextX1, LocationTextY3, p_LocationText2);

									senttext = "Latitude = ";
									EWNS = " N";
									if (tlatitude < 0) EWNS = " S";
									tlatitude = Math.abs(tlatitude);

									if (OPTION_CoordinateMode == 0) senttext += String
											.format(Locale.US, "%.6f", tlatitude)
											+ "\u00b0";
									else if (OPTION_CoordinateMode == 1) {

										int tdeg = (int) Math.floor(tlatitude);
										senttext += String.valueOf(tdeg) + "\u00b0 ";
										tlatitude -= tdeg;
                                        if (tlatitude < 0) tlatitude = 0;
										senttext += String.format(Locale.US, "%.4f", 60 * tlatitude) + "'";
									} else {

										int tdeg = (int) Math.floor(tlatitude);
										senttext += String.valueOf(tdeg) + "\u00b0 ";
										tlatitude -= tdeg;
                                        if (tlatitude < 0) tlatitude = 0;
										int tmin = (int) Math.floor(60 * tlatitude);
										senttext += String.valueOf(tmin) + "' ";
										tlatitude -= tmin / 60.0f;
                                        if (tlatitude < 0) tlatitude = 0;
										senttext += String.format(Locale.US, "%.2f", 3600 * tlatitude) + "\"";
									}

									senttext += EWNS;

									canvas.drawText(senttext, LocationTextX1, LocationTextY2, p_LocationText2);

									senttext = "Elevation = ";
									if (thasaltitude) senttext += String.valueOf((int) Altitude) + " m";
									else senttext += "-";
									canvas.drawText(senttext, LocationTextX1, LocationTextY4, p_LocationText2);

									// The declination in force, the value added for the true
									// needle and heading.
									senttext = "Magnetic Declination = "
											+ String.format(Locale.US, "%.2f",
                                                            NorthOffset) + "\u00b0";

									canvas.drawText(senttext, LocationTextX1, LocationTextY5, p_LocationText3);
								}
							} else {
								String senttext;
								// Status line: Off, no manual point, or waiting for the first fix.
								if (LocationMode == 4)
									senttext = "Location Switched Off";
								else if (LocationMode == 3)
									senttext = "No Location Found";
								else
									senttext = "Awaiting Location";
								canvas.drawText(senttext, LocationTextX1, LocationTextY3, p_LocationText2);
							}
						}
						else if (digiMode == 2) {
							if (MagneticSensorFound) {

								float heading;
								float TextOffset;
								// Option 0 shows the magnetic heading, options 1 and 2 the true
								// one. Example: MagPhi 135 gives 0 - (90 - 135) = 45; with
								// NorthOffset 3 the true heading is 48.
								if (OL_Needle_SelectedOption == 0) {
									heading = 0.0f - (90 - MagPhi);
									TextOffset = p_RingHeadingText5.measureText("Magnetic") * 0.5f;
									canvas.drawText("Magnetic", HeadingTextCenterX - TextOffset, HeadingTextCenterY5, p_RingHeadingText5);
									TextOffset = p_RingHeadingText5.measureText("Heading") * 0.5f;
									canvas.drawText("Heading", HeadingTextCenterX - TextOffset, HeadingTextCenterY, p_RingHeadingText5);
								}
								else {
									// NorthOffset is used whether or not a location was found.
									heading = 0.0f - (90 - MagPhi - NorthOffset);
									TextOffset = p_RingHeadingText6.measureText("True") * 0.5f;
									canvas.drawText("True", HeadingTextCenterX - TextOffset, HeadingTextCenterY5, p_RingHeadingText6);
									TextOffset = p_RingHeadingText6.measureText("Heading") * 0.5f;
									canvas.drawText("Heading", HeadingTextCenterX - TextOffset, HeadingTextCenterY, p_RingHeadingText6);
								}

								// Folded into 0 to 360.
								while (heading < 0)
									heading += 360;
								while (heading >= 360)
									heading -= 360;

								String senttext;

								// Quadrant notation reads the angle from north or south toward
								// east or west. Examples: 45 is N45°E, 100 is S80°E, 200 is S20°W,
								// 300 is N60°W.
								if (OPTION_QuadrantHeading) {
									String NS;
									String EW;
									if (heading < 90) {
										senttext = String.valueOf((int) heading) + "\u00b0";
										NS = "N";
										EW = "E";
									}
									else if (heading < 180) {
										senttext = String.valueOf((int) (180 - heading)) + "\u00b0";
										NS = "S";
										EW = "E";
									}
									else if (heading < 270) {
										senttext = String.valueOf((int) (heading - 180)) + "\u00b0";
										NS = "S";
										EW = "W";
									}
									else {
										senttext = String.valueOf((int) (360 - heading)) + "\u00b0";
										NS = "N";
										EW = "W";
									}

									// The number is centred and the letters placed either side of
									// it.
									TextOffset = p_RingHeadingText2.measureText(senttext) * 0.5f;
									canvas.drawText(senttext, HeadingTextCenterX2 - TextOffset, HeadingTextCenterY2, p_RingHeadingText2);

									// NS goes right before the number and EW right after it.
									float TextOffset2 = p_RingHeadingText2b.measureText(NS);
									canvas.drawText(NS, HeadingTextCenterX2 - TextOffset - TextOffset2, HeadingTextCenterY2, p_RingHeadingText2b);
									canvas.drawText(EW, HeadingTextCenterX2 + TextOffset, HeadingTextCenterY2, p_RingHeadingText2b);
								}
								else {
									senttext = String.valueOf((int) heading) + "\u00b0";
									TextOffset = p_RingHeadingText2.measureText(senttext) * 0.5f;
									canvas.drawText(senttext, HeadingTextCenterX2 - TextOffset, HeadingTextCenterY2, p_RingHeadingText2);
								}

								// Sixteen 22.5 degree sectors centred on the compass points, so
								// 11.25 separates N from NNE and 348.75 separates NNW from N.
								if (heading < 11.25d)
									senttext = "N";
								else if (heading < 33.75d)
									senttext = "NNE";
								else if (heading < 56.25d)
									senttext = "NE";
								else if (heading < 78.75d)
									senttext = "ENE";
								else if (heading < 101.25d)
									senttext = "E";
								else if (heading < 123.75d)
									senttext = "ESE";
								else if (heading < 146.25d)
									senttext = "SE";
								else if (heading < 168.75d)
									senttext = "SSE";
								else if (heading < 191.25d)
									senttext = "S";
								else if (heading < 213.75d)
									senttext = "SSW";
								else if (heading < 236.25d)
									senttext = "SW";
								else if (heading < 258.75d)
									senttext = "WSW";
								else if (heading < 281.25d)
									senttext = "W";
								else if (heading < 303.75d)
									senttext = "WNW";
								else if (heading < 326.25d)
									senttext = "NW";
								else if (heading < 348.75d)
									senttext = "NNW";
								else
									senttext = "N";

								TextOffset = p_RingHeadingText3.measureText(senttext) * 0.5f;

								canvas.drawText(senttext, HeadingTextCenterX3 - TextOffset, HeadingTextCenterY3, p_RingHeadingText3);
							}
							else {
								String senttext = "No Magnetic Sensor Detected!";
								canvas.drawText(senttext, LocationTextX1, LocationTextY2, p_LocationText2);
							}
						}

						else if (digiMode == 3 && AccSensorFound) {

							// Shows ±30 degrees around the current angle. Each integer degree d
							// from the centre sits at sin(3d) of the half height, so ±30 reaches
							// the ends and ticks bunch toward them. Example: d 10 is half way out.
							float GaugeHalfAngle = 30;
							float GaugeDisplacementZone = 3;

							float GaugeWidth = 0.15f;
							float GaugeCentreWidth = 0.2f;

							float GaugeLeft     = PitchGauge_Left;
							float GaugeLeft1    = PitchGauge_Left + PitchGauge_Width * GaugeWidth;
							float GaugeLeft2    = PitchGauge_Left + PitchGauge_Width * GaugeCentreWidth;
							float GaugeRight1   = PitchGauge_Left + PitchGauge_Width * 0.85f;
							float GaugeRight2   = PitchGauge_Left + PitchGauge_Width * 0.8f;
							float GaugeRight    = PitchGauge_Left + PitchGauge_Width;
							float GaugeCentreX  = PitchGauge_Left + PitchGauge_Width * 0.5f;

							// 2 px less than half the height keeps the end ticks inside.
							float GaugeVerticalFlex = PitchGauge_Height * 0.5f - 2;

							path = new Path();

							// Starts at the first whole degree at or above Pitch - 30.
							for (int per = (int) Math.ceil(Pitch - GaugeHalfAngle); per < Pitch + GaugeHalfAngle; per++) {

								float PerPitch = per - Pitch;
								float GaugeTickCentreHeight = (float) (PitchGauge_Top + PitchGauge_Height * 0.5f + GaugeVerticalFlex
										* Math.sin(GaugeDisplacementZone * PerPitch / 180 * Math.PI));

								// Major ticks every 10 degrees with labels, mid ticks every 5,
								// minor ticks otherwise.
								if (per % 10 == 0) {

									canvas.drawLine(GaugeLeft, GaugeTickCentreHeight, GaugeLeft1, GaugeTickCentreHeight, p_GaugeMajorTickP);
									canvas.drawLine(GaugeRight1, GaugeTickCentreHeight, GaugeRight, GaugeTickCentreHeight, p_GaugeMajorTickP);

									path.reset();
									String TextForPath = String.valueOf(per);

									// labels shrink towards the edges of the gauge
									float fontsizesquash = (float) (GaugeTextSize * Math.cos(GaugeDisplacementZone * PerPitch / 180 * Math.PI));
									// Labels are squeezed by cos(3d) in height and stretched by
									// its inverse in width, so their width stays the same. Labels
									// 2 px or smaller, near the ends, are skipped. Example: d 20
									// gives cos 60 = 0.5, half height and double width.
									if (fontsizesquash > 2) {
										p_GaugeTextP.setTextSize(fontsizesquash);
										p_GaugeTextP.setTextScaleX(GaugeTextSize / fontsizesquash);

                                        float TextOffset = p_GaugeTextP.measureText(TextForPath) * 0.5f;

										path.moveTo(GaugeCentreX - TextOffset, GaugeTickCentreHeight);
										path.lineTo(GaugeCentreX + TextOffset, GaugeTickCentreHeight);
										// The 0.35 size offset moves the baseline down so the
										// digits sit across the tick.
										canvas.drawTextOnPath(TextForPath, path, 0, 0 + fontsizesquash * 0.35f, p_GaugeTextP);
									}

								}
								else if (per % 5 == 0) {
									canvas.drawLine(GaugeLeft, GaugeTickCentreHeight, GaugeLeft2, GaugeTickCentreHeight, p_GaugeMidTick);
									canvas.drawLine(GaugeRight2, GaugeTickCentreHeight, GaugeRight, GaugeTickCentreHeight, p_GaugeMidTick);
								}
								else {
									canvas.drawLine(GaugeLeft, GaugeTickCentreHeight, GaugeLeft1, GaugeTickCentreHeight, p_GaugeMinorTick);
									canvas.drawLine(GaugeRight1, GaugeTickCentreHeight, GaugeRight, GaugeTickCentreHeight, p_GaugeMinorTick);
								}
							}

							float TextOffset = p_PitchGaugeText2.measureText("Pitch") * 0.5f;
							canvas.drawText("Pitch", PitchGaugeTextCenterX - TextOffset, PitchGaugeTextCenterY - PitchGaugeTextSize, p_PitchGaugeText2);

							String senttext;
							// One decimal; for zero and negative values the minus is written
							// before the absolute value.
							if (Pitch > 0) senttext = String.format("%.1f", Pitch) + "\u00b0";
							else senttext = "-" + String.format("%.1f", Math.abs(Pitch)) + "\u00b0";

							TextOffset = p_PitchGaugeText.measureText(senttext) * 0.5f;

							canvas.drawText(senttext, PitchGaugeTextCenterX - TextOffset, PitchGaugeTextCenterY, p_PitchGaugeText);

							// Fixed marker across the gauge's middle, the current pitch.
							float MarkerCentreY = PitchGauge_Top + PitchGauge_Height * 0.5f;
							canvas.drawLine(PitchGauge_Left + 1, MarkerCentreY, PitchGauge_Left
									+ PitchGauge_Width - 1, MarkerCentreY, p_PitchCenterMarker);

							// Cover bitmap drawn with the rotating matrix built in init_graphics.
							canvas.drawBitmap(bm_gauge_top, matrixPitchGauge, null);

							// the roll gauge is vertical: these now hold y positions
							GaugeLeft = RollGauge_Top;
							GaugeLeft1 = RollGauge_Top + RollGauge_Height * GaugeWidth;
							GaugeLeft2 = RollGauge_Top + RollGauge_Height * GaugeCentreWidth;
							GaugeRight1 = RollGauge_Top + RollGauge_Height * 0.85f;
							GaugeRight2 = RollGauge_Top + RollGauge_Height * 0.8f;
							GaugeRight = RollGauge_Top + RollGauge_Height;
							float GaugeCentreY = RollGauge_Top + RollGauge_Height * 0.5f;

							GaugeVerticalFlex = RollGauge_Width * 0.5f - 2;

							// Same drum mapping along the roll gauge's width; ticks are vertical
							// lines.
							for (int per = (int) Math.ceil(Roll - GaugeHalfAngle); per < Roll + GaugeHalfAngle; per++) {

								float PerRoll = per - Roll;
								// Horizontal position of degree per, with the current roll at the
								// middle.
								float GaugeTickCentreX = (float) (RollGauge_Left + RollGauge_Width * 0.5f + GaugeVerticalFlex
										* Math.sin(GaugeDisplacementZone * PerRoll / 180 * Math.PI));

								if (per % 10 == 0) {
									canvas.drawLine(GaugeTickCentreX, GaugeLeft, GaugeTickCentreX, GaugeLeft1, p_GaugeMajorTick);
									canvas.drawLine(GaugeTickCentreX, GaugeRight1, GaugeTickCentreX, GaugeRight, p_GaugeMajorTick);

									path.reset();
									String TextForPath = String.valueOf(per);

									float fontsizesquash = (float) (GaugeTextSize * Math.cos(GaugeDisplacementZone * PerRoll / 180 * Math.PI));
									if (fontsizesquash > 2) {
										p_GaugeText.setTextSize(fontsizesquash);
										p_GaugeText.setTextScaleX(GaugeTextSize / fontsizesquash);

                                        float TextOffest = p_GaugeText.measureText(TextForPath) * 0.5f;
										path.moveTo(GaugeTickCentreX, GaugeCentreY - TextOffest);
										path.lineTo(GaugeTickCentreX, GaugeCentreY + TextOffest);
										canvas.drawTextOnPath(TextForPath, path, 0, 0 + fontsizesquash * 0.35f, p_GaugeText);
									}

								}
								else if (per % 5 == 0) {
									canvas.drawLine(GaugeTickCentreX, GaugeLeft, GaugeTickCentreX, GaugeLeft2, p_GaugeMidTick);
									canvas.drawLine(GaugeTickCentreX, GaugeRight2, GaugeTickCentreX, GaugeRight, p_GaugeMidTick);
								}
								else {
									canvas.drawLine(GaugeTickCentreX, GaugeLeft, GaugeTickCentreX, GaugeLeft1, p_GaugeMinorTick);
									canvas.drawLine(GaugeTickCentreX, GaugeRight1, GaugeTickCentreX, GaugeRight, p_GaugeMinorTick);
								}
							}

							TextOffset = p_RollGaugeText2.measureText("Roll") * 0.5f;
							canvas.drawText("Roll", RollGaugeTextCenterX - TextOffset,
                                    RollGaugeTextCenterY - RollGaugeTextSize, p_RollGaugeText2);

							if (Roll > 0) senttext = String.format("%.1f", Roll) + "\u00b0";
							else senttext = "-" + String.format("%.1f", Math.abs(Roll)) + "\u00b0";

							TextOffset = p_RollGaugeText.measureText(senttext) * 0.5f;
							canvas.drawText(senttext, RollGaugeTextCenterX - TextOffset, RollGaugeTextCenterY, p_RollGaugeText);

							canvas.drawLine(RollGauge_Left + RollGauge_Width * 0.5f, RollGauge_Top + 1, RollGauge_Left
									+ RollGauge_Width * 0.5f, RollGauge_Top + RollGauge_Height - 1, p_RollCenterMarker);

							// The cover needs no rotation here, since the bitmap was made in the
							// roll gauge's shape.
							canvas.drawBitmap(bm_gauge_top, RollGauge_Left, RollGauge_Top, null);

						}

						// No button is highlighted while the ring is dragged.
						if (RingTouched) {
							canvas.drawBitmap(bm_magnet, Button_Magnet_Left,
                                    Button_Magnet_Top, null);
							canvas.drawBitmap(bm_location, Button_Location_Left,
                                    Button_Location_Top, null);
							canvas.drawBitmap(bm_heading, Button_Heading_Left,
                                    Button_Heading_Top, null);
							canvas.drawBitmap(bm_angle, Button_Angle_Left,
                                    Button_Angle_Top, null);
						} else {

							// The button of the current readout is drawn in its highlighted
							// version.
							if (digiMode == 0) {
								canvas.drawBitmap(bm_magnet_hl, Button_Magnet_Left,
                                        Button_Magnet_Top, null);
								canvas.drawBitmap(bm_location, Button_Location_Left,
                                        Button_Location_Top, null);
								canvas.drawBitmap(bm_heading, Button_Heading_Left,
                                        Button_Heading_Top, null);
								canvas.drawBitmap(bm_angle, Button_Angle_Left,
                                        Button_Angle_Top, null);
							}
							else if (digiMode == 1) {
								canvas.drawBitmap(bm_magnet, Button_Magnet_Left,
                                        Button_Magnet_Top, null);
								canvas.drawBitmap(bm_location_hl, Button_Location_Left,
                                        Button_Location_Top, null);
								canvas.drawBitmap(bm_heading, Button_Heading_Left,
                                        Button_Heading_Top, null);
								canvas.drawBitmap(bm_angle, Button_Angle_Left,
                                        Button_Angle_Top, null);
                            }
							else if (digiMode == 2) {
								canvas.drawBitmap(bm_magnet, Button_Magnet_Left,
                                        Button_Magnet_Top, null);
								canvas.drawBitmap(bm_location, Button_Location_Left,
                                        Button_Location_Top, null);
								canvas.drawBitmap(bm_heading_hl, Button_Heading_Left,
                                        Button_Heading_Top, null);
								canvas.drawBitmap(bm_angle, Button_Angle_Left,
                                        Button_Angle_Top, null);
                            }
							else {
								canvas.drawBitmap(bm_magnet, Button_Magnet_Left,
                                        Button_Magnet_Top, null);
								canvas.drawBitmap(bm_location, Button_Location_Left,
                                        Button_Location_Top, null);
								canvas.drawBitmap(bm_heading, Button_Heading_Left,
                                        Button_Heading_Top, null);
								canvas.drawBitmap(bm_angle_hl, Button_Angle_Left,
                                        Button_Angle_Top, null);
                            }
						}

						// The settings icon is highlighted while the overlay is open.
						if (OLoptions_Open) {
							canvas.drawBitmap(bm_settings, Button_Settings_Left,
                                    Button_Settings_Top, p_Info_hl);
						}
						else {
							canvas.drawBitmap(bm_settings, Button_Settings_Left,
                                    Button_Settings_Top, null);
						}

						if (Button_Info_Pressed) {
							canvas.drawBitmap(bm_info, Button_Info_Left,
                                    Button_Info_Top, p_Info_hl);
							// The info highlight ends 2000 ms after the press.
							if ((System.currentTimeMillis() - Button_Info_Presstime) > 2000) {
                                Button_Info_Pressed = false;
                            }
						} else {
							canvas.drawBitmap(bm_info, Button_Info_Left,
                                    Button_Info_Top, null);
                        }

						// slide the options list in or out
						if (OLoptions_Open) {
                            // 0.2 percent per ms, so 500 ms from closed to open; SelectedOption
                            // resets only once fully closed.
                            OLoptions_PC += 0.2f * deltatime;
                            if (OLoptions_PC > 100) OLoptions_PC = 100;
						}
						else if (OLoptions_PC > 0) {
                            // Closing runs at the same rate.
                            OLoptions_PC -= 0.2f * deltatime;
							if (OLoptions_PC < 0) {
								OLoptions_PC = 0;
                                SelectedOption = -1;
							}
						}

						if (OLoptions_PC > 0) {
							// The background slides in during the first half: pcheight reaches 100
							// at PC 50. Example: PC 25 offsets the list left by half its width.
							float pcheight = 2 * OLoptions_PC;
							if (pcheight > 100) pcheight = 100;
							OLHeight = OL_Options_PixelsPerRow * 6;

							// left equals OL_Options_Left once the slide is done.
							float left = OL_Options_Left - OL_Options_Width * (1 - pcheight * 0.01f);
							canvas.drawRect(left, OL_Options_Top - OLHeight, left + OL_Options_Width, OL_Options_Top, p_OL_Background);

							if (OLoptions_PC > 50) {
								// Text fades in over the second half: PC 50 gives alpha 5, PC 100
								// gives 255.
								int Alpha = (int) (255 - ((100 - OLoptions_PC) / 50f) * 250);
								p_OL_Text.setAlpha(Alpha);
                                float vx = OL_Options_PixelsPerRow * 0.7f;
                                float vy = OL_Options_PixelsPerRow * 0.65f;
                                float vtop = OL_Options_Top - OLHeight;
                                // Six rows drawn top to bottom in OptionTitles order, the open one
                                // highlighted with its arrow.
                                for (int i = 0; i < 6; i++) {
									canvas.drawLine(OL_Options_Left,
                                            vtop, left + OL_Options_Width, vtop, p_OLLine);
                                    if (i == SelectedOption) {
                                        canvas.drawText(OptionTitles[i], OL_Options_TextStartX + left, vtop + vx, p_OL_Text_hl);
                                        canvas.drawText("\u25B6", OL_Options_Width + left - OL_Options_TextSze * 1.2f, vtop + vy, p_OL_Text_Arrow_hl);
                                    } else {
                                        canvas.drawText(OptionTitles[i], OL_Options_TextStartX + left, vtop + vx, p_OL_Text);
                                        canvas.drawText("\u25B6", OL_Options_Width + left - OL_Options_TextSze * 1.2f, vtop + vy, p_OL_Text_Arrow);
                                    }
                                    vtop += OL_Options_PixelsPerRow;
                                }
                            }

                        }

						// Submenus appear once the slide is 90% done.
						if (OLoptions_Open && OLoptions_PC >= 90) {

							// bubble option menu section
							if (SelectedOption == 0) {
                                float vx = OL_Bubble_PixelsPerRow * 0.7f;
                                float vtop = OL_Bubble_Top;
								canvas.drawRect(OL_Bubble_Left, OL_Bubble_Top, OL_Bubble_Left + OL_Bubble_Width,
                                        OL_Bubble_Top + OL_Bubble_PixelsPerRow * 3,
                                        p_OL_Background);
                                for (int i = 0; i < 3; i++) {
									canvas.drawLine(OL_Bubble_Left,
                                            vtop, OL_Bubble_Left + OL_Bubble_Width,
                                            vtop, p_OLLine);
									// Without an accelerometer On and Calibrate are greyed and
									// only Off is drawn as enabled.
									if (!AccSensorFound && (i != 1)) {
										canvas.drawText(OL_Bubble_Text[i],
                                                OL_Bubble_TextStartX, vtop + vx,
                                                p_OL_Text_dis);
									}
									else {
                                        if (i == OL_Bubble_SelectedOption)
											canvas.drawText(OL_Bubble_Text[i],
                                                    OL_Bubble_TextStartX, vtop + vx,
                                                    p_OL_Text_hl);
                                        else
											canvas.drawText(OL_Bubble_Text[i],
                                                    OL_Bubble_TextStartX, vtop + vx,
                                                    p_OL_Text);
                                    }
                                    vtop += OL_Bubble_PixelsPerRow;
                                }
                                canvas.drawLine(OL_Bubble_Left,
                                        vtop, OL_Bubble_Left + OL_Bubble_Width,
                                        vtop, p_OLLine);
                            }

                            // needle option menu section
                            if (SelectedOption == 1) {
                                float vx = OL_Needle_PixelsPerRow * 0.7f;
                                float vtop = OL_Needle_Top;
                                canvas.drawRect(OL_Needle_Left, OL_Needle_Top, OL_Needle_Left + OL_Needle_Width,
                                        OL_Needle_Top + OL_Needle_PixelsPerRow * 3,
                                        p_OL_Background);
                                for (int i = 0; i < 3; i++) {
                                    canvas.drawLine(OL_Needle_Left,
                                            vtop, OL_Needle_Left + OL_Needle_Width,
                                            vtop, p_OLLine);
                                    // Without a location True North and Both are greyed, matching
                                    // the touch rule.
                                    if (!LocationFound && (i > 0)) {
										canvas.drawText(OL_Needle_Text[i],
                                                OL_Needle_TextStartX, vtop + vx,
                                                p_OL_Text_dis);
									}
									else {
                                        if (i == OL_Needle_SelectedOption)
											canvas.drawText(OL_Needle_Text[i],
                                                    OL_Needle_TextStartX, vtop + vx,
                                                    p_OL_Text_hl);
                                        else
											canvas.drawText(OL_Needle_Text[i],
                                                    OL_Needle_TextStartX, vtop + vx,
                                                    p_OL_Text);
                                    }
                                    vtop += OL_Needle_PixelsPerRow;
                                }
                                canvas.drawLine(OL_Needle_Left,
                                        vtop, OL_Needle_Left + OL_Needle_Width,
                                        vtop, p_OLLine);
                            }

                            // location option menu section
                            if (SelectedOption == 2) {
                                float vx = OL_Location_PixelsPerRow * 0.7f;
                                float vtop = OL_Location_Top;
                                canvas.drawRect(OL_Location_Left, OL_Location_Top, OL_Location_Left
                                        + OL_Location_Width, OL_Location_Top
                                        + OL_Location_PixelsPerRow * 5,
                                        p_OL_Background);
                                float vy = OL_Options_PixelsPerRow * 0.65f;
                                for (int i = 0; i < 5; i++) {
                                    canvas.drawLine(OL_Location_Left,
                                            vtop, OL_Location_Left + OL_Location_Width,
                                            vtop, p_OLLine);
                                    // Rows disabled in onCreate are grey; Manual carries an arrow
                                    // because choosing it shows the Set box.
                                    if (!OL_Location_Enabled[i]) canvas.drawText(OL_Location_Text[i],
                                            OL_Location_TextStartX, vtop + vx, p_OL_Text_dis);
                                    else if (i == OL_Location_SelectedOption) {
                                        canvas.drawText(OL_Location_Text[i], OL_Location_TextStartX, vtop + vx, p_OL_Text_hl);
                                        if (i == 3)
                                            canvas.drawText("\u25B6", OL_Location_Left + OL_Location_Width - OL_Options_TextSze * 1.2f,
                                                    vtop + vy, p_OL_Text_Arrow_hl);
                                    } else {
                                        canvas.drawText(OL_Location_Text[i], OL_Location_TextStartX, vtop + vx, p_OL_Text);
                                        if (i == 3) {
                                            canvas.drawText("\u25B6", OL_Location_Left + OL_Location_Width - OL_Options_TextSze * 1.2f,
                                                    vtop + vy, p_OL_Text_Arrow);
                                        }
                                    }

                                    vtop += OL_Location_PixelsPerRow;
                                }
                                canvas.drawLine(OL_Location_Left,
                                        vtop, OL_Location_Left + OL_Location_Width,
                                        vtop, p_OLLine);

                                // The Set box shows only while Manual is the selected row.
                                if (OL_Location_SelectedOption == 3) {
                                    canvas.drawRect(OL_SetManualLocation_Left, OL_SetManualLocation_Top,
                                            OL_SetManualLocation_Left + OL_SetManualLocation_Width,
                                            OL_SetManualLocation_Top + OL_SetManualLocation_PixelsPerRow * 1, p_OL_Background);
                                    vx = OL_SetManualLocation_PixelsPerRow * 0.7f;
                                    vtop = OL_SetManualLocation_Top;
                                    for (int i = 0; i < 1; i++) {
                                        canvas.drawLine(OL_SetManualLocation_Left,
                                                vtop, OL_SetManualLocation_Left + OL_SetManualLocation_Width,
                                                vtop, p_OLLine);
                                        // Highlighted while the set-location screen is being
                                        // entered.
                                        if (i == OL_SetManualLocation_SelectedOption) {
                                            canvas.drawText(OL_SetManualLocation_Text[i],
                                                    OL_SetManualLocation_TextStartX,
                                                    vtop + vx, p_OL_Text_hl);
                                        } else {
                                            canvas.drawText(OL_SetManualLocation_Text[i],
                                                    OL_SetManualLocation_TextStartX,
                                                    vtop + vx, p_OL_Text);
                                        }
                                        vtop += OL_SetManualLocation_PixelsPerRow;
                                    }
                                    canvas.drawLine(OL_SetManualLocation_Left,
                                            vtop, OL_SetManualLocation_Left + OL_SetManualLocation_Width,
                                            vtop, p_OLLine);
                                }
                            }

                            // degree notation option menu section
                            if (SelectedOption == 3) {
                                float vx = OL_Heading_PixelsPerRow * 0.7f;
                                float vtop = OL_Heading_Top;
                                canvas.drawRect(OL_Heading_Left, OL_Heading_Top, OL_Heading_Left
                                        + OL_Heading_Width, OL_Heading_Top
                                        + OL_Heading_PixelsPerRow * 2,
                                        p_OL_Background);
                                for (int i = 0; i < 2; i++) {
                                    canvas.drawLine(OL_Heading_Left,
                                            vtop, OL_Heading_Left + OL_Heading_Width,
                                            vtop, p_OLLine);
                                    if (i == OL_Heading_SelectedOption) {
                                        canvas.drawText(OL_Heading_Text[i],
                                                OL_Heading_TextStartX,
                                                vtop + vx, p_OL_Text_hl);
                                    } else {
                                        canvas.drawText(OL_Heading_Text[i],
                                                OL_Heading_TextStartX,
                                                vtop + vx, p_OL_Text);
                                    }
                                    vtop += OL_Heading_PixelsPerRow;
                                }
                                canvas.drawLine(OL_Heading_Left,
                                        vtop, OL_Heading_Left + OL_Heading_Width,
                                        vtop, p_OLLine);
                            }

                            // coordinate notation option menu section
                            if (SelectedOption == 4) {
                                float vx = OL_Coordinates_PixelsPerRow * 0.7f;
                                float vtop = OL_Coordinates_Top;
                                canvas.drawRect(OL_Coordinates_Left, OL_Coordinates_Top,
                                        OL_Coordinates_Left + OL_Coordinates_Width,
                                        OL_Coordinates_Top + OL_Coordinates_PixelsPerRow
                                                * 3, p_OL_Background);
                                for (int i = 0; i < 3; i++) {
                                    canvas.drawLine(OL_Coordinates_Left, vtop,
                                            OL_Coordinates_Left + OL_Coordinates_Width,
                                            vtop, p_OLLine);
                                    if (i == OL_Coordinates_SelectedOption) {
                                        canvas.drawText(OL_Coordinates_Text[i],
                                                OL_Coordinates_TextStartX, vtop
                                                        + vx, p_OL_Text_hl);
                                    } else {
                                        canvas.drawText(OL_Coordinates_Text[i],
                                                OL_Coordinates_TextStartX, vtop
                                                        + vx, p_OL_Text);
                                    }
                                    vtop += OL_Coordinates_PixelsPerRow;
                                }
                                canvas.drawLine(OL_Coordinates_Left, vtop,
                                        OL_Coordinates_Left + OL_Coordinates_Width,
                                        vtop, p_OLLine);
                            }

                            // magnetic north menu section, two text lines per option
                            if (SelectedOption == 5) {
                                float vx = OL_MagNorth_PixelsPerRow * 0.7f;
                                // Each option takes two rows: the first line is nudged down a
                                // tenth of a row, the second up a tenth.
                                float dvx = OL_MagNorth_PixelsPerRow * 0.1f;
                                float vtop = OL_MagNorth_Top;
                                canvas.drawRect(OL_MagNorth_Left, OL_MagNorth_Top, OL_MagNorth_Left
                                        + OL_MagNorth_Width, OL_MagNorth_Top
                                        + OL_MagNorth_PixelsPerRow * 4,
                                        p_OL_Background);
                                for (int i = 0; i < 2; i++) {
                                    canvas.drawLine(OL_MagNorth_Left,
                                            vtop, OL_MagNorth_Left + OL_MagNorth_Width,
                                            vtop, p_OLLine);
                                    // Option 1, the horizontal-plane correction, is grey without
                                    // an accelerometer.
                                    if (!AccSensorFound && (i == 1)) {
										canvas.drawText(OL_MagNorth_Text[i],
                                                OL_MagNorth_TextStartX, vtop + vx + dvx,
                                                p_OL_Text_dis);
                                        canvas.drawText(OL_MagNorth_Text2[i],
                                                OL_MagNorth_TextStartX, vtop + vx - dvx + OL_MagNorth_PixelsPerRow,
                                                p_OL_Text_dis);
									}
									else {
                                        if (i == OL_MagNorth_SelectedOption) {
                                            canvas.drawText(OL_MagNorth_Text[i],
                                                    OL_MagNorth_TextStartX, vtop + vx + dvx, p_OL_Text_hl);
                                            canvas.drawText(OL_MagNorth_Text2[i],
                                                    OL_MagNorth_TextStartX, vtop + vx - dvx + OL_MagNorth_PixelsPerRow, p_OL_Text_hl);
                                        }
                                        else {
                                            canvas.drawText(OL_MagNorth_Text[i],
                                                    OL_MagNorth_TextStartX, vtop + vx + dvx, p_OL_Text);
                                            canvas.drawText(OL_MagNorth_Text2[i],
                                                    OL_MagNorth_TextStartX, vtop + vx - dvx + OL_MagNorth_PixelsPerRow, p_OL_Text);
                                        }
                                    }
                                    // Advances two rows per option.
                                    vtop += OL_MagNorth_PixelsPerRow + OL_MagNorth_PixelsPerRow;
                                }
                                canvas.drawLine(OL_MagNorth_Left,
                                        vtop, OL_MagNorth_Left + OL_MagNorth_Width,
                                        vtop, p_OLLine);
                            }
                        }

                        // Fade into calibration: alpha rises 250 per 400 ms.
                        if (CALbuttonhighlight) {
                            int Alpha = (int) ((250 * (currenttime - calbuttonpresstime)) / 400);

                            if (Alpha < 0) Alpha = 0;
                            if (Alpha > 255) Alpha = 255;

                            p_fadeintocal.setAlpha(Alpha);

                            canvas.drawRect(LEVEL_Left, LEVEL_Top, LEVEL_Left + LEVEL_Width, LEVEL_Top
                                    + LEVEL_Height, p_fadeintocal);

                            // At 260 ms, alpha about 162, the calibration screen replaces the
                            // compass and its own fade in begins.
                            if ((currenttime - calbuttonpresstime) > 260.0f) {
                                CALbuttonhighlight = false;
                                CAL2buttonhighlight = CAL1buttonhighlight = false;
                                drawcalibrationfinishedtext = false;
                                CalibrateScreen = true;
                                CalibrateScreenStarttime = System.currentTimeMillis();
                            }
                        }

                        // Fade into set-location, switching screens at 0.65 of LocationFadeTime,
                        // 260 ms.
                        if (SetLocationPressed) {
                            int Alpha = (int) ((250 * ((currenttime - SetLocationPressTime))) / LocationFadeTime);

                            if (Alpha < 0) Alpha = 0;
                            if (Alpha > 255) Alpha = 255;
                            p_fadeintocal.setAlpha(Alpha);
                            canvas.drawRect(LEVEL_Left, LEVEL_Top, LEVEL_Left + LEVEL_Width,
                                    LEVEL_Top + LEVEL_Height, p_fadeintocal);
                            // SetLocationMode is switched on here, on the drawing thread.
                            if ((currenttime - SetLocationPressTime) > LocationFadeTime * 0.65f) {
                                SetLocationPressed = false;
                                SetLocationMode = true;
                                LocationScreenStarttime = System.currentTimeMillis();
                            }
                        }

                        // Fade back onto the compass after calibration or set-location, over
                        // fadebackinduration.
                        if (fadebackin) {
                            int Alpha = (int) (255 - ((250 * (currenttime - fadebackinstarttime)) / fadebackinduration));

                            if (Alpha < 0) Alpha = 0;
                            if (Alpha > 255) Alpha = 255;
                            p_fadeintocal.setAlpha(Alpha);
                            canvas.drawRect(LEVEL_Left, LEVEL_Top, LEVEL_Left + LEVEL_Width,
                                    LEVEL_Top + LEVEL_Height, p_fadeintocal);
                            if ((currenttime - fadebackinstarttime) > fadebackinduration) {
                                fadebackin = false;
                            }
                        }
                    }
                    // calibration screen section
                    else {
                        // Calibration screen.
                        String senttext = "Calibrate Bubble Level";
                        float TextOffset = p_CAL_Title.measureText(senttext) * 0.5f;
                        canvas.drawText(senttext, LEVEL_Left + 0.5f
                                * LEVEL_Width - TextOffset, LEVEL_Top + LEVEL_Height * 0.05f,
                                p_CAL_Title);
                        // Pictures of the two device positions for steps 1 and 2.
                        canvas.drawBitmap(bm_cal_flat_tablet, LEVEL_Left, LEVEL_Top + LEVEL_Height * 0.17f, null);
                        canvas.drawBitmap(bm_cal_perp_tablet, LEVEL_Left, LEVEL_Top + LEVEL_Height * 0.57f, null);
                        // The current step's text is drawn highlighted over a shadow offset by 2
                        // px; the other step is grey.
                        if (!cal1done && !cal2done) {
                            canvas.drawText("1. Lay flat & Touch CAL", LEVEL_Left + 0.05f
                                    * LEVEL_Width + 2, LEVEL_Top + LEVEL_Height * 0.15f + 2, p_CALText_b);
                            canvas.drawText("1. Lay flat & Touch CAL", LEVEL_Left + 0.05f
                                    * LEVEL_Width, LEVEL_Top + LEVEL_Height * 0.15f, p_CALText_h);
                        } else
                            canvas.drawText("1. Lay flat & Touch CAL", LEVEL_Left + 0.05f
                                    * LEVEL_Width, LEVEL_Top + LEVEL_Height * 0.15f, p_CALText_nh);
                        if (cal1done && !cal2done) {
                            canvas.drawText("2. Stand Horizontal & Touch CAL", LEVEL_Left + 0.05f
                                    * LEVEL_Width + 2, LEVEL_Top + LEVEL_Height * 0.55f + 2, p_CALText_b);
                            canvas.drawText("2. Stand Horizontal & Touch CAL", LEVEL_Left + 0.05f
                                    * LEVEL_Width, LEVEL_Top + LEVEL_Height * 0.55f, p_CALText_h);
                        } else
                            canvas.drawText("2. Stand Horizontal & Touch CAL", LEVEL_Left + 0.05f
                                    * LEVEL_Width, LEVEL_Top + LEVEL_Height * 0.55f, p_CALText_nh);
                        canvas.drawLine(LEVEL_Left + LEVEL_Width * 0.05f, LEVEL_Top + LEVEL_Height * 0.5f,
                                LEVEL_Left + LEVEL_Width * 0.95f, LEVEL_Top + LEVEL_Height * 0.5f, p_dividingline);
                        // Labels are centred with the half widths measured in init_paints.
                        float TX = ClearCAL_Left + ClearCAL_Width * 0.5f - ClearCALTextOffset;
                        float TY = ClearCAL_Top + 0.7f * ClearCAL_Height;
                        // The highlight ends on the first frame more than 400 ms after the press.
                        if (clearbuttonhighlight) {
                            canvas.drawRect(ClearCAL_Left, ClearCAL_Top,
                                    ClearCAL_Left + ClearCAL_Width,
                                    ClearCAL_Top + ClearCAL_Height,
                                    p_clear_h);
                            canvas.drawText("Clear CAL", TX, TY, p_ClearCALText_h);
                            if ((currenttime - clearbuttonpresstime) > 400)
                                clearbuttonhighlight = false;
                        } else {
                            canvas.drawRect(ClearCAL_Left, ClearCAL_Top,
                                    ClearCAL_Left + ClearCAL_Width,
                                    ClearCAL_Top + ClearCAL_Height,
                                    p_clear);
                            canvas.drawText("Clear CAL", TX, TY, p_ClearCALText);
                        }
                        TX = Cancel_Left + Cancel_Width * 0.5f - CancelTextOffset;
                        TY = Cancel_Top + 0.7f * Cancel_Height;
                        if (cancelbuttonhighlight) {
                            canvas.drawRect(Cancel_Left, Cancel_Top, Cancel_Left + Cancel_Width,
                                    Cancel_Top + Cancel_Height, p_cancel_h);
                            if ((currenttime - cancelbuttonpresstime) > 400)
                                cancelbuttonhighlight = false;
                            canvas.drawText("Cancel", TX, TY, p_cancelText_h);
                        } else {
                            canvas.drawRect(Cancel_Left, Cancel_Top, Cancel_Left + Cancel_Width,
                                    Cancel_Top + Cancel_Height, p_cancel);
                            canvas.drawText("Cancel", TX, TY, p_cancelText);
                        }

                        // Button states: highlighted for 2000 ms after a touch, dimmed when the
                        // step is unavailable or done, and both dimmed once calibration has ended.
                        if (cal2done == false) {
                            if (CAL1buttonhighlight) {
                                canvas.drawBitmap(bm_cal_button_h, matrix_cal1, null);
                                if ((currenttime - cal1buttonpresstime) > 2000)
                                    CAL1buttonhighlight = false;
                            }
                            else if (cal1done) canvas.drawBitmap(bm_cal_button_d, matrix_cal1, null);
                            else canvas.drawBitmap(bm_cal_button, matrix_cal1, null);
                            if (CAL2buttonhighlight) {
                                canvas.drawBitmap(bm_cal_button_h, matrix_cal2, null);
                                if ((currenttime - cal2buttonpresstime) > 2000)
                                    CAL2buttonhighlight = false;
                            }
                            else if (cal1done && !cal2done) canvas.drawBitmap(bm_cal_button, matrix_cal2, null);
                            else canvas.drawBitmap(bm_cal_button_d, matrix_cal2, null);
                        }
                        else {
                            canvas.drawBitmap(bm_cal_button_d, matrix_cal1, null);
                            canvas.drawBitmap(bm_cal_button_d, matrix_cal2, null);
                        }
                        // progress rings while a calibration step is running
                        int RadIncrement = 5;
                        // A ring around each tick position fills clockwise over the 2000 ms wait,
                        // one spoke per 5 degrees.
                        if (docal1) {
                            if (currenttime - docal1starttime < 2000) {
                                int cint = (int) (currenttime - docal1starttime);
                                // Integer arithmetic: cint * 360 / 2000 drops the fraction, so
                                // 1000 ms gives 180.
                                float per2 = cint * 360 / 2000;
                                for (float per = 0; per < per2; per += RadIncrement) {
                                    // Alpha grows around the ring from 25, and the leading part
                                    // brightens past 120 degrees.
                                    int Alpha = ((int) ((25 + 150 * per / 360)));
                                    if (per2 > 120) {
                                        if (per < (per2 - 120) * 1.5f) Alpha = ((int) ((104 + 150 * per / 360)));
                                    }
                                    p_ProgressRing.setAlpha(Alpha);
                                    float ang = (float) ((per - 90) / 180 * Math.PI);
                                    float vx = (float) (GreenTickSize * 1.1f * Math.cos(ang));
                                    float vy = (float) (GreenTickSize * 1.1f * Math.sin(ang));
                                    canvas.drawLine(GreenTickCenterX + vx,
                                            GreenTickCenterY + vy,
                                            GreenTickCenterX + 0.7f * vx,
                                            GreenTickCenterY + 0.7f * vy, p_ProgressRing);
                                }
                            }
                        }
                        if (docal2) {
                            if (currenttime - docal2starttime < 2000) {
                                int cint = (int) (currenttime - docal2starttime);
                                float per2 = cint * 360 / 2000;
                                for (float per = 0; per < per2; per += RadIncrement) {
                                    int Alpha = ((int) ((25 + 150 * per / 360)));
                                    if (per2 > 120) {
                                        if (per < (per2 - 120) * 1.5f) Alpha = ((int) ((104 + 150 * per / 360)));
                                    }
                                    p_ProgressRing.setAlpha(Alpha);
                                    float ang = (float) ((per - 90) / 180 * Math.PI);
                                    float vx = (float) (GreenTickSize * 1.1f * Math.cos(ang));
                                    float vy = (float) (GreenTickSize * 1.1f * Math.sin(ang));
                                    canvas.drawLine(GreenTick2CenterX + vx,
                                            GreenTick2CenterY + vy,
                                            GreenTick2CenterX + 0.7f * vx,
                                            GreenTick2CenterY + 0.7f * vy, p_ProgressRing);
                                }
                            }
                        }
                        // Each green tick marks a completed step.
                        if (cal1done) {
                            canvas.drawBitmap(bm_greentick, matrix_gt1, null);
                        }
                        if (drawtick2) {
                            canvas.drawBitmap(bm_greentick, matrix_gt2, null);
                        }
                        // Fade in over the screen's first 400 ms.
                        if ((currenttime - CalibrateScreenStarttime) < 400) {
                            int alp = (int) (255 - (250 * (currenttime - CalibrateScreenStarttime)) / 400);
                            if (alp < 0) alp = 0;
                            if (alp > 255) alp = 255;
                            p_fadeintocal.setAlpha(alp);
                            canvas.drawRect(LEVEL_Left, LEVEL_Top, LEVEL_Left + LEVEL_Width,
                                    LEVEL_Top + LEVEL_Height, p_fadeintocal);
                        }
                        // After the last step, Clear CAL or Cancel the screen fades to black over
                        // calfinshedfadetime, then the compass fades back in.
                        if (cal2done) {
                            int Alpha = (int) ((250 * (currenttime - calfinishedtime)) / calfinshedfadetime);

                            if (Alpha < 0) Alpha = 0;
                            if (Alpha > 255) Alpha = 255;

                            p_fadeintocal.setAlpha(Alpha);

                            canvas.drawRect(LEVEL_Left, LEVEL_Top, LEVEL_Left + LEVEL_Width, LEVEL_Top
                                    + LEVEL_Height, p_fadeintocal);
                            // The switch back happens on the first frame after the fade.
                            if ((currenttime - calfinishedtime) > calfinshedfadetime) {
                                fadebackin = true;
                                fadebackinstarttime = System.currentTimeMillis();
                                CalibrateScreen = false;
                                // The Bubble row returns from Calibrate to On or Off.
                                if (OPTION_BubbleOn) OL_Bubble_SelectedOption = 0;
                                if (!OPTION_BubbleOn) OL_Bubble_SelectedOption = 1;
                            }
                        }
                    }

                    // The Complete message fades over 2400 ms; it is drawn outside the screen
                    // branches, so it stays visible over the compass after the switch.
                    if (drawcalibrationfinishedtext) {
                        int Alpha = (int) (255 - ((250 * (currenttime - calibrationtextstarttime)) / 2400));
                        if (Alpha < 0)
                            Alpha = 0;
                        if (Alpha > 255)
                            Alpha = 255;
                        p_CALcompleteText.setAlpha(Alpha);
                        float TextOffset = p_CALcompleteText.measureText("Calibration") * 0.5f;
                        canvas.drawText("Calibration", LEVEL_Left + LEVEL_Width * 0.5f
                                - TextOffset, LEVEL_Top + LEVEL_Height * 0.46f,
                                p_CALcompleteText);
                        TextOffset = p_CALcompleteText.measureText("Complete") * 0.5f;
                        canvas.drawText("Complete", LEVEL_Left + LEVEL_Width * 0.5f
                                - TextOffset, LEVEL_Top + LEVEL_Height * 0.59f,
                                p_CALcompleteText);
                        if ((currenttime - calibrationtextstarttime) > 2400)
                            drawcalibrationfinishedtext = false;
                    }
                    // The Cleared message uses the same timing.
                    if (drawcalibrationcleartext) {
                        int Alpha = (int) (255 - ((250 * (currenttime - calibrationcleartextstarttime)) / 2400));
                        if (Alpha < 0) Alpha = 0;
                        if (Alpha > 255) Alpha = 255;
                        p_CALcompleteText.setAlpha(Alpha);
                        float TextOffset = p_CALcompleteText.measureText("Calibration") * 0.5f;
                        canvas.drawText("Calibration", LEVEL_Left + LEVEL_Width * 0.5f - TextOffset, LEVEL_Top + LEVEL_Height * 0.46f, p_CALcompleteText);
                        TextOffset = p_CALcompleteText.measureText("Cleared") * 0.5f;
                        canvas.drawText("Cleared", LEVEL_Left + LEVEL_Width * 0.5f - TextOffset, LEVEL_Top + LEVEL_Height * 0.59f, p_CALcompleteText);
                        if ((currenttime - calibrationcleartextstarttime) > 2400)
                            drawcalibrationcleartext = false;
                    }
                    // Posting shows the frame and releases the canvas lock.
                    ourHolder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

	}
