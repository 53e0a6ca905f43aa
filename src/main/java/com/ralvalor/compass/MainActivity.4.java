package com.ralvalor.compass;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.hardware.GeomagneticField;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class MainActivity extends Activity implements SensorEventListener, View.OnTouchListener {
	boolean animating = true;
	static int consentStatus = -1;
	static boolean canRevoke = true;
	static boolean consentReady = false;
	static boolean adLoaded = false;
	static boolean adLayoutBuilt = false;
	static boolean adAttached = false;
	static FrameLayout adContainer;

	float screenWidth;
	float screenHeight;
	float layoutOffset;

	boolean drawEnabled = true;
	boolean adPending = false;
	boolean locationEnabled = false;
	boolean refreshPending = false;

	boolean orientationEnabled = true;
	boolean paused = false;
	int gaugeMax = 50;
	boolean pressed = false;
	boolean keepScreenOn = true;

	double gpsLatitude;
	double gpsLongitude;
	double gpsAltitude;
	boolean gpsHasAltitude;
	double networkLatitude;
	double networkLongitude;
	double networkAltitude;
	boolean networkHasAltitude;
	SoundPool soundPool;
	int clickSoundId;
	int clickSoundId2;
	float clickVolume = 1;
	boolean soundEnabled = true;
	LocationManager locationManager;
	boolean gpsEnabled;
	boolean networkEnabled;
	boolean declinationReady = false;
	int locationMode = 0;
	boolean gpsListening = false;
	boolean networkListening = false;
	Location lastLocation;
	double currentLatitude;
	double currentLongitude;
	double altitude;

	boolean customPositionSet = false;
	double customLatitude = 0.0;
	double azimuthDeg = 0.0;
	double customAltitude = 0.0;
	boolean customHasAltitude = false;

	float fallbackDeclination = -5.54f;

	double previousLatitude = 0.0;
	double previousLongitude = 0.0;
	double previousAltitude = 0.0;
	boolean previousHasAltitude = false;
	float previousDeclination = 0.0f;

	boolean gpsFixAvailable = false;
	boolean networkFixAvailable = false;
	int coordinateMode =1;

	boolean reverting = false;
	long saveTimestamp = 0;
	boolean previewPending = false;
	boolean snapActive;
	boolean sensorLocked;
	boolean tiltLocked;
	boolean flipActive;
	boolean levelActive;
	boolean nightMode;
	boolean recalibrate;
	boolean accelerometerRegistered = false;

	float declination = 0.0f;

	float scaleX = 1.0f;
	float scaleY = 1.0f;
	float scaleZ = 1.0f;
	float baseAngle = 0.0f;
	float alignAngleX = 0.0f;
	float alignAngleY = 0.0f;
	float alignAngleZ = 0.0f;
	float angleZOffset = 0.0f;
	float tiltOffset = 0.0f;
	boolean bubbleOn = true;
	boolean quadrantHeading = true;
	boolean calibrationStarted = false;
	boolean levelLocked = false;

	long resetTimestamp = 0;
	boolean calibrating = false;
	boolean pointerActive = false;
	boolean tiltSnapped = false;
	boolean orientationLocked = false;

	boolean animating2 = false;
	boolean hasTarget = false;
	boolean pitchLocked = false;
	boolean hasGesture = false;
	long lastTapTime;
	int animDuration = 1200;
	int flipCountdown = 1200;

	float bufferBeta;
	float bufferGamma;
	float bufferEpsilon;
	float previousScaleX;
	float previousScaleY;
	float previousScaleZ;

	boolean touchActive = false;
	float layoutScale = 0.0f;
	int cellHeight;
	float gridWidth;
	float gaugeLeftX;
	float gaugeBottomY;
	int selectedRow = -1;
	int modeIndex = 0;
	int needleOption = 2;
	int sourceIndex = 0;
	boolean[] providerAvailable = new boolean[]{true, true, true, true, true};
	int pendingSteps = 0;
	int displayIndex = 0;
	int precisionIndex = 0;
	int magNorthOption = 1;
	float actionWidth;
	float actionHeight;
	float autoX;
	float autoY;
	float autoWidth;
	float autoItemHeight;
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
	Paint greyTextPaint;
	RelativeLayout adLayout;
	Vibrator vibrator;
	boolean tapped;

	// Hit-tests a touch against the menu column and the option panel of the selected menu row.
	private void handleTouch(float touchX, float touchY, int action) {
		boolean handled = false;

		if (layoutScale > 50.0f) {
			if (touchX < gaugeLeftX + gridWidth) {
				if (touchX > gaugeLeftX && touchY < gaugeBottomY) {
					// Rows count upward from the bottom edge: cellHeight 100, gaugeBottomY 1000,
					// touchY 950 gives floor(0.5) = 0, so row 5; touchY 420 gives floor(5.8) = 5,
					// so row 0; touchY 380 gives 6, so row -1 and the selection is cleared.
					int row = (5 - (int) Math.floor((gaugeBottomY - touchY) / (float) cellHeight));
					if (row < 0 || row >= 6) {
						selectedRow = -1;
					} else {
						selectedRow = row;
					}
					handled = true;
				}

				// The settings tap band runs from 0.25 to 1.75 cell heights below the gauge, on
				// ACTION_DOWN only. adPending stays true from showSettingsDialog until its dismiss
				// listener runs, so a second tap cannot open a second dialog.
				if (action == MotionEvent.ACTION_DOWN && touchY > gaugeBottomY + cellHeight * 0.25F && touchY < gaugeBottomY + cellHeight * 1.75F && !adPending) {
					lastTapTime = System.currentTimeMillis();
					tapped = true;
					if (clickSoundId2 != 0 && soundEnabled) {
						soundPool.play(clickSoundId2, clickVolume, clickVolume, 0, 0, 1);
					}
					if (paused && orientationEnabled) {
						vibrator.vibrate(gaugeMax);
					}
					// The ad view is taken out while the dialog is up; the dialog's dismiss
					// listener puts it back.
					if (adLayoutBuilt && adAttached) {
						adContainer.removeView(adLayout);
						adAttached = false;
					}
					showSettingsDialog();
				}
			} else {
				if (selectedRow == 0 && touchX > modeMenuX && touchX < modeMenuX + modeMenuWidth && touchY > modeMenuY && touchY < modeMenuY + modeMenuItemHeight * 3.0F) {
					int row = (int) Math.floor((touchY - modeMenuY) / modeMenuItemHeight);
					// Picking the row already chosen does nothing, and no mode can be picked
					// unless the accelerometer is registered.
					if (row >= 0 && row < 3 && row != modeIndex && accelerometerRegistered) {
						modeIndex = row;
						if (modeIndex == 0) {
							bubbleOn = true;
						}
						if (modeIndex == 1) {
							bubbleOn = false;
						}
						if (modeIndex == 2) {
							if (clickSoundId2 != 0 && soundEnabled) {
								soundPool.play(clickSoundId2, clickVolume, clickVolume, 0, 0, 1);
							}
							resetTimestamp = System.currentTimeMillis();
							animating2 = false;
							orientationLocked = false;
							tiltSnapped = false;
							pointerActive = false;
							levelLocked = false;
							calibrationStarted = false;
							hasTarget = false;
							pitchLocked = false;
							hasGesture = false;
							calibrating = true;
							// Before calibration starts, the alignment angles are copied into
							// previousScale* and the scales into buffer*, and every lock and
							// progress flag is cleared.
							previousScaleX = alignAngleX;
							previousScaleY = alignAngleY;
							previousScaleZ = alignAngleZ;
							bufferBeta = scaleX;
							bufferGamma = scaleY;
							bufferEpsilon = scaleZ;
							animDuration = 1200;
							flipCountdown = 1200;
						}
					}
					handled = true;
				}

				if (selectedRow == 1 && touchX > needleMenuX && touchX < needleMenuX + needleMenuWidth && touchY > needleMenuY && touchY < needleMenuY + needleMenuItemHeight * 3.0F) {
					int row = (int) Math.floor((touchY - needleMenuY) / needleMenuItemHeight);
					if (row >= 0 && row < 3 && row != needleOption) {
						// Until a declination has been computed, only option 0 can be chosen;
						// options 1 and 2 are ignored.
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
						// Only providers marked available can be chosen. locationMode mirrors
						// sourceIndex: 0 tries GPS and falls back to network, 1 is GPS only, 2 is
						// network only, 3 is the custom position, 4 drops the declination.
						if (row >= 0 && row < 5 && row != sourceIndex && providerAvailable[row]) {
							sourceIndex = row;
							locationMode = sourceIndex;
							if (locationMode == 0) {
								if (gpsEnabled && locationEnabled) {
									if (Build.VERSION.SDK_INT >= 23) {
										checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
									}
									// With no last known fix, the declination is left as it was
									// and only the listener is started; a later update has to
									// supply the position.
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
											// A fix without altitude is treated as sea level for
											// the field model.
											altitude = 0.0;
											gpsAltitude = 0.0;
										}
										// GeomagneticField takes floats, so the double coordinates
										// are narrowed here.
										declination = new GeomagneticField((float) currentLatitude, (float) currentLongitude, (float) altitude, System.currentTimeMillis()).getDeclination();
										declinationReady = true;
									}
									if (!gpsListening) {
										startGpsUpdates();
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
										startNetworkUpdates();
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
										startGpsUpdates();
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
										startNetworkUpdates();
									}
								}
							} else if (locationMode == 3) {
								if (customPositionSet) {
									currentLatitude = customLatitude;
									// In custom mode, azimuthDeg is the value used as the
									// longitude.
									currentLongitude = azimuthDeg;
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
					// fallbackDeclination; reverting and saveTimestamp mark when that save
					// happened.
					if (locationMode == 3 && touchX > actionX && touchX < actionX + actionWidth && touchY > actionY && touchY < actionY + actionHeight * 1.0f) {
						previousLatitude = customLatitude;
						previousLongitude = azimuthDeg;
						previousAltitude = customAltitude;
						previousHasAltitude = customHasAltitude;
						previousDeclination = fallbackDeclination;
						clampCursor();
						snapActive = false;
						sensorLocked = false;
						tiltLocked = false;
						flipActive = false;
						levelActive = false;
						nightMode = false;
						recalibrate = false;
						pendingSteps = 0;
						GeomagneticField field;
						if (customHasAltitude) {
							field = new GeomagneticField((float) customLatitude, (float) azimuthDeg, (float) customAltitude, System.currentTimeMillis());
						} else {
							field = new GeomagneticField((float) customLatitude, (float) azimuthDeg, 0.0f, System.currentTimeMillis());
						}
						fallbackDeclination = declination = field.getDeclination();
						saveTimestamp = System.currentTimeMillis();
						previewPending = false;
						reverting = true;
						handled = true;
					}
				}

				if (selectedRow == 3 && touchX > autoX && touchX < autoX + autoWidth && touchY > autoY && touchY < autoY + autoItemHeight * 2.0f) {
					int row = (int) Math.floor((touchY - autoY) / autoItemHeight);
					if (row >= 0 && row < 2 && row != displayIndex) {
						displayIndex = row;
						if (displayIndex == 0) {
							quadrantHeading = true;
						}
						if (displayIndex == 1) {
							quadrantHeading = false;
						}
					}
					handled = true;
				}

				if (selectedRow == 4 && touchX > precisionMenuX && touchX < precisionMenuX + precisionMenuWidth && touchY > precisionMenuY && touchY < precisionMenuY + precisionMenuItemHeight * 3.0F) {
					int row = (int) Math.floor((touchY - precisionMenuY) / precisionMenuItemHeight);
					if (row >= 0 && row < 3 && row != precisionIndex) {
						precisionIndex = row;
						coordinateMode = precisionIndex;
					}
					handled = true;
				}

				// Each item here spans two item heights: with an item height of 40, rows are 80
				// tall and the panel is 160, so the divisor below is doubled to match.
				if (selectedRow == 5 && touchX > magNorthMenuX && touchX < magNorthMenuX + magNorthMenuWidth && touchY > magNorthMenuY && touchY < magNorthMenuY + magNorthMenuItemHeight * 2.0F * 2.0F) {
					int row = (int) Math.floor((touchY - magNorthMenuY) / (magNorthMenuItemHeight + magNorthMenuItemHeight));
					if (row >= 0 && row < 2 && row != magNorthOption && accelerometerRegistered) {
						magNorthOption = row;
					}
					handled = true;
				}
			}
		}

		// A down touch that hits no region clears touchActive; moves and ups leave it alone.
		if (!handled && action == MotionEvent.ACTION_DOWN) {
			touchActive = false;
		}
	}

	/**
	 * Opens the settings dialog. Sound and stay-awake changes take effect as soon as their boxes
	 * are toggled, while the vibrate box is only read when Done is pressed. Leaving any other way
	 * keeps the first two changes but not the vibrate one, and skips savePreferences.
	 */
	public void showSettingsDialog() {
		adPending = true;
		View dialogView = LayoutInflater.from(this).inflate(R.layout.settings, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(dialogView);
		final CheckBox soundCheckBox = (CheckBox) dialogView.findViewById(R.id.checkBoxSoundOn);
		final CheckBox vibrateCheckBox = (CheckBox) dialogView.findViewById(R.id.checkBoxVibrateOn);
		final CheckBox stayAwakeCheckBox = (CheckBox) dialogView.findViewById(R.id.checkBoxStayAwake);
		final Button resetButton = (Button) dialogView.findViewById(R.id.ResetAll);
		final Button revokeButton = (Button) dialogView.findViewById(R.id.revoke);

		// Revoke is offered only when consent is ready, revoking is allowed and drawing is
		// enabled.
		if (consentReady && canRevoke && drawEnabled) {
			revokeButton.setVisibility(View.VISIBLE);
		} else {
			revokeButton.setVisibility(View.INVISIBLE);
		}

		soundCheckBox.setChecked(soundEnabled);
		// The vibrate box can be changed only while paused is true; its checked state always
		// follows orientationEnabled.
		vibrateCheckBox.setEnabled(paused);

		if (orientationEnabled) {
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
				orientationEnabled = vibrateCheckBox.isChecked();
				keepScreenOn = stayAwakeCheckBox.isChecked();
				soundEnabled = soundCheckBox.isChecked();
				savePreferences();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface unused) {
				adPending = false;
				// The ad layout is built the first time it is needed and attached at most once,
				// tracked by adAttached.
				if (drawEnabled) {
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
		// getButton returns a button only after show(), so this must come after it.
		if (!soundEnabled) {
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setSoundEffectsEnabled(false);
		}

		// Window size is applied after show() so it replaces the dialog's default size: 95% of the
		// screen, centred (gravity 17 is CENTER).
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		layoutParams.copyFrom(dialog.getWindow().getAttributes());
		layoutParams.width = (int) (screenWidth * 0.95F);
		layoutParams.height = (int) (screenHeight * 0.95F);
		layoutParams.x = 0;
		layoutParams.y = 0;
		layoutParams.gravity = 17;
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
								// This also fires the sound listener, which turns click sounds
								// back on for the dialog's controls.
								soundCheckBox.setChecked(true);
								orientationEnabled = false;
								vibrateCheckBox.setChecked(false);
								// setChecked fires the box's change listener only when the state
								// actually changes. That listener sets the window's keep-screen-on
								// flag, so this branch also restores the flag.
								if (!keepScreenOn) {
									keepScreenOn = true;
									stayAwakeCheckBox.setChecked(true);
								}
								locationMode = 0;
								alignAngleX = 0.0f;
								alignAngleY = 0.0f;
								// The Z alignment and its offset are reset together to a quarter
								// turn past baseAngle.
								alignAngleZ = angleZOffset = baseAngle + 90.0f;
								needleOption = 2;
								bubbleOn = true;
								magNorthOption = 1;
								// Without an accelerometer the bubble and magnetic-north option 1
								// cannot be used, so the defaults fall back to off and 0.
								if (!accelerometerRegistered) {
									bubbleOn = false;
									magNorthOption = 0;
								}
								quadrantHeading = true;
								coordinateMode = 1;
								customPositionSet = false;
								customLatitude = 0.0;
								azimuthDeg = 0.0;
								customAltitude = 0.0;
								customHasAltitude = false;
								tiltOffset = 0.0f;
								// Reset is saved at once; pressing Done later saves again from the
								// checkboxes, which this handler has already brought into line.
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
				// Revoking tears down the ad layout completely, so the next dismiss rebuilds it if
				// drawing is still enabled.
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
}
