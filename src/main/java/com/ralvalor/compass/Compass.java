package com.ralvalor.compass;

import android.app.Activity;
import android.content.Context;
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
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

/**
 * Full-screen compass activity: it reads orientation from the accelerometer and magnetometer and
 * corrects magnetic north with the declination at the current location. Settings are loaded in
 * onResume and saved in onPause.
 */
public class Compass extends Activity implements View.OnTouchListener, SensorEventListener    {
	
	//Compass related variables
	float Beta;
	float Beta_ic; 
	float Gamma;
    float Gamma_ic;	
	float Epsilon;
	float Epsilon_ic;	
	
	boolean soundOn = true;
	//Magnetometer Sensor variables
	float Xmf = 1.0f, Ymf = 1.0f, Zmf = 1.0f;	
	float Xmf_ic, Ymf_ic, Zmf_ic;
	 
    //Sensor variables
	SensorManager SensorM;
	Sensor accSensor;
	Sensor magSensor;
	String MagSensorVendor;
	int MagSensorVersion;
    float MagSensorResolution;
    float MagSensorRange;
    float MagSensorPower;
    String MagSensorName;
	 
    //GPS   
    boolean LocationFound = false;
    double Latitude, Altitude;    
    double Longitude;	
	int LocationMode = 2;  //0 Auto
	                       //1 GPS
	                       //2 Network
	                       //3 User Defined location
	                       //4 none - manual compass
	LocationListener locationListenerGPS;
    LocationListener locationListenerNetwork;
    boolean GPSlocationListernerStarted = false;
    boolean NetworklocationListernerStarted = false;
    LocationManager locManager;
    Location lastKnownLocation;
    GeomagneticField GeoMagField;
    double GPSLatitude, GPSLongitude, GPSAltitude;
    boolean hasGPS, hasNetLoc, GPShasAltitude;
    double NetworkLatitude, NetworkLongitude, NetworkAltitude;
    boolean NetworkhasAltitude;
    boolean CustomPostitionSet = false ;
    double CustomLatitude = 0, CustomLongitude = 0, CustomAltitude = 0;
    boolean CustomhasAltitude = false;
    float CustomOffset = -5.54f;
    double PrevCustomLatitude = 0, PrevCustomLongitude = 0, PrevCustomAltitude = 0;
    boolean PrevCustomhasAltitude = false;
    float PrevCustomOffset = 0f;
    boolean GPSPostitionSet = false;
    boolean NetworkPostitionSet = false;

    
	//NorthOffset variables
	float NorthOffset = 0; 

	//mainmenu
    boolean Button_Info_Pressed;
    
    //User Options - optional
    int OPTION_CoordinateMode = 1;
	boolean SetLocationMode = false;
	boolean SetLocationPressed = false;
	boolean setlocationdone = false;
    long setlocationfinishtime = 0;	
	boolean RingTouched = false;
	
	//Graphics variables
	boolean SL_WorldMapPress = false;
 	boolean AccSensorFound = false;
	boolean MagneticSensorFound = false;
	float DISPLAY_Width,DISPLAY_Height;
	int dpi;
	GraphicsSurface ourSurfaceView;
	float offsetPhi = 0;
	float originaloffsetPhi = 0;
	float targetoffsetPhi = 0;
	float deviceRotation = 0;
	float originalEpsilon = 0;
	boolean OPTION_BubbleOn = true;
	boolean OPTION_QuadrantHeading = true;
	Handler myHandler;
	int digiMode = 0;
	boolean CalibrateScreen = false;
	boolean ResumeDone = false;
	boolean Graphicsloaded = false;
	long cancelbuttonpresstime = 0;
	boolean cancelbuttonhighlight = false;
	boolean cal1done = false;
	boolean cal2done = false;
	boolean drawtick2 = false;
	long calfinishedtime = 0;
	int calfinshedfadetime = 1200;
	int fadebackinduration = 1200;
	Thread loadThread;
	int sound1;
	int sound2;
	SoundPool sp;
	int loadingprogress = 0;
	long currenttime;
	long lasttime;
	Toast toast;
	
