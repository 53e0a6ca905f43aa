package com.ralvalor.compass;

import android.app.Activity;
import android.hardware.SensorEventListener;
import android.view.View;

public class Compass extends Activity implements View.OnTouchListener, SensorEventListener
{
	// Variables
	float MagSensortime_const = 1000.0f;
	float uTESLAvalueR = 0.0f, uTESLAvalueX = 0.0f, uTESLAvalueY = 0.0f, uTESLAvalueZ = 0.0f;
	float MagTheta = 0.0f, MagPhi = 0.0f, Inclination = 0.0f;
	/**
	 * These three arrays and mags_t form a 220-slot ring of magnetic readings and their times in
	 * ms, indexed by mags_history_ptr.
	 */
	float[] mags_0 = new float[220], mags_1 = new float[220], mags_2 = new float[220];
	long[] mags_t = new long[220];
	int mags_history_ptr = 0;

	/**
	 * This is a 100-slot ring of accelerations and their times in ms, indexed by ghistory_ptr.
	 */
	float[] xArray = new float[100], yArray = new float[100],
			zArray = new float[100];
	long[] timeArray = new long[100];
	int ghistory_ptr = 0;
	float aX = 0.0f, aY = 0.0f, aZ = 0.0f; // smoothed accelerations from
											// history list
	float aXC = 0.0f, aYC = 0.0f, aZC = 0.0f; // copy of the smoothed
												// accelerations
	float aX2 = 0.0f, aY2 = 0.0f, aZ2 = 0.0f; // as above but scaled and rotated coords
	float aXC2 = 0.0f, aYC2 = 0.0f, aZC2 = 0.0f; // as above, before the Epsilon rotation
	float Xmf = 1.0f, Ymf = 1.0f, Zmf = 1.0f; // scaling factors
	float aXCal1 = 0.0f, aYCal1 = 0.0f, aZCal1 = 0.0f; // 1st point
														// calibration values
	long readingCount = 0;
	float Xmax = 0.0f, Ymax = 0.0f; // from 1st point calibration
	float Zmax = 0.0f;
	float Rmag = 0.0f;
	float Theta = 0.0f, Roll = 0.0f, Pitch = 0.0f, Phi = 0.0f;
	float Beta = 0.0f, Gamma = 0.0f, Epsilon = 0.0f;
	boolean anglecalcs = false, calcalcs = false;
	boolean sensorread = false;
	// Options
	int OL_MagNorth_SelectedOption = 0; // 1 = correct magnetic readings for orientation

