package com.ralvalor.compass;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.GeomagneticField;
import android.hardware.SensorEventListener;
import android.media.SoundPool;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

// Touch handling for the location-setting screen, the calibration screen, the digital mode
// buttons, the options overlay and the rotating ring.
public class Compass extends Activity implements android.view.View.OnTouchListener, SensorEventListener{
	
	SoundPool sp;
	int sound1,sound2;
	
	Toast toast;

	boolean soundOn = true;
	
	boolean hasGPS, hasNetLoc;
	boolean LocationFound = false;
	/**
	 * The location source: 0 is GPS with a network fallback, 1 is GPS only and 2 is network only.
	 * The options overlay is seeded from this value.
	 */
	int LocationMode = 2;
	boolean GPSlocationListernerStarted = false;
	boolean NetworklocationListernerStarted = false;

	boolean CustomPostitionSet = false;
	double CustomLatitude = 0, CustomLongitude = 0, CustomAltitude = 0;
	boolean CustomhasAltitude = false;
	float CustomOffset = -5.54f;
	/**
	 * This is the snapshot that Cancel on the location screen copies back into the Custom values.
	 */
	double PrevCustomLatitude = 0, PrevCustomLongitude = 0, PrevCustomAltitude = 0;
	boolean PrevCustomhasAltitude = false;
	float PrevCustomOffset = 0.0f;
	
	double Latitude,Longitude,Altitude;
	
	boolean GPSPostitionSet = false;
	double GPSLatitude,GPSLongitude,GPSAltitude;
	boolean GPShasAltitude;
	
	boolean NetworkPostitionSet = false;
	double NetworkLatitude,NetworkLongitude,NetworkAltitude;
	boolean NetworkhasAltitude;

	/**
	 * The coordinate display mode: 0 is decimal degrees, 1 is degrees with decimal minutes, and
	 * other values mean degrees, minutes and seconds.
	 */
	int OPTION_CoordinateMode = 1;
	
	boolean SetLocationMode = false;
	boolean setlocationdone = false;
	long setlocationfinishtime = 0;
	boolean SL_WorldMapPress = false;

	float SL_WorldMap_Left, SL_WorldMap_Top, SL_WorldMap_Width, SL_WorldMap_Height;
	
	/**
	 * The three Set buttons share one left edge, width and height, and differ only by their top
	 * edges.
	 */
	float SLButton_Set_Left, SLButton_Set_Top, SLButton_Set_Top2, SLButton_Set_Top3, SLButton_Set_Width, SLButton_Set_Height;
	boolean SLButton_Set1_Pressed, SLButton_Set2_Pressed, SLButton_Set3_Pressed;
	long SLButton_Set1_Presstime, SLButton_Set2_Presstime, SLButton_Set3_Presstime;
	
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

	float NorthOffset = 0;

	float Xmf = 1.0f,Ymf = 1.0f,Zmf = 1.0f;
	
	float originaloffsetPhi = 0;
	float offsetPhi = 0;
	float targetoffsetPhi = 0;
	
	
	float Beta = 0.0f;
	float Gamma = 0.0f;
	float Epsilon = 0.0f;
	float originalEpsilon = 0.0f;
	/**
	 * RingPhi is kept in whole degrees within [0,360) by the ring drag.
	 */
	float RingPhi = 00.0f;
	
	boolean RingTouched = false;
	float RingTouchStartAngle = 0;
	
	long Button_Info_Presstime;
	boolean Button_Info_Pressed;
	
