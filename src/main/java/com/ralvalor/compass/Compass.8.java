package com.ralvalor.compass;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.SensorEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.Locale;

public class Compass extends Activity implements View.OnTouchListener, SensorEventListener {

    // string arrays to label the menu items
	static final String OptionTitles[] = {"Bubble", "Needle", "Location", "Heading", "Coordinates", "Mag North"};
	/**
	 * Row 1, Off, stays enabled without an accelerometer. The other rows are greyed.
	 */
	static final String OL_Bubble_Text[] = {"On", "Off", "Calibrate"};
	/**
	 * Without a location only row 0 is enabled. The index chosen decides which needles are drawn.
	 */
	static final String OL_Needle_Text[] = {"Magnetic North", "True North", "Both"};
	/**
	 * Row 3 carries the arrow that opens the manual Set sub-menu. The LocationMode values tested
	 * in the draw loop follow the same order: 0 either, 1 GPS, 2 network, 3 custom, 4 off.
	 */
	static final String OL_Location_Text[] = {"GPS/Network", "GPS", "Network", "Manual", "Off"};
    static final String OL_SetManualLocation_Text[] = {"Set"};
	static final String OL_Heading_Text[] = {"Quadrant Notation", "Azimuth Notation"};
	static final String OL_Coordinates_Text[] = {"Degrees", "Degrees Minutes", "Deg Min Sec"};
	/**
	 * Each option is drawn as this line plus the matching line of OL_MagNorth_Text2 on the row
	 * below it. Index 1 is greyed without an accelerometer.
	 */
	static final String OL_MagNorth_Text[] = {"Max Field in ", "Max Field in"};
	static final String OL_MagNorth_Text2[] = {"Plane of Device", "Horizontal Plane"};

	double Altitude, GPSAltitude, GPSLatitude, GPSLongitude,
            NetworkAltitude, NetworkLatitude, NetworkLongitude;

	boolean Button_Info_Pressed, GPShasAltitude, NetworkhasAltitude;

	long Button_Info_Presstime;

    // positions and sizes of displayed items
	float BubbleBeCenterX, BubbleBeCenterY, BubbleBeDivSize, BubbleBeSize, BubbleTopBeSize,
			Button_Angle_Left, Button_Angle_Top, Button_Heading_Left, Button_Heading_Top,
			Button_Info_Left, Button_Info_Top, Button_Location_Left, Button_Location_Top,
			Button_Magnet_Left, Button_Magnet_Top, Button_Settings_Left, Button_Settings_Top,
			CancelTextOffset, Cancel_Height, Cancel_Left, Cancel_Top, Cancel_Width,
			ClearCALTextOffset, ClearCAL_Height, ClearCAL_Left, ClearCAL_Top, ClearCAL_Width,
			DISPLAY_Height, DISPLAY_Width, GaugeTextSize, GreenTick2CenterX, GreenTick2CenterY,
			GreenTickCenterX, GreenTickCenterY, GreenTickSize, HeadingTextCenterX,
			HeadingTextCenterX2, HeadingTextCenterX3, HeadingTextCenterY,
			HeadingTextCenterY2, HeadingTextCenterY3, HeadingTextCenterY5,
			LEVEL_Height, LEVEL_Left, LEVEL_Top, LEVEL_Width,
			LocationTextX1, LocationTextY1, LocationTextY2, LocationTextY3,
			LocationTextY4, LocationTextY5, MagneticTextX1, MagneticTextX2, MagneticTextX4,
			MagneticTextY1, MagneticTextY2, MagneticTextY4, Needle_CenterX, Needle_CenterY,
			Needle_HalfHeight, Needle_HalfWidth, OLHeight;

	int OL_Options_PixelsPerRow;

	float OL_Bubble_Left, OL_Bubble_PixelsPerRow, OL_Bubble_TextStartX, OL_Bubble_Top, OL_Bubble_Width,
			OL_Coordinates_Left, OL_Coordinates_PixelsPerRow, OL_Coordinates_TextStartX,
			OL_Coordinates_Top, OL_Coordinates_Width,
			OL_Heading_Left, OL_Heading_PixelsPerRow, OL_Heading_TextStartX, OL_Heading_Top, OL_Heading_Width,
			OL_Location_Left, OL_Location_PixelsPerRow, OL_Location_TextStartX, OL_Location_Top, OL_Location_Width,
			OL_MagNorth_Left, OL_MagNorth_PixelsPerRow, OL_MagNorth_TextStartX, OL_MagNorth_Top, OL_MagNorth_Width,
			OL_Needle_Left, OL_Needle_PixelsPerRow, OL_Needle_TextStartX, OL_Needle_Top, OL_Needle_Width,
			OL_Options_Left, OL_Options_TextStartX, OL_Options_TextSze, OL_Options_Top, OL_Options_Width,
            OL_SetManualLocation_Left, OL_SetManualLocation_PixelsPerRow, OL_SetManualLocation_TextStartX,
            OL_SetManualLocation_Top, OL_SetManualLocation_Width;