	// ----------------------------------------------------------------------------------
	private void sensor_Calcs()
	{ // average mag readings and correct them for orientation
		float uTESLAvaluetempX = 0.0f;
		float uTESLAvaluetempY = 0.0f;
		float uTESLAvaluetempZ = 0.0f;
		float mfsum = 0.0f;
		long ct = System.currentTimeMillis();
		for (int i = 0; i < 220; i++)
		{
			// readings newer than MagSensortime_const ms count, newer ones weigh more
			long deti = ct - mags_t[i];
			if (deti < MagSensortime_const)
			{
				// Weight falls linearly with age: a reading 250 ms old weighs 0.75, one 1000 ms or
				// older is skipped. Unwritten slots have time 0 and so are always skipped.
				float mf = 1.0f - deti / MagSensortime_const;
				uTESLAvaluetempX += mags_0[i] * mf;
				uTESLAvaluetempY += mags_1[i] * mf;
				uTESLAvaluetempZ += mags_2[i] * mf;
				mfsum += mf;
			}
		}
		if (mfsum > 0.0f)
		{
			uTESLAvaluetempX /= mfsum;
			uTESLAvaluetempY /= mfsum;
			uTESLAvaluetempZ /= mfsum;
		} else
		{
			// nothing recent, use the last reading
			int i = mags_history_ptr - 1;
			if (i < 0)
				i += 220;
			uTESLAvaluetempX = mags_0[i];
			uTESLAvaluetempY = mags_1[i];
			uTESLAvaluetempZ = mags_2[i];
		}
		uTESLAvalueX = uTESLAvaluetempX;
		uTESLAvalueY = uTESLAvaluetempY;
		uTESLAvalueZ = uTESLAvaluetempZ;

		// Rotate the magnetic vector out of the device tilt given by the
		// rotated acceleration
		if ((readingCount > 0) && (OL_MagNorth_SelectedOption == 1))
		{
			float uTESLAvXt, uTESLAvYt, uTESLAvZt;
			float Rollt, Pitcht, Phit;

			// The axis with the largest pre-Epsilon acceleration is treated as vertical. On ties
			// the Z and Y tests fail, and the sign of aXC2 picks one of the side branches.
			if (Math.abs(aZC2) > Math.abs(aYC2) && Math.abs(aZC2) > Math.abs(aXC2))
			{
				// if was layed flat on a surface facing up/down
				if (aZC2 > 0)
				{
					Rollt = (float) (Math.atan2(-aXC2, aZC2) * 180 / Math.PI);
					float sqrt = (float) Math.sqrt(aXC2 * aXC2 + aZC2 * aZC2);
					Pitcht = (float) (Math.atan((aYC2) / sqrt) * 180 / Math.PI);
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
					float tz = -uTESLAvalueZ;
					float ax = aXC2;
					float ay = aYC2;
					float az = -aZC2;
					Rollt = (float) (Math.atan2(-ax, az) * 180 / Math.PI);
					float sqrt2 = (float) Math.sqrt(ax * ax + az * az);
					Pitcht = (float) (Math.atan((ay) / sqrt2) * 180 / Math.PI);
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
					// The axes are remapped so the dominant Y axis plays the role of Z. Roll and
					// pitch are then removed exactly as in the face-up case.
					float tx = uTESLAvalueX;
					float ty = -uTESLAvalueZ;
					float tz = uTESLAvalueY;
					float ax = aXC2;
					float ay = -aZC2;
					float az = aYC2;
					Rollt = (float) (Math.atan2(-ax, az) * 180 / Math.PI);
					float sqrt2 = (float) Math.sqrt(ax * ax + az * az);
					Pitcht = (float) (Math.atan((ay) / sqrt2) * 180 / Math.PI);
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
					// Unlike the face-up case, the result is turned again by the acceleration
					// heading so that X and Y line up with the screen.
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
					float sqrt2 = (float) Math.sqrt(ax * ax + az * az);
					Pitcht = (float) (Math.atan((ay) / sqrt2) * 180 / Math.PI);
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
				float ty = -uTESLAvalueZ;
				float tz = uTESLAvalueX;
				float ax = -aYC2;
				float ay = -aZC2;
				float az = aXC2;
				Rollt = (float) (Math.atan2(-ax, az) * 180 / Math.PI);
				float sqrt2 = (float) Math.sqrt(ax * ax + az * az);
				Pitcht = (float) (Math.atan((ay) / sqrt2) * 180 / Math.PI);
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
				float ty = -uTESLAvalueZ;
				float tz = -uTESLAvalueX;
				float ax = aYC2;
				float ay = -aZC2;
				float az = -aXC2;
				Rollt = (float) (Math.atan2(-ax, az) * 180 / Math.PI);
				float sqrt2 = (float) Math.sqrt(ax * ax + az * az);
				Pitcht = (float) (Math.atan((ay) / sqrt2) * 180 / Math.PI);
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
			uTESLAvalueX = uTESLAvXt;
			uTESLAvalueY = uTESLAvYt;
			uTESLAvalueZ = uTESLAvZt;

		}
		uTESLAvalueR = (float) Math.sqrt(uTESLAvalueX * uTESLAvalueX + uTESLAvalueY * uTESLAvalueY + uTESLAvalueZ
				* uTESLAvalueZ);
		// With a zero vector, MagTheta keeps its previous value.
		if (uTESLAvalueR > 0)
		{
			MagTheta = (float) ((Math.acos(uTESLAvalueZ / uTESLAvalueR)) / Math.PI * 180);
		}
		// Inclination is MagTheta - 90, e.g. MagTheta 150 gives 60 degrees.
		Inclination = -((90.0f) - MagTheta);
		// The quadrant mapping gives MagPhi in 0 to 360, the same way as calcAng. For example X =
		// -1 and Y = 1 give 135.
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

	public void calcAngle()
	{
		// Waits for sensor input to finish. anglecalcs is then raised for the whole calculation.
		while (sensorread) // wait for sensorread to turn off
		{
			try
			{
				Thread.sleep(1);
			} catch (InterruptedException e)
			{
			}
		}
		anglecalcs = true;
		if (readingCount > 0)
		{
			// Weighted average of the readings from the last 1200ms
			long count = readingCount;
			long time = System.currentTimeMillis();
			// ghistory_ptr is the next slot to write. The newest reading is one back, and slot 99
			// is used when the pointer is 0.
			int i = ghistory_ptr - 1;
			if (i < 0)
				i += 100;
			long t2 = timeArray[i];
			float weightsum = 0.0f;
			aX = aY = aZ = 0.0f;
			// If the newest reading is over 1200 ms old, it is used alone and no average is taken.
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
					// Readings under 200 ms old get weight 5 × age, so the newest count least and
					// one 0 ms old counts nothing. At 200 ms the weight is 1000, which matches
					// 1200 - 200 in the next loop, so the weight curve has no step.
					float weight = 5 * (time - t2);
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
				while (((time - t2) < 1200) && (count > 0))
				{
					// Readings between 200 and 1200 ms old fade linearly, e.g. 700 ms old weighs
					// 500. count stops the walk after readingCount readings.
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
			}
			aXC = aX; // aXC aYC aZC are the smoothed axial accelerations, no
						// rotation factors
			aYC = aY;
			aZC = aZ;
			// scaled and rotated by Beta and Gamma
			if ((Beta != 0) || (Gamma != 0))
			{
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
				// Past 90 degrees of Gamma the rotated X and Y results are swapped.
				if (Gamma > 90)
				{
					in = aX2;
					aX2 = aY2;
					aY2 = in;
				}
			} else
			{
				aX2 = aX * Xmf;
				aY2 = aY * Ymf;
				aZ2 = aZ * Zmf; // axial acceleration readings with
								// scaling factor, no rotation factor
			}
			// These copies are kept before the Epsilon turn, and sensor_Calcs uses them to find
			// the device tilt.
			aXC2 = aX2;
			aYC2 = aY2;
			aZC2 = aZ2; // as above, before the Epsilon rotation
			float in = aX2;
			aX2 = (float) (aX2 * (Math.cos(Epsilon / 180 * Math.PI)) - aY2
					* (Math.sin(Epsilon / 180 * Math.PI)));
			aY2 = (float) (aY2 * (Math.cos(Epsilon / 180 * Math.PI)) + in
					* (Math.sin(Epsilon / 180 * Math.PI)));
			Rmag = (float) Math.sqrt(aX2 * aX2 + aY2 * aY2 + aZ2 * aZ2); // acceleration
																			// magnitude
			// Theta is the angle from the z-axis in degrees
			if (Rmag > 0)
			{
				Theta = (float) ((Math.acos(aZ2 / Rmag)) / Math.PI * 180);
			}

			float x = aY2;
			float y = -aX2;
			Roll = (float) (Math.atan2(-x, aZ) * 180 / Math.PI);
			float sqrt = (float) Math.sqrt(x * x + aZ2 * aZ2);
			Pitch = (float) (Math.atan((y) / sqrt) * 180 / Math.PI);
			// CALCULATE MAIN COMPASS HEADING
			Phi = calcAng(aY2, aX2);

			/**
			 * Keep Roll, Pitch and Phi within -180 to 180 deg range
			 */
			if (Roll < (-180))
				Roll += 360;
			if (Roll > (180))
				Roll -= 360;
			if (Pitch < (-180))
				Pitch += 360;
			if (Pitch > (180))
				Pitch -= 360;
			// Roll from atan2 and Pitch from atan already fall in range. Only Phi, which comes
			// from calcAng in 0 to 360, changes, e.g. 270 becomes -90.
			if (Phi < (-180))
				Phi += 360;
			if (Phi > (180))
				Phi -= 360;
		}
		anglecalcs = false;
	}

	/**
	 * calcAng
	 * 
	 * Angle in degrees (0 to 360) of the vector (x, y) measured from the x-axis.
	 */
	public float calcAng(float x, float y)
	{
		float ph;
		// The quadrant is chosen from the signs so the result covers the full 0 to 360 range. For
		// example (-1, -1) gives 225 and (0, -1) gives 270. (0, 0) gives 90.
		if (y >= 0)
		{
			if (x >= 0)
			{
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
		calcalcs = true;
		aXCal1 = aXC;
		aYCal1 = aYC;
		aZCal1 = aZC;

		// determine scaling factors
		float ax, ay, az;
		ax = Math.abs(aXC);
		ay = Math.abs(aYC);
		az = Math.abs(aZC);
		// All three maxima get the same value, the largest absolute smoothed component. For
		// example (0.5, -9.7, 1.2) sets each to 9.7. The smoothed values are taken before any
		// scaling or rotation.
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
		calcalcs = false;
	}

}