	long docal1starttime,docal2starttime;
	/**
	 * Nothing is handled until both Graphicsloaded and ResumeDone are true. The event is always
	 * consumed, and the thread sleeps 20 ms even when the event is ignored.
	 */
	public boolean onTouch(View v, MotionEvent event) {

		if (Graphicsloaded & ResumeDone){
		int actionEvent = event.getActionMasked();
		// Only the pointer at the action index is read. ACTION_POINTER_DOWN and ACTION_POINTER_UP
		// are not handled, so extra fingers never start a press.
		int index = event.getActionIndex();
		
		float x = -1,y = -1;

		switch (actionEvent) {
		case MotionEvent.ACTION_DOWN:

				x = event.getX(index);
				y = event.getY(index);
				
			if (SetLocationMode){
				
				// Each region below is tested on its own rather than in an else chain, so
				// overlapping regions would all fire on one touch. Bounds are strict, so a touch
				// exactly on an edge misses.
				if(x>SLButton_Set_Left & x<SLButton_Set_Left+SLButton_Set_Width & y>SLButton_Set_Top & y<SLButton_Set_Top+SLButton_Set_Height){
					SLButton_Set1_Pressed = true; SLButton_Set1_Presstime = System.currentTimeMillis();
					LayoutInflater linf = LayoutInflater.from(Compass.this);
	    			View nnView = linf.inflate(R.layout.set_latitude, null);
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Compass.this);
					alertDialogBuilder.setView(nnView);
					final EditText dinput = (EditText) nnView.findViewById(R.id.editText1);
					final EditText minput = (EditText) nnView.findViewById(R.id.editText2);
					final EditText sinput = (EditText) nnView.findViewById(R.id.editText3);
					final RadioButton rEast = (RadioButton)nnView.findViewById(R.id.radioButton1);
					final RadioButton rWest = (RadioButton)nnView.findViewById(R.id.radioButton2);
				
					double lat = CustomLatitude;
					// Zero counts as the second radio button, so a latitude of exactly 0 opens
					// with radioButton2 checked.
					if (lat>0) rEast.setChecked(true); else rWest.setChecked(true);
					lat = Math.abs(lat);
					// Mode 0 shows decimal degrees, mode 1 shows degrees plus decimal minutes, and
					// any other mode shows degrees, whole minutes and seconds. For example 12.3456
					// gives 12.345600, then 12 and 20.7360, then 12, 20 and 44.16.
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
						if (lat<0) lat = 0;
						int latmin = (int)Math.floor(lat*60);
						minput.setText(String.valueOf(latmin));
						// The float division can round slightly above the remaining fraction. The
						// clamp below keeps the seconds field from showing a small negative
						// number.
						lat -= (float)latmin/60;
						if (lat<0) lat = 0;
						sinput.setText(String.format(Locale.US,"%.2f",lat*3600) );
						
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
								// Empty fields count as 0, and minutes or seconds of 60 or more
								// are accepted as long as the total is in range. For example 12°,
								// 20.736' and 0" give 12.3456. A parsed NaN fails the range test
								// and is rejected.
								double number = degnumber+minnumber/60.0f+secnumber/3600.0f;
													
								// Entries are magnitudes only, and the hemisphere comes from the
								// radio buttons. A negative total is refused rather than flipping
								// the sign.
								if (!(number>=0 & number<=90.0)){
									toast = Toast.makeText(Compass.this,"Must be between 90\u00b0 S and 90\u00b0 N!",Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
									toast.show();	
								}else{
									if (rEast.isChecked()) CustomLatitude = number; else CustomLatitude = -number;
									updateCrossHair();
								}	
							}	
						}
					  });
					AlertDialog dialog = alertDialogBuilder.create();
					dialog.show();
				}
				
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
				
					double lon = CustomLongitude;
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
								double number = minnumber/60.0f+ degnumber+secnumber/3600.0f;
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
				
				if(x>SLButton_Set_Left & x<SLButton_Set_Left+SLButton_Set_Width & y>SLButton_Set_Top3 & y<SLButton_Set_Top3+SLButton_Set_Height){
					SLButton_Set3_Pressed = true; SLButton_Set3_Presstime = System.currentTimeMillis();
					LayoutInflater linf = LayoutInflater.from(Compass.this);
	    			View nnView = linf.inflate(R.layout.set_elevation, null);
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Compass.this);
					alertDialogBuilder.setView(nnView);
					final EditText tinput = (EditText) nnView.findViewById(R.id.editText1);
					
					TextView tv = (TextView)nnView.findViewById(R.id.textView1);
					
					String str = "\nEnter new elevation in meters:";
					
					tv.setText(str);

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
						
							float number = (float) CustomAltitude;
							
							
							boolean ok = true;