	float Phi, Pitch, PitchGaugeTextCenterX, PitchGaugeTextCenterY, PitchGaugeTextSize;

	float SLCrossHair_X, SLCrossHair_Y, SL_WorldMap_Height, SL_WorldMap_Left, SL_WorldMap_Top, SL_WorldMap_Width;

	/**
	 * Both start at 0, so the cross hair sits at the map centre until a position is entered.
	 */
	double CustomLatitude = 0, CustomLongitude = 0;

	/**
	 * Places the cross hair by a linear map of the custom position onto the map rectangle.
	 * Longitude -180..180 runs left to right and latitude 90..-90 runs top to bottom. Example: a
	 * map 400 wide and 200 high at the origin puts longitude 90 at x = 200 + 0.5 * 200 = 300 and
	 * latitude 45 at y = 100 - 0.5 * 100 = 50.
	 */
	private void updateCrossHair() {
		SLCrossHair_X = (float) (SL_WorldMap_Left + SL_WorldMap_Width * 0.5f
				+ CustomLongitude / 180.0 * SL_WorldMap_Width * 0.5);
		SLCrossHair_Y = (float) (SL_WorldMap_Top + SL_WorldMap_Height * 0.5f
				- CustomLatitude / 90.0 * SL_WorldMap_Height * 0.5);

		// keep the cross hair inside the map
		if (SLCrossHair_X < SL_WorldMap_Left) SLCrossHair_X = SL_WorldMap_Left;
		if (SLCrossHair_X > SL_WorldMap_Left + SL_WorldMap_Width) SLCrossHair_X = SL_WorldMap_Left + SL_WorldMap_Width;
		if (SLCrossHair_Y < SL_WorldMap_Top) SLCrossHair_Y = SL_WorldMap_Top;
		if (SLCrossHair_Y > SL_WorldMap_Top + SL_WorldMap_Height) SLCrossHair_Y = SL_WorldMap_Top + SL_WorldMap_Height;
	}

	/**
	 * This view is drawn by its own thread through the SurfaceHolder rather than by the UI thread.
	 */
	public class GraphicsSurface extends SurfaceView implements Runnable {

		Thread ourThread = null;
		boolean isRunning = false;
		SurfaceHolder ourHolder;

		public GraphicsSurface(Context context) {
			super(context);

			ourHolder = getHolder();
		}

