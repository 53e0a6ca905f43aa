package com.ralvalor.compass;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Compass extends Activity implements View.OnTouchListener, SensorEventListener {   

	SoundPool sp=null;
	int sound1=0;
	boolean soundOn=true;
	
	// location stuff
	LocationManager locManager;
	boolean LocationFound=false;
	/**
	 * Starts in network mode (2), while OL_Location_SelectedOption starts at 0.
	 */
	int LocationMode=2;

	boolean hasGPS;
	boolean hasNetLoc;
	boolean GPSlocationListernerStarted=false;
	boolean NetworklocationListernerStarted=false;
	
	double Latitude;
	double Longitude;
	double Altitude;
	
	double GPSLatitude;
	double GPSLongitude;
	double GPSAltitude;
	boolean GPShasAltitude;
	boolean GPSPostitionSet=false;
	
	double NetworkLatitude;
	double NetworkLongitude;
	double NetworkAltitude;
	boolean NetworkhasAltitude;
	boolean NetworkPostitionSet=false;
	
	Location lastKnownLocation;
	boolean CustomPostitionSet=false;
	double CustomLatitude=0.0;
	double CustomLongitude=0.0;
	double CustomAltitude=0.0;
	boolean CustomhasAltitude=false;
	/**
	 * Replaced by the computed declination when the manual location row is used.
	 */
	float CustomOffset=-5.54f;
	
	double PrevCustomLatitude=0.0;
	double PrevCustomLongitude=0.0;
	double PrevCustomAltitude=0.0;
	boolean PrevCustomhasAltitude=false;
	float PrevCustomOffset=0.0f;
	
	//Options menu
	int OPTION_CoordinateMode=1;

	//set location
	boolean SetLocationPressed=false;
	long SetLocationPressTime=0;
	boolean setlocationdone=false;
	boolean SLButton_Set1_Pressed;
	boolean SLButton_Set2_Pressed;
	boolean SLButton_Set3_Pressed;
	boolean SLButton_From_GPS_Pressed;
	boolean SLButton_From_Network_Pressed;
	boolean SLButton_Done_Pressed;
	boolean SLButton_Cancel_Pressed;
	
	// the sensor stuff
	Sensor accSensor;
	boolean AccSensorFound=false;
	Sensor magSensor;
	boolean MagneticSensorFound=false;
	String MagSensorName;
	String MagSensorVendor;
	int MagSensorVersion;
	float MagSensorResolution;
	float MagSensorRange;
	float MagSensorPower;
	
	// raw north readings
	float[] mags_0 = new float[220];
	
	// accelerometer history
	float[] xArray = new float[100];
	
	// Ellipsoid correction parameters and correction factors
	float Xmf=1,Ymf=1,Zmf=1;
	float Beta=0,Gamma=0,Epsilon=0;

	boolean OPTION_BubbleOn=true;
	boolean OPTION_QuadrantHeading=true;

	//Calibration Stuff
	float Xmf_ic, Ymf_ic, Zmf_ic;
	float Beta_ic, Gamma_ic, Epsilon_ic;
	boolean docal1 = false;
	boolean docal2 = false;
	long calbuttonpresstime=0;
	boolean CALbuttonhighlight=false;
	boolean CAL1buttonhighlight=false;
	boolean CAL2buttonhighlight=false;
	boolean clearbuttonhighlight=false;
	boolean cancelbuttonhighlight=false;

	boolean cal1done=false;
	boolean cal2done=false;
	boolean drawtick2=false;
	int calfinshedfadetime=1200;
	int fadebackinduration=1200;
	
	//OPTIONS MENU
	boolean OLoptions_Open=false;
	float OLoptions_PC=0.0f;
	
  	float OL_Bubble_Top,OL_Bubble_Left,OL_Bubble_Width,OL_Bubble_PixelsPerRow;
	float OL_Needle_Top,OL_Needle_Left,OL_Needle_Width,OL_Needle_PixelsPerRow;
  	float OL_Location_Top,OL_Location_Left,OL_Location_Width,OL_Location_PixelsPerRow;
  	float OL_SetManualLocation_Top,OL_SetManualLocation_Left,OL_SetManualLocation_Width,OL_SetManualLocation_PixelsPerRow;
  	float OL_Heading_Top,OL_Heading_Left,OL_Heading_Width,OL_Heading_PixelsPerRow;
  	float OL_Coordinates_Top,OL_Coordinates_Left,OL_Coordinates_Width,OL_Coordinates_PixelsPerRow;
  	float OL_MagNorth_Top,OL_MagNorth_Left,OL_MagNorth_Width,OL_MagNorth_PixelsPerRow;
  	float OL_Options_Top,OL_Options_Left,OL_Options_Width;
  	int OL_Options_PixelsPerRow;
  	/**
  	 * -1 means no settings row is selected and no sub menu is shown.
  	 */
  	int SelectedOption = -1;
  	int OL_Bubble_SelectedOption=0;
  	int OL_Needle_SelectedOption=2;
  	int OL_Location_SelectedOption=0;
  	/**
  	 * One flag per location row; it must have five entries to match the five rows.
  	 */
  	boolean[] OL_Location_Enabled={true,true,true,true,true};
  	int OL_SetManualLocation_SelectedOption=0;

  	int OL_Heading_SelectedOption=0;
  	int OL_Coordinates_SelectedOption=0;
  	int OL_MagNorth_SelectedOption=0;
	/**
	 * 
	 * handles touches on the options menu and its sub menus
	 * 
	 */
	private void action_options_touch(float x,float y,int ttype) {
	
		boolean touch_in_menu=false;
		
		int newso;
		newso=-1;

		
		// Touches are handled only once OLoptions_PC is above 50. Below that, touch_in_menu stays
		// false, and a type 0 touch closes the menu.
		if (OLoptions_PC>50) {

			if (x<OL_Options_Left+OL_Options_Width) {
				// in x-range of the settings menu
		
				if (x>OL_Options_Left) {
					// in x-range of the settings menu
					
					if (y<OL_Options_Top) {
						// in y-range of the settings menu
						//  SETTINGS MENU
	
						newso=5-(int) (java.lang.Math.floor((OL_Options_Top-y)/OL_Options_PixelsPerRow));
						
						// Settings rows are counted upward from OL_Options_Top, so the lowest row
						// is option 5. With 40 px rows, a touch 10 px above the top gives
						// floor(0.25)=0, so option 5; a touch 210 px above gives floor(5.25)=5, so
						// option 0. Anything outside 0..5 becomes -1.
						if (newso<0) {
							newso=-1; // not on menu
						} else if (newso>=6) {
							newso=-1; // not on menu
						}
						
						// This is also written when the result is -1, which closes every sub menu.
						SelectedOption=newso;

						touch_in_menu=true;
					}				
				}
					
			} else {
				// BUBBLE OPTIONS MENU

				if (SelectedOption==0) {
					// Sub menus are hit-tested only for touches right of the settings menu. Only
					// the sub menu chosen by SelectedOption is checked.
					if (x>OL_Bubble_Left) {
						// inside bounds
						if (x<OL_Bubble_Left+OL_Bubble_Width) {
							// inside bounds
							if (y>OL_Bubble_Top) {
								// Row index is floor((y-top)/rowheight). With 40 px rows, y =
								// top+85 gives row 2.
								if (y<OL_Bubble_Top+3*OL_Bubble_PixelsPerRow) {
									// inside menu
									newso=(int) (java.lang.Math.floor((y-OL_Bubble_Top)/OL_Bubble_PixelsPerRow));

									// Touching the option already selected does nothing.
									// Calibration therefore starts only when switching to option
									// 2. Without an accelerometer the choice can't change at all.
									if (newso>=0 && newso<3 && newso!=OL_Bubble_SelectedOption) {
										if (AccSensorFound) {
											OL_Bubble_SelectedOption=newso;
											if (OL_Bubble_SelectedOption==0) {
												OPTION_BubbleOn=true;
											}
											if (OL_Bubble_SelectedOption==1) {
												OPTION_BubbleOn=false;
											}
											// start calibration
											if (OL_Bubble_SelectedOption==2) {
												// Sound plays only when a sound was loaded (nonzero
												// id) and sound is on.
												if (sound1!=0) {
													if (soundOn) {
														sp.play(sound1, 0.1f, 0.1f, 0, 0, 1);
													}
												}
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
												
												// Keeps the correction parameters in use when
												// calibration starts in the _ic copies.
												Beta_ic=Beta;
												Gamma_ic=Gamma;
												Epsilon_ic=Epsilon;
												Xmf_ic=Xmf;
												Ymf_ic=Ymf;
												Zmf_ic=Zmf;
												// The fade values are reset to 1200 each time
												// calibration starts.
												calfinshedfadetime=1200;
												fadebackinduration=1200;								
											}
										}
									}
									// Set even when the selection was rejected or unchanged, so
									// the menu stays open.
									touch_in_menu=true;
								}				
							}											
						}						
					}
				}

				// MARKER OPTIONS MENU

				if (SelectedOption==1) {
					if (x>OL_Needle_Left) {
						// inside bounds
						if (x<OL_Needle_Left+OL_Needle_Width) {
							// inside bounds
							if (y>OL_Needle_Top) {
								if (y<OL_Needle_Top+3*OL_Needle_PixelsPerRow) {
									// inside menu

									newso=(int) (java.lang.Math.floor((y-OL_Needle_Top)/OL_Needle_PixelsPerRow));
									
									if (newso>=0 && newso<3 && newso!=OL_Needle_SelectedOption) {
										// The second and third needle options need a location; the
										// first is always allowed.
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
								// The five rows map to LocationMode: 0 prefers GPS then network, 1
								// is GPS, 2 is network, 3 is custom, and any other value turns
								// location off.
								if (y<OL_Location_Top+5*OL_Location_PixelsPerRow) {
									// inside menu
									newso=(int) (java.lang.Math.floor((y-OL_Location_Top)/OL_Location_PixelsPerRow));
									
									if (newso>=0 && newso<5 && newso!=OL_Location_SelectedOption) {
										
										// Rows disabled in OL_Location_Enabled ignore touches.
										if (OL_Location_Enabled[newso]) {
											OL_Location_SelectedOption=newso;
											LocationMode=OL_Location_SelectedOption;
											
											if (LocationMode==0) {
												// prefer GPS, otherwise use network

												if (hasGPS) {
													// RUN GPS NOW
													lastKnownLocation=locManager.getLastKnownLocation("gps");
													// getLastKnownLocation can return null. Then
													// Latitude, NorthOffset and LocationFound keep their
													// old values, but the listener is still started.
													if (lastKnownLocation!=null) {
														GPSLatitude=Latitude=lastKnownLocation.getLatitude();
														GPSLongitude=Longitude=lastKnownLocation.getLongitude();
														GPShasAltitude=lastKnownLocation.hasAltitude();
														GPSPostitionSet=true;
														
														if (GPShasAltitude) {
															GPSAltitude=Altitude=lastKnownLocation.getAltitude();
														} else {
															// Altitude falls back to 0 when the fix has none,
															// for the field model.
															GPSAltitude=Altitude=0.0;
														}
														// Declination for this position at the current time,
														// in degrees, positive east.
														GeomagneticField g = new GeomagneticField((float)(Latitude),
																(float)(Longitude),
																(float)(Altitude),
																System.currentTimeMillis());
														NorthOffset=g.getDeclination();
	
														LocationFound=true;
													}
													
													// The listener is started only when the flag says it
													// isn't already running.
													if (!GPSlocationListernerStarted) {
														getlocationGPS();
													}
												} else if (hasNetLoc) {
													// NO GPS SO LETS TRY NETWORK NOW
													
													lastKnownLocation=locManager.getLastKnownLocation("network");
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
												if (LocationMode==1) {
													// RUN GPS NOW
													lastKnownLocation=locManager.getLastKnownLocation("gps");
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
													lastKnownLocation=locManager.getLastKnownLocation("network");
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
													// Custom mode without a custom position keeps the
													// previous location and NorthOffset.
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
						if (x>OL_SetManualLocation_Left) {
							// inside bounds
							if (x<OL_SetManualLocation_Left+OL_SetManualLocation_Width) {
								// inside bounds
								if (y>OL_SetManualLocation_Top) {
									if (y<OL_SetManualLocation_Top+1*OL_SetManualLocation_PixelsPerRow) {
										// inside menu
										// save current location, altitude and offset
										
										PrevCustomLatitude=CustomLatitude;
										PrevCustomLongitude=CustomLongitude;
										PrevCustomAltitude=CustomAltitude;
										PrevCustomhasAltitude=CustomhasAltitude;
										PrevCustomOffset=CustomOffset;
										
										
										updateCrossHair();

										SLButton_Set1_Pressed=false;
										SLButton_Set2_Pressed=false;
										SLButton_Set3_Pressed=false;
										SLButton_Done_Pressed=false;
										SLButton_Cancel_Pressed=false;
										SLButton_From_GPS_Pressed=false;
										SLButton_From_Network_Pressed=false;
										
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
													(float)( 0),
													System.currentTimeMillis());
										}
										// Both offsets take the declination of the custom
										// position, replacing the initial CustomOffset.
										CustomOffset=NorthOffset=g.getDeclination();
										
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
					if (x>OL_Heading_Left) {
						// inside bounds
						if (x<OL_Heading_Left+OL_Heading_Width) {
							// inside bounds
							if (y>OL_Heading_Top) {
								if (y<OL_Heading_Top+2*OL_Heading_PixelsPerRow) {
									// inside menu

									newso=(int) (java.lang.Math.floor((y-OL_Heading_Top)/OL_Heading_PixelsPerRow));
									
									// Option 0 shows quadrant headings; option 1 turns them off.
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
										// The coordinate mode equals the row index, 0..2.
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
					if (x>OL_MagNorth_Left) {
						// inside bounds
						if (x<OL_MagNorth_Left+OL_MagNorth_Width) {
							// inside bounds
							if (y>OL_MagNorth_Top) {
								// Each magnetic north option spans two rows, so the area is four
								// rows tall and the divisor is two rows. With 30 px rows, y =
								// top+70 gives floor(70/60)=1.
								if (y<OL_MagNorth_Top+2*2*OL_MagNorth_PixelsPerRow) {
									// inside menu, each option is two rows high
									
									newso=(int) (java.lang.Math.floor((y-OL_MagNorth_Top)/(OL_MagNorth_PixelsPerRow+OL_MagNorth_PixelsPerRow)));
									if (newso>=0 && newso<2 && newso!=OL_MagNorth_SelectedOption) {
										// Without an accelerometer the magnetic north choice can't
										// change.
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
		
		// A touch outside every menu closes it only for touch type 0; other types leave it open.
		if (touch_in_menu==false) {
			if (ttype==0) {
				OLoptions_Open=false;
			}
		}
	}	
	
	
	
	/**
	 * Builds and shows an info dialog with magnetometer details and the bundled guide page in a
	 * WebView.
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
		
		int TextHeight=12;
		
		
		
		
		// The sensor detail fields are only shown when a magnetometer was found.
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
		
		WebView wv = new WebView(this);
		ll.addView(tv4);
		ll.addView(wv);
		
		// Loads the guide from the app's assets folder.
		wv.loadUrl("file:///android_asset/indexCompass.html");

		db.setView(ll);
		db.create().show();

		return;
	}	
	
	/**
	 * Declination in degrees, written whenever a location or custom position is applied.
	 */
	float NorthOffset=0;
	boolean firstMagMeasurementdone=false;
	
	/**
	 * 
	 * sensor callback: stores accelerometer and magnetometer readings in their history buffers
	 * 
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor==accSensor) {
			// Blocks this callback in 1 ms sleeps while anglecalcs is true, so no accelerometer
			// sample is written while the angle calculation runs. Interrupts are swallowed and the
			// wait goes on.
			while ( anglecalcs ) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {				
				}
			}
			
			// sensorread stays true only while the new sample is being written into the history
			// arrays.
			sensorread=true;
			 
			float x = event.values[0];
			float y = event.values[1];
				
			float z = event.values[2];
			// The accelerometer history is a 100-slot ring buffer, so once full each sample
			// overwrites the oldest. Its wrap limit must match the length of xArray and the other
			// history arrays. readingCount never wraps.
			xArray[ghistory_ptr]=x;
			yArray[ghistory_ptr]=y;
			zArray[ghistory_ptr]=z;
			timeArray[ghistory_ptr]=System.currentTimeMillis();
			ghistory_ptr++;
			if (ghistory_ptr>=100) {
				ghistory_ptr=0;
			}

			readingCount++;
			sensorread=false;
		}
		
		if (event.sensor==magSensor) {
			// rotate the reading to match the device orientation

				float rawX=(float) event.values[0];
				float rawY=(float) event.values[1];
				float rawMagZ=event.values[2];
				
				 float x=rawX;
				 float y=rawY;
				 float z=rawMagZ;
				 
				// Remaps the x/y axes to the display rotation; z is kept. For example, a raw (10,
				// 0) at 90 becomes (0, 10). Any rotation other than 90, 180 or 270 keeps the raw
				// axes.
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

				// The magnetometer history is a 220-slot ring buffer, and its wrap limit must
				// match the length of mags_0.
				mags_0[mags_history_ptr]=x;
				mags_1[mags_history_ptr]=y;
				mags_2[mags_history_ptr]=z;
				mags_t[mags_history_ptr]=System.currentTimeMillis();
				mags_history_ptr++;
				if (mags_history_ptr>=220) {
					mags_history_ptr=0;
				}
				
				// Set on the first magnetometer reading and never cleared here.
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

}