							try {
									// Unlike the latitude and longitude dialogs, an empty field
									// fails to parse here and shows the error. There is no range
									// check, so any finite or infinite float is stored.
									number = Float.valueOf(tinput.getText().toString());	
								} catch(NumberFormatException e){
									e.printStackTrace();
									toast = Toast.makeText(Compass.this,"Could not covert to a number!",Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
									toast.show();
									ok = false;	
								}
							
							
							
							if (ok){	
								CustomAltitude =number;
								CustomhasAltitude = true;
							}
						}
					});
					AlertDialog dialog = alertDialogBuilder.create();
					dialog.show();
				}
				
				
				if(x>SLButton_Done_Left & x<SLButton_Done_Left+SLButton_Done_Width & y>SLButton_Done_Top & y<SLButton_Done_Top+SLButton_Done_Height){
					fadebackinduration = 400;
					setlocationdone = true;
					setlocationfinishtime = System.currentTimeMillis();
					CustomPostitionSet = true;
					Latitude = CustomLatitude;
					Longitude = CustomLongitude;
					if (CustomhasAltitude){
						Altitude = CustomAltitude;
					}else{
						Altitude = 0.0;
					}
					
					// On Done the declination is recomputed from the final custom position, with
					// altitude 0 when none was entered. It is written to both CustomOffset and
					// NorthOffset, so the manual position takes effect at once.
					GeomagneticField geomagneticField = new GeomagneticField(
		                    (float) Latitude, (float) Longitude, (float) Altitude, System.currentTimeMillis());
					CustomOffset = NorthOffset = geomagneticField.getDeclination();
					LocationFound = true;
					
					
					SLButton_Done_Pressed = true; SLButton_Done_Presstime = System.currentTimeMillis();
				}
				
				// Cancel restores the Custom values from the Prev snapshot. Latitude, Longitude
				// and NorthOffset are not touched here.
				if(x>SLButton_Cancel_Left & x<SLButton_Cancel_Left+SLButton_Cancel_Width & y>SLButton_Cancel_Top & y<SLButton_Cancel_Top+SLButton_Cancel_Height){
					fadebackinduration = 400;
					setlocationdone = true;
					setlocationfinishtime = System.currentTimeMillis();
					CustomLatitude = PrevCustomLatitude;
					CustomLongitude = PrevCustomLongitude;
					CustomAltitude = PrevCustomAltitude;
					CustomhasAltitude = PrevCustomhasAltitude;
					CustomOffset = PrevCustomOffset;
					SLButton_Cancel_Pressed = true; SLButton_Cancel_Presstime = System.currentTimeMillis();
				}
				
				if(x>SLButton_From_GPS_Left & x<SLButton_From_GPS_Left+SLButton_From_GPS_Width & y>SLButton_From_GPS_Top & y<SLButton_From_GPS_Top+SLButton_From_GPS_Height ){
					// These taps do nothing until a GPS fix has been stored. Without a fix
					// altitude the custom altitude is reset to 0 and marked as absent.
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
						GeomagneticField geomagneticField = new GeomagneticField(
			                    (float) CustomLatitude, (float) CustomLongitude, (float) CustomAltitude, System.currentTimeMillis());
						CustomOffset = geomagneticField.getDeclination();
						updateCrossHair();
						SLButton_From_GPS_Pressed = true; SLButton_From_GPS_Presstime = System.currentTimeMillis();}
				}
				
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
				
				
				if(x>SL_WorldMap_Left & x<SL_WorldMap_Left+SL_WorldMap_Width  & y>SL_WorldMap_Top & y<SL_WorldMap_Top+SL_WorldMap_Height ){
					// The map is treated as a linear grid, with the horizontal centre at 0°
					// longitude and the edges at ±180, and the top edge at +90 latitude. For
					// example, on a 400×200 map at the origin, a touch at (300,50) gives 90 E and
					// 45 N.
					float lon = ((x-(SL_WorldMap_Left+ 0.5f*SL_WorldMap_Width))/(SL_WorldMap_Width*0.5f))*180.0f;
					boolean ok = true;
					// The hit test above already keeps the touch strictly inside the map, so this
					// check only guards the stored value against rounding at the edges.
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
				
					SL_WorldMapPress = true;
				}
				
					
			}else if (CalibrateScreen) {	
				float cx,cy;
				// The inner if is the whole body of this hit test. Clear only acts while the
				// second calibration step is not yet done.
				if (x>ClearCAL_Left & x<ClearCAL_Left+ClearCAL_Width & y>ClearCAL_Top & y<ClearCAL_Top+ClearCAL_Height )
				if (cal2done==false) {
					if (sound1!=0 && soundOn) sp.play(sound1, 0.1f, 0.1f, 0, 0, 1.0f);
					Gamma = Beta = 0;
					Epsilon = originalEpsilon;
					Xmf = Ymf = Zmf = 1.0f;
					// Clear saves the reset calibration with set_prefs. Cancel below does not
					// save; it puts back the _ic snapshot instead.
					set_prefs();
					PAUSED = false;
					
					cal1done = false;
					
					drawtick2 = false;
					cal2done = true; offsetPhi = targetoffsetPhi = originaloffsetPhi;
					
					
					
					drawcalibrationcleartext = true; clearbuttonpresstime = calibrationcleartextstarttime = calfinishedtime = System.currentTimeMillis();
					
					clearbuttonhighlight = true;
					
					
					
				}
				
				if (x>Cancel_Left & x<Cancel_Left+Cancel_Width & y>Cancel_Top & y<Cancel_Top+Cancel_Height )
				if (cal2done==false) {
					if (sound1!=0 && soundOn) sp.play(sound1, 0.1f, 0.1f, 0, 0, 1.0f);
					
					Beta = Beta_ic;
					Gamma = Gamma_ic;
					Epsilon = Epsilon_ic;
					
					Xmf = Xmf_ic; Ymf = Ymf_ic; Zmf = Zmf_ic;
					
					cal1done = false;
					
					drawtick2 = false;
					cal2done = true; offsetPhi = targetoffsetPhi = originaloffsetPhi;
					
					
					calfinishedtime = cancelbuttonpresstime = System.currentTimeMillis(); calfinshedfadetime = 300;
					fadebackinduration = 300;
					cancelbuttonhighlight = true;
					
					
					
				}
				
				cx = CAL1ButtonCenterX - x;cy = CAL1ButtonCenterY - y;
				float n = (float) Math.sqrt(cx*cx+cy*cy);
				// The round calibration buttons respond within 1.1 times CALButtonSize of their
				// centre, a slightly larger target than their size.
				if (n<1.1f*CALButtonSize) {
					
					// The calibration steps must run in order. Step 1 starts only when neither
					// step is done, and step 2 only after step 1. Any other press plays sound2
					// instead of sound1.
					if (cal1done==false & cal2done == false & CAL1buttonhighlight==false){
						if (sound1!=0 && soundOn) sp.play(sound1, 0.1f, 0.1f, 0, 0, 1.0f);
						CAL1buttonhighlight = true; docal1starttime = cal1buttonpresstime = System.currentTimeMillis();
						docal1 = true;
					}else{
						if (sound2!=0 && soundOn) sp.play(sound2, 0.1f, 0.1f, 0, 0, 1.0f);
					}
				}
				
				cx = CAL2ButtonCenterX-x;cy = CAL2ButtonCenterY-y;
				n = (float) Math.sqrt(cx*cx+cy*cy);
				if (n<1.1f*CALButtonSize) {
					
					if (cal1done==true & cal2done == false & CAL2buttonhighlight==false){
						if (sound1!=0 && soundOn) sp.play(sound1, 0.1f, 0.1f, 0, 0, 1.0f);
						CAL2buttonhighlight = true; docal2starttime = cal2buttonpresstime = System.currentTimeMillis();
						docal2 = true;
						
					}else{
						if (sound2!=0 && soundOn) sp.play(sound2, 0.1f, 0.1f, 0, 0, 1.0f);
					}
				}
					
			}else{
			
				// This is a row of mode buttons, tested left to right by their right edges. It
				// relies on magnet, location, heading and angle lying in that order with equal
				// Button_Width.
				if (x > Button_Magnet_Left && y > Button_Magnet_Top & y<=Button_Magnet_Top+Button_Height) {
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
							
							// LocationMode 0 prefers GPS and falls back to network only when the
							// device has no GPS. Mode 1 uses GPS and mode 2 uses network. A
							// listener is started only once.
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
				if (OLoptions_Open){	
					if(x>Button_Settings_Left & x<Button_Settings_Left+Button_Settings_Width & y>Button_Settings_Top & y<Button_Settings_Top+Button_Settings_Height){
						OLoptions_Open = false;
						
					}else{action_options_touch(x,y,0);
					}
				}else{
					// The ring and the settings and info buttons react only while OLoptions_PC is
					// below 1.
					if (OLoptions_PC<1){
						
						if (y>(LEVEL_Top+LEVEL_Height-Ring_Height)){
							float cx = x - Needle_CenterX;float cy = y - Needle_CenterY;
							float n = (float) Math.sqrt(cx*cx+cy*cy);
							float angle =calcAng(cx,cy);
							angle+=90;
							while (angle<-180) angle+=360;
							while (angle>180) angle-=360;
							// A drag only starts on the ring band, between 0.6 and 1.0 of
							// Ring_HalfWidth from the needle centre. A tap in the hollow middle or
							// outside the ring is ignored here.
							if (n<Ring_HalfWidth & n>Ring_HalfWidth*0.6f){
								RingTouchStartAngle = angle;
								RingTouchStartPhi = RingPhi;
								RingTouched = true;
							}	
						}
						
						// A DOWN that grabbed the ring cannot also press settings or info.
						if (RingTouched==false)
						if(x>Button_Settings_Left & x<Button_Settings_Left+Button_Settings_Width & y>Button_Settings_Top & y<Button_Settings_Top+Button_Settings_Height){
					
							if (OPTION_BubbleOn) OL_Bubble_SelectedOption = 0;
							if (OPTION_BubbleOn==false) OL_Bubble_SelectedOption = 1;
							OL_Location_SelectedOption = LocationMode;
							if (OPTION_QuadrantHeading) OL_Heading_SelectedOption = 0;
							if (OPTION_QuadrantHeading==false) OL_Heading_SelectedOption = 1;
							OL_Coordinates_SelectedOption = OPTION_CoordinateMode;
						
							SelectedOption = -1;
							OLoptions_Open = true;
							OL_SetManualLocation_SelectedOption = -1;
						
						}
							
							
								
						
						if (RingTouched==false)
						if(x>Button_Info_Left & x<Button_Info_Left+Button_Info_Width & y>Button_Info_Top & y<Button_Info_Top+Button_Info_Height){
							Button_Info_Presstime = System.currentTimeMillis();
							Button_Info_Pressed = true;
							
							interlink();
						}
					}	
				}
			
			}
			 
			break;

		case MotionEvent.ACTION_UP:
			
			// Lifting or cancelling the touch always ends a ring drag and a map press.
			RingTouched = false;
			SL_WorldMapPress = false;
			
			break;

		case MotionEvent.ACTION_MOVE: 
				
			x = event.getX(index);
			y = event.getY(index);
		
			if (SetLocationMode){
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
			if (OLoptions_Open) action_options_touch(x,y,1);
				if (RingTouched){   
					if (y>(LEVEL_Top+LEVEL_Height-Ring_Height)){
						float cx = x - Needle_CenterX;float cy = y - Needle_CenterY;
						float n = (float) Math.sqrt(cx*cx+cy*cy);
						float angle =calcAng(cx,cy);
						float dangle;
						angle+=90;
						while (angle<-180) angle+=360;
						while (angle>180) angle-=360;
						// The drag delta is wrapped into [-180,180] so that crossing the ±180 seam
						// does not spin the ring by a full turn. For example a start of 170 and a
						// current angle of -175 give -345, which wraps to 15.
						dangle=angle-RingTouchStartAngle;
						while (dangle<-180) dangle+=360;
						while (dangle>180) dangle-=360;
						// Leaving the ring band, or the strip below the level area, ends the drag.
						// A later return to the ring does not resume it; a new DOWN is needed.
						if (n<Ring_HalfWidth & n>Ring_HalfWidth*0.6f){
							
							// The heading is measured from the drag's start value rather than
							// added up per event, so repeated MOVE events never build up rounding
							// drift. It is truncated to whole degrees and wrapped into [0,360):
							// for example RingTouchStartPhi 350 and dangle -20 give 370, which
							// wraps to 10.
							int heading = (int) (RingTouchStartPhi -dangle);
							while (heading<0) heading+=360;
							while (heading>=360) heading-=360;
								
							RingPhi=heading;
							
							
						}else{RingTouched = false;}
					}else{RingTouched = false;}
				}else{
				
					// Sliding a finger across the mode row switches modes just as a tap does. The
					// sound plays only when the mode actually changes.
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

	return true;
	}

	
	float Needle_CenterX, Needle_CenterY;
	
	float Cancel_Top,Cancel_Left,Cancel_Width,Cancel_Height;
	float ClearCAL_Top,ClearCAL_Left,ClearCAL_Width,ClearCAL_Height;

	float LEVEL_Top, LEVEL_Height;
			
	
	float Ring_HalfWidth;
	float Ring_Height;
	
	
	float Button_Magnet_Left, Button_Magnet_Top;
	
	
	float Button_Info_Top,Button_Info_Left,Button_Info_Width,Button_Info_Height;
	
	
	float Button_Width, Button_Height;
	
	/**
	 * These are the values that calibration Cancel restores.
	 */
	float Beta_ic,Gamma_ic,Epsilon_ic;
	float Xmf_ic, Ymf_ic, Zmf_ic;
	
	
	float CAL1ButtonCenterX,CAL1ButtonCenterY,CAL2ButtonCenterX,CAL2ButtonCenterY;
	
	float CALButtonSize;
	
	float Button_Heading_Left,Button_Location_Left,Button_Angle_Left;
	
	float Button_Settings_Left, Button_Settings_Top,Button_Settings_Width,Button_Settings_Height;
	
}