		/**
		 * Clearing the flag lets run() finish its current frame and exit. join waits for that to
		 * happen. The loop body ends after one attempt even if the join is interrupted.
		 */
		public void pause() {
            isRunning = false;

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
		 * A new Thread is made each time because a Thread cannot be started twice.
		 */
		public void resume() {
			isRunning = true;
			ourThread = new Thread(this);
			ourThread.start();
		}

		// draw thread
		@Override
		public void run() {
			while (isRunning) {
				// Frames are drawn only while the surface exists, because lockCanvas needs a valid
				// surface.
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
					// deltatime is in milliseconds and drives the options slide below.
					float deltatime = currenttime - lasttime;

					lasttime = currenttime;

					if (!Graphicsloaded) {

						Paint p_Loading_Title = new Paint();
						p_Loading_Title.setColor(Color.argb(255, 255, 255, 250));
						p_Loading_Title.setTextSize(DISPLAY_Width * 0.11f);
						p_Loading_Title.setStrokeWidth(1);
						new Paint();
						Paint p_loadring = new Paint();
						p_loadring.setColor(Color.argb(255, 0, 150, 255));
						p_loadring.setStrokeWidth(5);

						// calcAngle runs here too, so Phi is current for the rotated loading text.
						calcAngle();

						canvas = ourHolder.lockCanvas();
						canvas.drawRGB(0, 0, 0);
                        // The ring fills in 32 loading steps, so a progress of 8 draws 90 degrees.
                        // It is clamped at a full circle.
                        float loadingangle = loadingprogress * 360f / 32f;
                        if (loadingangle > 360) loadingangle = 360;

						for (float per = 0; per < loadingangle; per += 1) {
							// Alpha ramps from 50 to 200 around the ring. Once the sweep passes
							// 120 degrees, the leading part is lifted by 54. Example: at 240
							// degrees the first 180 degrees are brighter, peaking at 254, still
							// within 255.
							int Alpha = ((int) ((50 + 150 * per / 360f)));
							if (loadingangle > 120) {
								if (per < (loadingangle - 120) * 1.5f) Alpha = ((int) ((104 + 150 * per / 360f)));
							}

							p_loadring.setAlpha(Alpha);

							// Subtracting 90 starts the ring at 12 o'clock. Screen y grows
							// downward, so it grows clockwise.
							float ang = (float) ((per - 90) / 180 * Math.PI);
							float vx = (float) (DISPLAY_Width * 0.3f * Math.cos(ang));
							float vy = (float) (DISPLAY_Width * 0.3f * Math.sin(ang));

							// Each degree is a radial stroke from 0.3 to 0.21 of the display width
							// out from the centre.
							canvas.drawLine(DISPLAY_Width * 0.5f + vx,
                                    DISPLAY_Height * 0.5f + vy,
									DISPLAY_Width * 0.5f + 0.7f * vx,
                                    DISPLAY_Height * 0.5f + 0.7f * vy, p_loadring);
						}

						float LoadTextOffset = p_Loading_Title.measureText("Loading") * 0.5f;
                        path = new Path();

						// The word is laid on a path turned by Phi + 90 degrees about the screen
						// centre, so it rotates as the heading changes. The path length equals the
						// text width, which centres it.
						float ang = (float) ((Phi + 90) / 180 * Math.PI);
						float vx = (float) (LoadTextOffset * Math.cos(ang));
						float vy = (float) (LoadTextOffset * Math.sin(ang));
						path.moveTo(DISPLAY_Width * 0.5f - vx,
                                DISPLAY_Height * 0.5f - vy);
						path.lineTo(DISPLAY_Width * 0.5f + vx,
                                DISPLAY_Height * 0.5f + vy);
						canvas.drawTextOnPath("Loading", path, 0, DISPLAY_Width * 0.04f, p_Loading_Title);
						ourHolder.unlockCanvasAndPost(canvas);

						// The frame has already been posted, so the rest of the loop is skipped
						// until the graphics are loaded.
						continue;
					}

					currenttime = System.currentTimeMillis();

					if (CalibrateScreen) {

						// Each calibration step runs 2000 ms after its touch before calibrate1 or
						// calibrate2 is called. This matches the 2000 ms progress rings drawn on
						// the calibration screen.
						if (docal1 && (currenttime - docal1starttime) > 2000) {
							calibrate1();
                            cal1done = true;
                            docal1 = false;
						}

						if (docal2 && (currenttime - docal2starttime) > 2000) {
							calibrate2();
							goCalibrate();
                            calfinishedtime = System.currentTimeMillis();
                            calibrationtextstarttime = calfinishedtime;
                            drawcalibrationfinishedtext = true;
                            // offsetPhi and its target are restored to the value kept in
                            // originaloffsetPhi once step two completes.
                            offsetPhi = targetoffsetPhi = originaloffsetPhi;
                            cal2done = true;
                            drawtick2 = true;
                            docal2 = false;
						}
					}

					// While PAUSED the angles are not refreshed, so the display holds its last
					// readings.
					if (!PAUSED) calcAngle();

					canvas = ourHolder.lockCanvas();

					canvas.drawRGB(0, 0, 0);

					if (SetLocationMode) {

						String CAL_Text = "Set Location";
						float TextOffset = p_CAL_Title.measureText(CAL_Text) * 0.5f;
						canvas.drawText(CAL_Text, LEVEL_Left + 0.5f
								* LEVEL_Width - TextOffset, LEVEL_Top + LEVEL_Height * 0.05f,
								p_CAL_Title);

						double tlatitude = CustomLatitude;
						double tlongitude = CustomLongitude;
						double taltitude = CustomAltitude;
						boolean thasaltitude = CustomhasAltitude;

						String senttext = "Longitude = ";
						String EWNS = " E";
						if (tlongitude < 0) EWNS = " W";
						tlongitude = Math.abs(tlongitude);

						// The hemisphere letter is taken from the sign before Math.abs, so floor
						// always works on a non-negative value. Mode 0 prints decimal degrees, 1
						// degrees plus decimal minutes, 2 degrees, minutes and seconds. Example:
						// 12.5125 gives "12° 30.7500'" in mode 1 and "12° 30' 45.00"" in mode 2.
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
							// tmin / 60.0f is a float, so the double remainder can come out a hair
							// below zero. The clamp that follows stops a negative seconds value
							// from being printed.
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
						// Elevation is truncated to whole metres.
						if (thasaltitude) senttext += String.valueOf((int) CustomAltitude) + " m";
						else senttext += "-";

						canvas.drawText(senttext, SL_Elevation_TextX,
                                SL_Elevation_TextY, p_SL_LocationText);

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

						// The highlight cross hair is drawn first so the normal cross hair lies on
						// top.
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
						// The copy-from-GPS button is drawn only once a GPS position exists, and
						// the network button below likewise.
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
						// The set-location screen fades in: alpha falls from 255 to 5 across
						// LocationFadeTime.
						if ((currenttime - LocationScreenStarttime) < LocationFadeTime) {
							int Alpha = (int) (255 - (250 * (currenttime - LocationScreenStarttime)) / LocationFadeTime);

							if (Alpha < 0) Alpha = 0;
							if (Alpha > 255) Alpha = 255;
							p_fadeintocal.setAlpha(Alpha);
							canvas.drawRect(LEVEL_Left, LEVEL_Top, LEVEL_Left + LEVEL_Width,
                                    LEVEL_Top + LEVEL_Height, p_fadeintocal);

						}
						// Done or cancel fades out from 0 up to 250. After LocationFadeTime the
						// compass view returns with its own fade-back-in.
						if (setlocationdone) {

							int Alpha = (int) ((250 * (currenttime - setlocationfinishtime)) / LocationFadeTime);

							if (Alpha < 0) Alpha = 0;
							if (Alpha > 255) Alpha = 255;
							p_fadeintocal.setAlpha(Alpha);
							canvas
									.drawRect(LEVEL_Left, LEVEL_Top, LEVEL_Left + LEVEL_Width,
                                            LEVEL_Top + LEVEL_Height, p_fadeintocal);

							if ((currenttime - setlocationfinishtime) > LocationFadeTime) {
                                // Setting -1 clears the highlight on the Set row of the manual
                                // location sub-menu.
                                OL_SetManualLocation_SelectedOption = -1;
                                fadebackin = true;
                                fadebackinstarttime = System.currentTimeMillis();
                                SetLocationMode = false;
                            }
						}
					}
					else if (!CalibrateScreen) {

						canvas.drawBitmap(bm_levelbackground_be, LEVEL_Left, LEVEL_Top,
								null);

						// The ring turns opposite to RingPhi. Negative angles are brought into [0,
						// 360), and larger positive values are left as they are since the rotation
						// is the same.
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
						// Option 1 (true north only) hides the magnetic needle.
						if (MagneticSensorFound && OL_Needle_SelectedOption != 1) {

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

						// The true north needle needs a location and is hidden under option 0. It
						// is offset from the magnetic needle by NorthOffset, the value shown as
						// magnetic declination.
						if (LocationFound && MagneticSensorFound && OL_Needle_SelectedOption != 0) {

							vTHETA = 90 - MagPhi - NorthOffset;
							while (vTHETA < 0) vTHETA += 360;

							compassNeedle.reset();
							compassNeedle.postRotate(vTHETA, Needle_HalfWidth, Needle_HalfHeight);
							compassNeedle.postTranslate(Needle_CenterX - Needle_HalfWidth,
                                    Needle_CenterY - Needle_HalfHeight);
							canvas.drawBitmap(bm_northneedle, compassNeedle, null);
						}

						if (AccSensorFound && OPTION_BubbleOn) {

							// Tilts past 90 degrees are mirrored, so 100 is treated like 80.
							float t2 = Theta;
							if (t2 > 90) t2 = 180 - t2;

							// bubble displacement grows more slowly at larger tilts
							float BeAngle;
							// The bubble moves 1 division per degree up to 2°, then 1 division per
							// 3° up to 5°, 1 per 10° up to 15°, and 1 per 60° beyond. The pieces
							// meet at 2, 3 and 4 divisions. Example: 10° gives 3 + 5/10 = 3.5
							// divisions. Past 15° the travel is capped at 4.25 divisions, which is
							// reached at 30°.
							if (t2 <= 2) BeAngle = BubbleBeDivSize * t2;
							else if (t2 < 5) BeAngle = BubbleBeDivSize * (2 + ((t2 - 2) / 3f));
							else if (t2 < 15) BeAngle = BubbleBeDivSize * (3 + ((t2 - 5) / 10f));
							else {
								BeAngle = BubbleBeDivSize * (4 + ((t2 - 15) / 60f));
								if (BeAngle > BubbleBeDivSize * 4.25f) BeAngle = BubbleBeDivSize * 4.25f;
								if (BeAngle < BubbleBeDivSize * -4.25f) BeAngle = BubbleBeDivSize * -4.25f;
							}
							// The names are swapped: vy carries the sine-free x offset and vx the
							// y offset. They are passed to drawBitmap in that order, x first.
							float vy = (float) (BeAngle * Math.cos(Phi / 180f * Math.PI));
							float vx = (float) (BeAngle * Math.sin(Phi / 180f * Math.PI));

							// BubbleBeSize is subtracted so the bitmap's top-left corner is
							// placed, leaving its centre at the offset point. The inner top bitmap
							// is centred the same way with BubbleTopBeSize.
							vy = BubbleBeCenterX - BubbleBeSize + vy;
							vx = BubbleBeCenterY - BubbleBeSize + vx;

							canvas.drawBitmap(bm_bubble_be, vy, vx, null);
							canvas.drawBitmap(bm_bubbletop_be, BubbleBeCenterX
									- BubbleTopBeSize, BubbleBeCenterY - BubbleTopBeSize,
									null);
						}

						// While the ring is being touched, its rotation angle replaces the panel
						// chosen by digiMode.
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

							if (MagneticSensorFound) {

								String senttext = "Magnetic Field";
								float TextOffset = p_MagneticText1
										.measureText(senttext) * 0.5f;
								canvas.drawText(senttext, MagneticTextX1
										- TextOffset, MagneticTextY1, p_MagneticText1);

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

							if (LocationMode != 4 && LocationFound) {

								double tlatitude = 0;
								double tlongitude = 0;
								double taltitude = 0;
								boolean thasaltitude = false;

								// In mode 0 GPS is preferred when hasGPS is set, and network
								// otherwise.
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

								// In manual mode, nothing is shown until a custom position has
								// been set.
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

									senttext = "Magnetic Declination = "
											+ String.format(Locale.US, "%.2f",
                                                            NorthOffset) + "\u00b0";

									canvas.drawText(senttext, LocationTextX1, LocationTextY5, p_LocationText3);
								}
							} else {
								String senttext;
								// LocationMode 4 means location is off.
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

								float d5;
								float TextOffset;
								if (OL_Needle_SelectedOption == 0) {
									// Heading comes out as MagPhi - 90, and true heading also adds
									// NorthOffset. Example: MagPhi 120 gives magnetic 30°, and
									// with NorthOffset 5 gives true 35°.
									d5 = 0.0f - (90 - MagPhi);
									TextOffset = p_RingHeadingText5.measureText("Magnetic") * 0.5f;
									canvas.drawText("Magnetic", HeadingTextCenterX - TextOffset, HeadingTextCenterY5, p_RingHeadingText5);
									TextOffset = p_RingHeadingText5.measureText("Heading") * 0.5f;
									canvas.drawText("Heading", HeadingTextCenterX - TextOffset, HeadingTextCenterY, p_RingHeadingText5);
								}
								else {
									d5 = 0.0f - (90 - MagPhi - NorthOffset);
									TextOffset = p_RingHeadingText6.measureText("True") * 0.5f;
									canvas.drawText("True", HeadingTextCenterX - TextOffset, HeadingTextCenterY5, p_RingHeadingText6);
									TextOffset = p_RingHeadingText6.measureText("Heading") * 0.5f;
									canvas.drawText("Heading", HeadingTextCenterX - TextOffset, HeadingTextCenterY, p_RingHeadingText6);
								}

								// Normalised into [0, 360) so the quadrant and compass-point
								// tables below cover every value.
								while (d5 < 0)
									d5 += 360;
								while (d5 >= 360)
									d5 -= 360;

								String senttext;

								// Quadrant notation measures from N or S toward E or W. Examples:
								// 135 gives S 45° E, 200 gives S 20° W, 300 gives N 60° W.
								if (OPTION_QuadrantHeading) {
									String NS;
									String EW;
									if (d5 < 90) {
										senttext = String.valueOf((int) d5) + "\u00b0";
										NS = "N";
										EW = "E";
									}
									else if (d5 < 180) {
										senttext = String.valueOf((int) (180 - d5)) + "\u00b0";
										NS = "S";
										EW = "E";
									}
									else if (d5 < 270) {
										senttext = String.valueOf((int) (d5 - 180)) + "\u00b0";
										NS = "S";
										EW = "W";
									}
									else {
										senttext = String.valueOf((int) (360 - d5)) + "\u00b0";
										NS = "N";
										EW = "W";
									}

									TextOffset = p_RingHeadingText2.measureText(senttext) * 0.5f;
									canvas.drawText(senttext, HeadingTextCenterX2 - TextOffset, HeadingTextCenterY2, p_RingHeadingText2);

									// The N/S letter is drawn right-aligned against the left edge
									// of the number, and E/W starts at its right edge.
									float TextOffset2 = p_RingHeadingText2b.measureText(NS);
									canvas.drawText(NS, HeadingTextCenterX2 - TextOffset - TextOffset2, HeadingTextCenterY2, p_RingHeadingText2b);
									canvas.drawText(EW, HeadingTextCenterX2 + TextOffset, HeadingTextCenterY2, p_RingHeadingText2b);
								}
								else {
									senttext = String.valueOf((int) d5) + "\u00b0";
									TextOffset = p_RingHeadingText2.measureText(senttext) * 0.5f;
									canvas.drawText(senttext, HeadingTextCenterX2 - TextOffset, HeadingTextCenterY2, p_RingHeadingText2);
								}

								// There are 16 points, each 22.5 degrees wide and centred on its
								// direction. N covers both 348.75..360 and 0..11.25, so it appears
								// at both ends of the chain.
								if (d5 < 11.25d)
									senttext = "N";
								else if (d5 < 33.75d)
									senttext = "NNE";
								else if (d5 < 56.25d)
									senttext = "NE";
								else if (d5 < 78.75d)
									senttext = "ENE";
								else if (d5 < 101.25d)
									senttext = "E";
								else if (d5 < 123.75d)
									senttext = "ESE";
								else if (d5 < 146.25d)
									senttext = "SE";
								else if (d5 < 168.75d)
									senttext = "SSE";
								else if (d5 < 191.25d)
									senttext = "S";
								else if (d5 < 213.75d)
									senttext = "SSW";
								else if (d5 < 236.25d)
									senttext = "SW";
								else if (d5 < 258.75d)
									senttext = "WSW";
								else if (d5 < 281.25d)
									senttext = "W";
								else if (d5 < 303.75d)
									senttext = "WNW";
								else if (d5 < 326.25d)
									senttext = "NW";
								else if (d5 < 348.75d)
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

							// The 2 px margin keeps the outermost ticks just inside the gauge.
							float GaugeVerticalFlex = PitchGauge_Height * 0.5f - 2;

							path = new Path();

							// The window spans 30 degrees either side of the current pitch, and
							// ticks fall on whole degrees only. Math.ceil makes the first tick the
							// first whole degree inside the window, so a pitch of 12.4 starts at
							// -17.
							for (int per = (int) Math.ceil(Pitch - GaugeHalfAngle); per < Pitch + GaugeHalfAngle; per++) {

								float PerPitch = per - Pitch;
								// A tick sits GaugeVerticalFlex * sin(3 * offset) from the centre
								// line. At the 30 degree edge this is sin(90°) = 1, so the window
								// exactly fills the gauge. A tick 10 degrees away has sin(30°) =
								// 0.5 and sits halfway to the edge. GaugeDisplacementZone times
								// GaugeHalfAngle must stay 90, or ticks near the edge fold back
								// toward the centre.
								float GaugeTickCentreHeight = (float) (PitchGauge_Top + PitchGauge_Height * 0.5f + GaugeVerticalFlex
										* Math.sin(GaugeDisplacementZone * PerPitch / 180 * Math.PI));

								// Java's % keeps the sign of the left operand, so -20 % 10 is 0
								// and negative multiples of 10 and 5 still get major and mid
								// ticks.
								if (per % 10 == 0) {

									canvas.drawLine(GaugeLeft, GaugeTickCentreHeight, GaugeLeft1, GaugeTickCentreHeight, p_GaugeMajorTickP);
									canvas.drawLine(GaugeRight1, GaugeTickCentreHeight, GaugeRight, GaugeTickCentreHeight, p_GaugeMajorTickP);

									path.reset();
									String TextForPath = String.valueOf(per);

									// labels shrink towards the edges of the gauge
									float fontsizesquash = (float) (GaugeTextSize * Math.cos(GaugeDisplacementZone * PerPitch / 180 * Math.PI));
									if (fontsizesquash > 2) {
										p_GaugeTextP.setTextSize(fontsizesquash);
										p_GaugeTextP.setTextScaleX(GaugeTextSize / fontsizesquash);

                                        float TextOffset = p_GaugeTextP.measureText(TextForPath) * 0.5f;

										path.moveTo(GaugeCentreX - TextOffset, GaugeTickCentreHeight);
										path.lineTo(GaugeCentreX + TextOffset, GaugeTickCentreHeight);
										// The vertical offset of 0.35 * font size puts the label
										// roughly centred on its tick line rather than above it.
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
							if (Pitch > 0) senttext = String.format("%.1f", Pitch) + "\u00b0";
							else senttext = "-" + String.format("%.1f", Math.abs(Pitch)) + "\u00b0";

							TextOffset = p_PitchGaugeText.measureText(senttext) * 0.5f;

							canvas.drawText(senttext, PitchGaugeTextCenterX - TextOffset, PitchGaugeTextCenterY, p_PitchGaugeText);

							float MarkerCentreWidth = PitchGauge_Top + PitchGauge_Height * 0.5f;
							canvas.drawLine(PitchGauge_Left + 1, MarkerCentreWidth, PitchGauge_Left
									+ PitchGauge_Width - 1, MarkerCentreWidth, p_PitchCenterMarker);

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

							for (int per = (int) Math.ceil(Roll - GaugeHalfAngle); per < Roll + GaugeHalfAngle; per++) {

								float PerRoll = per - Roll;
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
										// The label path runs top to bottom through the tick, so
										// roll labels are drawn vertically.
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

							canvas.drawBitmap(bm_gauge_top, RollGauge_Left, RollGauge_Top, null);

						}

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
							// The info button stays highlighted for 2000 ms after a press.
							if ((System.currentTimeMillis() - Button_Info_Presstime) > 2000) {
                                Button_Info_Pressed = false;
                            }
						} else {
							canvas.drawBitmap(bm_info, Button_Info_Left,
                                    Button_Info_Top, null);
                        }

						// slide the options list in or out
						if (OLoptions_Open) {
                            // At 0.2 per ms the slide goes from 0 to 100 in 500 ms. The selected
                            // option is cleared only when the list has closed completely.
                            OLoptions_PC += 0.2f * deltatime;
                            if (OLoptions_PC > 100) OLoptions_PC = 100;
						}
						else if (OLoptions_PC > 0) {
                            OLoptions_PC -= 0.2f * deltatime;
							if (OLoptions_PC < 0) {
								OLoptions_PC = 0;
                                SelectedOption = -1;
							}
						}

						if (OLoptions_PC > 0) {
							// The panel is fully slid in at 50 percent. The text then fades in
							// from alpha 5 at 50 to 255 at 100.
							float pcheight = 2 * OLoptions_PC;
							if (pcheight > 100) pcheight = 100;
							// The height is six rows, one per entry of OptionTitles.
							OLHeight = OL_Options_PixelsPerRow * 6;

							// At 0 percent the panel sits one full width left of its resting
							// place, and it slides right from there.
							float left = OL_Options_Left - OL_Options_Width * (1 - pcheight * 0.01f);
							canvas.drawRect(left, OL_Options_Top - OLHeight, left + OL_Options_Width, OL_Options_Top, p_OL_Background);

							if (OLoptions_PC > 50) {
								int Alpha = (int) (255 - ((100 - OLoptions_PC) / 50f) * 250);
								p_OL_Text.setAlpha(Alpha);
                                float vx = OL_Options_PixelsPerRow * 0.7f;
                                float vy = OL_Options_PixelsPerRow * 0.65f;
                                float vtop = OL_Options_Top - OLHeight;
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

						// Sub-menus appear only once the main list is at least 90 percent open.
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
									// Greyed rows are still drawn but use the disabled paint.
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

                                // The one-row Set sub-menu shows only while Manual is the selected
                                // location option.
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
                                    vtop += OL_MagNorth_PixelsPerRow + OL_MagNorth_PixelsPerRow;
                                }
                                canvas.drawLine(OL_MagNorth_Left,
                                        vtop, OL_MagNorth_Left + OL_MagNorth_Width,
                                        vtop, p_OLLine);
                            }
                        }

                        // The overlay darkens from 0 toward 250 over 400 ms. The switch happens at
                        // 260 ms, when alpha is about 162. The calibration screen then fades that
                        // overlay back out over its first 400 ms.
                        if (CALbuttonhighlight) {
                            int Alpha = (int) ((250 * (currenttime - calbuttonpresstime)) / 400);

                            if (Alpha < 0) Alpha = 0;
                            if (Alpha > 255) Alpha = 255;

                            p_fadeintocal.setAlpha(Alpha);

                            canvas.drawRect(LEVEL_Left, LEVEL_Top, LEVEL_Left + LEVEL_Width, LEVEL_Top
                                    + LEVEL_Height, p_fadeintocal);

                            if ((currenttime - calbuttonpresstime) > 260.0f) {
                                CALbuttonhighlight = false;
                                CAL2buttonhighlight = CAL1buttonhighlight = false;
                                drawcalibrationfinishedtext = false;
                                CalibrateScreen = true;
                                CalibrateScreenStarttime = System.currentTimeMillis();
                            }
                        }

                        // The switch to the set-location screen happens at 65 percent of
                        // LocationFadeTime, when alpha is about 162.
                        if (SetLocationPressed) {
                            int Alpha = (int) ((250 * ((currenttime - SetLocationPressTime))) / LocationFadeTime);

                            if (Alpha < 0) Alpha = 0;
                            if (Alpha > 255) Alpha = 255;
                            p_fadeintocal.setAlpha(Alpha);
                            canvas.drawRect(LEVEL_Left, LEVEL_Top, LEVEL_Left + LEVEL_Width,
                                    LEVEL_Top + LEVEL_Height, p_fadeintocal);
                            if ((currenttime - SetLocationPressTime) > LocationFadeTime * 0.65f) {
                                SetLocationPressed = false;
                                SetLocationMode = true;
                                LocationScreenStarttime = System.currentTimeMillis();
                            }
                        }

                        // The compass view fades back in: alpha falls from 255 to 5 over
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
                        String senttext = "Calibrate Bubble Level";
                        float TextOffset = p_CAL_Title.measureText(senttext) * 0.5f;
                        canvas.drawText(senttext, LEVEL_Left + 0.5f
                                * LEVEL_Width - TextOffset, LEVEL_Top + LEVEL_Height * 0.05f,
                                p_CAL_Title);
                        canvas.drawBitmap(bm_cal_flat_tablet, LEVEL_Left, LEVEL_Top + LEVEL_Height * 0.17f, null);
                        canvas.drawBitmap(bm_cal_perp_tablet, LEVEL_Left, LEVEL_Top + LEVEL_Height * 0.57f, null);
                        // The highlighted step text is drawn twice. The first pass is offset 2 px
                        // with the backing paint, as a shadow.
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
                        float TX = ClearCAL_Left + ClearCAL_Width * 0.5f - ClearCALTextOffset;
                        float TY = ClearCAL_Top + 0.7f * ClearCAL_Height;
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

                        // Once step two is done, both CAL buttons are drawn in their done state.
                        // Button two is live only after step one.
                        if (cal2done == false) {
                            if (CAL1buttonhighlight) {
                                canvas.drawBitmap(bm_cal_button_h, matrix_cal1, null);
                                // The press highlight is cleared by the draw loop after 2000 ms.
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
                        if (docal1) {
                            if (currenttime - docal1starttime < 2000) {
                                int cint = (int) (currenttime - docal1starttime);
                                // cint * 360 / 2000 is integer arithmetic, so the ring grows in
                                // whole degrees. Example: 1000 ms gives 180. Strokes are drawn
                                // every 5 degrees.
                                float per2 = cint * 360 / 2000;
                                for (float per = 0; per < per2; per += RadIncrement) {
                                    // Alpha runs from 25 toward 175. Past 120 degrees the leading
                                    // part is lifted toward 254, as on the loading ring.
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
                        if (cal1done) {
                            canvas.drawBitmap(bm_greentick, matrix_gt1, null);
                        }
                        if (drawtick2) {
                            canvas.drawBitmap(bm_greentick, matrix_gt2, null);
                        }
                        // The calibration screen starts under a black overlay that clears over 400
                        // ms.
                        if ((currenttime - CalibrateScreenStarttime) < 400) {
                            int alp = (int) (255 - (250 * (currenttime - CalibrateScreenStarttime)) / 400);
                            if (alp < 0) alp = 0;
                            if (alp > 255) alp = 255;
                            p_fadeintocal.setAlpha(alp);
                            canvas.drawRect(LEVEL_Left, LEVEL_Top, LEVEL_Left + LEVEL_Width,
                                    LEVEL_Top + LEVEL_Height, p_fadeintocal);
                        }
                        // After step two the screen fades out over calfinshedfadetime, then the
                        // compass fades back in. The bubble row is reset to On or Off to match
                        // OPTION_BubbleOn, so the Calibrate row no longer shows as selected.
                        if (cal2done) {
                            int Alpha = (int) ((250 * (currenttime - calfinishedtime)) / calfinshedfadetime);

                            if (Alpha < 0) Alpha = 0;
                            if (Alpha > 255) Alpha = 255;

                            p_fadeintocal.setAlpha(Alpha);

                            canvas.drawRect(LEVEL_Left, LEVEL_Top, LEVEL_Left + LEVEL_Width, LEVEL_Top
                                    + LEVEL_Height, p_fadeintocal);
                            if ((currenttime - calfinishedtime) > calfinshedfadetime) {
                                fadebackin = true;
                                fadebackinstarttime = System.currentTimeMillis();
                                CalibrateScreen = false;
                                if (OPTION_BubbleOn) OL_Bubble_SelectedOption = 0;
                                if (!OPTION_BubbleOn) OL_Bubble_SelectedOption = 1;
                            }
                        }
                    }

                    // This text sits outside both screen branches, so it stays visible across the
                    // switch back to the compass. It fades from 255 to 5 over 2400 ms.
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
                    // Fades over the same 2400 ms as the completion text.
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
                    // The canvas must be posted every frame, or the next lockCanvas cannot get it.
                    ourHolder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }
}