	//prefs
	SharedPreferences prefs;
	int OL_Needle_SelectedOption = 2;
	/**
	 * Indexed by LocationMode (0 Auto to 4 none), so it must keep exactly five entries.
	 */
	boolean[] OL_Location_Enabled = {true, true, true, true, true};
	int OL_MagNorth_SelectedOption = 0;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, since window features cannot be requested after content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		dpi = getResources().getDisplayMetrics().densityDpi;	
		DISPLAY_Width = getResources().getDisplayMetrics().widthPixels;
		DISPLAY_Height = getResources().getDisplayMetrics().heightPixels;

		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int rotation = display.getRotation();
		
		if (rotation == 0) {deviceRotation = 0; originalEpsilon = 90;}
		if (rotation == 1) {deviceRotation = 90; originalEpsilon = 180;}	
		if (rotation == 2) {deviceRotation = 180; originalEpsilon = -90;}
		if (rotation == 3) {deviceRotation = 270; originalEpsilon = 0;}	
		
		// This overrides the values just chosen, but they agree modulo 360: rotation 2 gives 90 +
		// 180 = 270, the same angle as -90, and rotation 3 gives 360, the same as 0.
		Epsilon = originalEpsilon = 90 + deviceRotation;
		originaloffsetPhi = 0;
		offsetPhi = 0;
		targetoffsetPhi = 0;		

		//Location
		locManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		hasGPS = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		hasNetLoc = locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		// Auto (index 0) is disabled only when both providers are off. Indices 3 and 4 always stay
		// enabled, so the fallback to 4 in onResume is always allowed.
		if(!hasGPS) {OL_Location_Enabled[1] = false; }
		if(!hasNetLoc) {OL_Location_Enabled[2] = false; }
		if(!hasGPS && !hasNetLoc) {OL_Location_Enabled[0] = false; }
		lasttime = currenttime = System.currentTimeMillis();
		
		// Graphics load on a background thread, started before the surface exists. Graphicsloaded
		// is set only after all three loading steps return.
		load_thread();
		ourSurfaceView = new GraphicsSurface (this);	
		ourSurfaceView.setOnTouchListener(this);
	
		setContentView(ourSurfaceView);		
	}


	@Override
	protected void onPause() {
		super.onPause();

		ourSurfaceView.pause();		
		// The SoundPool is released on every pause and rebuilt in onResume, so sound ids from an
		// earlier resume must not be reused.
		sp.release();

		// commit writes synchronously, so settings are on disk before the activity can be stopped.
		set_prefs();	
		
		//wait for loading thread to finish
		if(loadThread.isAlive()) {
	        try {
				loadThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
        
        // unregisterListener(this) removes both sensors in one call. It is skipped when neither
        // sensor was registered.
        if (MagneticSensorFound || AccSensorFound ) {
    		SensorM.unregisterListener(this);
      	}
        
        // myHandler is recreated on each resume, so the callback is removed from the same handler
        // that posted it.
        myHandler.removeCallbacks(runnable);
        
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		
		ourSurfaceView.resume();
		
		RingTouched = false;
		LocationFound = false;
		GPSlocationListernerStarted = false;
		Button_Info_Pressed = false;
		SetLocationMode = false;
		SetLocationPressed = false;
		SL_WorldMapPress = false;
		
		// Must come before the fallback check below, because LocationMode is read from preferences
		// here. A stored value outside 0..4 would index past the five-entry array.
		init_prefs();
		update_vars();
		
		sp = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		sound1 = sp.load(this, R.raw.click,1);
		sound2 = sp.load(this, R.raw.nok2,1);
		
		//fall back to no location if the selected mode is not available
		if(!OL_Location_Enabled[LocationMode]) {
			// set_prefs saves LocationMode on pause, so this fallback to 4 is also what the next
			// launch starts with.
			LocationMode = 4;
		}


		//Location
		lastKnownLocation = null;
		GeoMagField = null;
		// Auto prefers GPS whenever it is enabled and uses Network only when GPS is off. The toast
		// is shown only when neither provider is enabled.
		if (LocationMode == 0) {
			if(hasGPS) {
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
			  	// Declination is in degrees, positive east. Latitude, longitude and altitude in
			  	// metres are narrowed to float for GeomagneticField.
			  	GeomagneticField g = new GeomagneticField ((float) Latitude,(float) Longitude, (float) Altitude, System.currentTimeMillis());
				NorthOffset = g.getDeclination();
			  	LocationFound = true;
			  }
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
			    Toast toast = Toast.makeText(this, "Unable to get position from GPS or Network!  Location access might be disabled on your device.  Try entering location manually instead." , Toast.LENGTH_LONG);
			  	toast.setGravity(Gravity.CENTER, 0, 0 );
			  	toast.show();
				}
			}
		}
		
		else if (LocationMode == 1) {
			// The last known GPS fix is used even when GPS is disabled. Only the live listener
			// depends on hasGPS.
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
			// Without a saved custom position, LocationFound stays false from the reset above and
			// NorthOffset keeps its previous value. CustomAltitude is used whether or not
			// CustomhasAltitude is set.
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
			LocationFound = false;
		}
		
		//Sensors
		SensorM = (SensorManager) getSystemService(SENSOR_SERVICE);
		if (SensorM.getSensorList(Sensor.TYPE_ACCELEROMETER).size() == 0 ) {
			AccSensorFound = false;
			toast = Toast.makeText(this, "No Accelerometer Sensor Detected!" , Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0 );
			toast.show();
		}
		else{
			AccSensorFound = true;
			accSensor = SensorM.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    		// 25000 microseconds between samples means about 40 updates per second.
    		SensorM.registerListener(this, accSensor, 25000); 
		}
		// Without an accelerometer, the bubble and any MagNorth option other than 0 are turned
		// off.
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
			MagneticSensorFound = true; 
			GetMagSensorDetails();
		}

		//start the periodic runnable
		myHandler = new Handler();
        // The first run comes 150 ms after resume.
        myHandler.postDelayed(runnable, 150);
                             
		ResumeDone = true;
    } 

	
	public void onBackPressed(){
		
		// Cancels a location edit by restoring the Prev* snapshot, with a shorter 400 ms fade
		// back.
		if (SetLocationMode) {
			CustomLatitude = PrevCustomLatitude;
			CustomLongitude = PrevCustomLongitude;
			CustomAltitude = PrevCustomAltitude;
			CustomhasAltitude = PrevCustomhasAltitude;
			CustomOffset = PrevCustomOffset;
			fadebackinduration = 400;
			setlocationdone = true;
			setlocationfinishtime = System.currentTimeMillis();
		}
		else if  (CalibrateScreen) {
			//user backed out
			if (!cal2done) {
        		if (sound1!=0) {
             		if (soundOn) {sp.play(sound1,(float) 0.1, (float) 0.1, 0, 0, 1);
             		}
        		}
				Beta = Beta_ic; 
				Gamma = Gamma_ic; 	
				Epsilon = Epsilon_ic;
				Xmf = Xmf_ic;
				Ymf = Ymf_ic;
				Zmf = Zmf_ic;
				cal1done = false;
	         	drawtick2 = false;
	         	cal2done = true;   
	         	offsetPhi = targetoffsetPhi = originaloffsetPhi;
				calfinishedtime = cancelbuttonpresstime = System.currentTimeMillis();
				calfinshedfadetime = 300;
				fadebackinduration = 300;
		     	cancelbuttonhighlight = true;
			}
			
		}
		else {
			finish();
		}
		
	}
	
	
	
        
	 private void getlocationGPS() {
		 // The flag keeps one GPS listener at a time. onResume clears it so the next call
		 // registers again.
		 if (!GPSlocationListernerStarted) {
			 // Define a listener that responds to location updates
			 locationListenerGPS = new LocationListener() {
			     @Override
				public void onLocationChanged(Location location) {
       		    GPSLatitude = location.getLatitude();
       		    GPSLongitude = location.getLongitude();
       		    GPShasAltitude = location.hasAltitude();
       		    
       		    if (GPShasAltitude) {
       		    	GPSAltitude = location.getAltitude();
       		    }
       		    else {
       		    	GPSAltitude = 0;
       		    }
       		   
       		    GPSPostitionSet = true;
       		    
       		    if (LocationMode == 0 || LocationMode == 1) {
       		       Latitude = GPSLatitude;
       		       Longitude = GPSLongitude; 
       		       Altitude = GPSAltitude;
       		       
                   GeomagneticField g = new GeomagneticField ((float) Latitude,(float) Longitude, (float) Altitude, System.currentTimeMillis());
			       NorthOffset = g.getDeclination();
			       
       		 	   LocationFound = true;
       		   }
       		    // The listener stays registered only when digiMode is 1 and the mode is Auto or
       		    // GPS. Otherwise it removes itself after one fix and clears its flag, so
       		    // getlocationGPS can start it again.
       		    if (digiMode != 1 || LocationMode > 1) {
         		   GPSlocationListernerStarted = false;	
         		   locManager.removeUpdates(locationListenerGPS);
       		    }	  
       		    
			     }
			     
			    
			     public void onStatusChanged(String provider, int status, Bundle extras) {}
			     
			     public void onProviderEnabled(String provider) {}
			
			     public void onProviderDisabled(String provider) {}
			   };
	
			  // Register the listener with the Location Manager to receive location updates
			  locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, locationListenerGPS);
			  GPSlocationListernerStarted = true;   		  
		 }
     }
     
    private void getlocationNetwork() {
    	// Unlike the GPS flag, this flag is not cleared in onResume.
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
	       		   
	       		    NetworkPostitionSet = true;
	       		    
	       		    if (LocationMode == 0 || LocationMode == 2) {
	       		       Latitude = NetworkLatitude;
	       		       Longitude = NetworkLongitude; 
	       		       Altitude = NetworkAltitude;
	       		       
	                   GeomagneticField g = new GeomagneticField ((float) Latitude,(float) Longitude, (float) Altitude, System.currentTimeMillis());
				       NorthOffset = g.getDeclination();
				       
	       		 	   LocationFound = true;
	       		   }
	       		   // Same rule as the GPS listener: it stays registered only when digiMode is 1
	       		   // and the mode is Auto or Network.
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
			  NetworklocationListernerStarted = true; 
			  
    	}		  
    }
 
    private void GetMagSensorDetails() {
    	// The sensor is registered at 40 Hz here, so this must run only once per resume to avoid
    	// registering it twice.
    	if (MagneticSensorFound) {
	    	magSensor = SensorM.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	    	SensorM.registerListener(this, magSensor, 25000);
	      	MagSensorName = magSensor.getName();
	    	MagSensorVendor = magSensor.getVendor();
	    	MagSensorVersion = magSensor.getVersion();
	        MagSensorResolution = magSensor.getResolution();
	        MagSensorRange = magSensor.getMaximumRange();
	        MagSensorPower = magSensor.getPower();	        
    	}
    }
    
	  private void load_thread() {
	      loadThread = new Thread(new Runnable() { 
	          public void run() { 
	          	init_graphics();
	          	// loadingprogress goes from 0 to 2 as the first two steps finish. Only
	          	// Graphicsloaded signals that bitmaps are ready.
	          	loadingprogress++;
	          	init_paints();
	          	loadingprogress++;
	          	generateBitmaps();
	          	Graphicsloaded = true;
	       
	          } 
	          });
	      loadThread.start();
	  }
	  
	  private void init_prefs() {
	  	  
    	  //defaults
	      prefs = getSharedPreferences("prefs", 0);
	      SharedPreferences.Editor editor = prefs.edit();
	      // Defaults are written only for missing keys, so the current field values become the
	      // first saved settings and are never overwritten here.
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
		  // Coordinates are stored as float, so only about 7 significant digits survive a save and
		  // reload.
		  if (!prefs.contains("CustomLatitude")) editor.putFloat("CustomLatitude", (float) CustomLatitude); 
		  if (!prefs.contains("CustomLongitude")) editor.putFloat("CustomLongitude", (float) CustomLongitude);   
		  if (!prefs.contains("CustomAltitude")) editor.putFloat("CustomAltitude", (float) CustomAltitude);  
		  if (!prefs.contains("CustomhasAltitude")) editor.putBoolean("CustomhasAltitude", CustomhasAltitude);
	      editor.commit();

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
		  // The defaults passed here are narrowed to float, because prefs store float only.
		  CustomLatitude = prefs.getFloat("CustomLatitude",(float) CustomLatitude);
		  CustomLongitude = prefs.getFloat("CustomLongitude", (float) CustomLongitude);
		  CustomAltitude = prefs.getFloat("CustomAltitude",(float) CustomAltitude);
		  CustomhasAltitude = prefs.getBoolean("CustomhasAltitude", CustomhasAltitude);

		  
	  }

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
		  
		  editor.commit();
		  
	  }

	  private void update_vars() {
	  }


	}
