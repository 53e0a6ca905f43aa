package com.ralvalor.compass;

import android.app.Activity;
import android.hardware.SensorEventListener;
import android.view.View;

/**
 * Activity that turns buffered field and acceleration samples into tilt, pitch, roll, azimuth and
 * field angles; it is its own sensor and touch listener.
 */
public class MainActivity extends Activity implements SensorEventListener, View.OnTouchListener {
	
	static boolean adLoaded;
	static int consentStatus = -1;
	static boolean active;
	
	float azimuth;
	float pitch;
	float roll;
	float vectDelkaAccel;
	float tiltAngle;
	
	boolean animating = true;
	boolean drawEnabled = true;
	boolean paused = false;
	
	/**
	 * Smoothing window in milliseconds; it is also a divisor, so it must stay above zero.
	 */
	float smoothTimeViewAdjAccelerometer = 1000;
	
	float vectDelkaMag = 0;
	
	/* Smoothed values */
	float smoothX = 0;
	float smoothY = 0;
	float smoothZ = 0;
	
	float angleHorMag = 0;
	float horFi = 0;
	float sloupFi = 0;
	
	/**
	 * Ring buffer of field samples; the loops hard-code 220, so changing this length means
	 * changing those constants too. Timestamps must be System.currentTimeMillis() values, because
	 * ages are measured against that clock.
	 */
	float[] dMagXHodnota = new float[220];
	float[] dMagYHodnota = new float[220];
	float[] dMagZHodnota = new float[220];
	long[] dMagTimeHodnota = new long[220];
	int dIPointMag = 0;
	
	/**
	 * Acceleration ring buffer of 100 slots; 100 is hard-coded in the index wrap and must match
	 * this length.
	 */
	float[] dAccelXHodnota = new float[100];
	float[] dAccelYHodnota = new float[100];
	float[] dAccelZHodnota = new float[100];
	long[] dAccelTimeHodnota = new long[100];
	int dIPointAccel = 0;
	
	float GPSaccel_avgX = 0;
	float GPSaccel_avgY = 0;
	float GPSaccel_avgZ = 0;
	
	float GPSaccel_avgX_from_GPS = 0;
	float GPSaccel_avgY_from_GPS = 0;
	float GPSaccel_avgZ_from_GPS = 0;
	
	float GPSaccelKorigovaneX = 0;
	float GPSaccelKorigovaneY = 0;
	float GPSaccelKorigovaneZ = 0;
	
	float GPSaccelFilteredX = 0;
	float GPSaccelFilteredY = 0;
	float GPSaccelFilteredZ = 0;
	
	float calib_scale_x = 1;
	float calib_scale_y = 1;
	float calib_scale_z = 1;
	
	long GPS_sample_num = 0;
	
	float rotX_GPS_to_phone = 0;
	float rotY_GPS_to_phone = 0;
	float rotZ_GPS_to_phone = 0;
	
	/**
	 * Set while integrateGyroscope reads the acceleration buffers. That method waits for lockAccel
	 * to clear before it sets this flag.
	 */
	boolean bufferLock = false;
	boolean lockAccel = false;
	
	int magNorthOption = 1;
	
	// ----------
	
	private void smoothAccelerometer() {
		
		//---------------
		// SMOOTH
		float sumX = 0;
		float sumY = 0;
		float sumZ = 0;
					
		long timeNow = System.currentTimeMillis();
		float timeMul = 0;
		float sumTimeMul = 0;
					
		// Linear weight that falls from 1 at age 0 to 0 at the window edge. With a 1000 ms window,
		// a sample 250 ms old gets weight 0.75. Unfilled slots hold time 0, so they fall outside
		// the window.
		for (int i = 0; i<220;i++) {
			if ((timeNow-dMagTimeHodnota[i]) < smoothTimeViewAdjAccelerometer) {
				timeMul = 1.0f-(((float)(timeNow-dMagTimeHodnota[i]))/smoothTimeViewAdjAccelerometer);
				
				sumX = sumX + (dMagXHodnota[i] * timeMul);
				sumY = sumY + (dMagYHodnota[i] * timeMul);
				sumZ = sumZ + (dMagZHodnota[i] * timeMul);
						
				sumTimeMul = sumTimeMul + timeMul;
			}
		}
					
		if (sumTimeMul > 0) {
			sumX=sumX / sumTimeMul;
			sumY=sumY / sumTimeMul;
			sumZ=sumZ / sumTimeMul;
		} else {
			// no recent samples: take the newest one
			int lastIndex = dIPointMag - 1;
			// dIPointMag is treated as the next slot to write, so the newest sample sits one slot
			// behind it. When dIPointMag is 0, that slot is 219.
			if (lastIndex < 0) { lastIndex = lastIndex + 220; }
			sumX = dMagXHodnota[lastIndex];
			sumY = dMagYHodnota[lastIndex];
			sumZ = dMagZHodnota[lastIndex];
		}
		
		smoothX = sumX;
		smoothY = sumY;
		smoothZ = sumZ;
		
		// ----------
		// rotate the field vector into the frame given by the averaged acceleration
		
		if (GPS_sample_num > 0 && magNorthOption == 1) {
		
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
		
			// The dominant axis of the filtered acceleration picks the rotation. The comparisons
			// are strict, so a tie for the largest component falls through to the later branches.
			if ((Math.abs(GPSaccelFilteredZ) > Math.abs(GPSaccelFilteredY)) && (Math.abs(GPSaccelFilteredZ) > Math.abs(GPSaccelFilteredX))) {
			
				// Z is up
				if (GPSaccelFilteredZ > 0) {
					angleXY = (float) (Math.atan2 (-GPSaccelFilteredX, GPSaccelFilteredZ) * 180 / Math.PI);
					// |Z| is the largest component here, so absXZ is above zero and the division
					// is defined.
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

						// The third turn about Z uses the direction of the filtered X/Y
						// acceleration, offset by 90 degrees.
						float angle_x_y = vectDirection(GPSaccelFilteredX , GPSaccelFilteredY) - 90;
											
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
											
						float angle_x_y = vectDirection(GPSaccelFilteredX , GPSaccelFilteredY) - 90;
											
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
								
							float angle_x_y = vectDirection(GPSaccelFilteredX , GPSaccelFilteredY) - 90;
								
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
								
							float angle_x_y = vectDirection(GPSaccelFilteredX, GPSaccelFilteredY) - 90;
								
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
		vectDelkaMag = (float) Math.sqrt(smoothX * smoothX + smoothY * smoothY + smoothZ * smoothZ);

		if (vectDelkaMag>0) {
			// acos gives 0..180, so sloupFi ends up in -90..90. A horizontal field (smoothZ = 0)
			// gives angleHorMag 90 and sloupFi 0. With a zero-length vector, angleHorMag keeps its
			// previous value.
			angleHorMag = (float) (Math.acos(smoothZ / vectDelkaMag) / Math.PI * 180);
		}

		sloupFi = - (90 - angleHorMag);								

		// Quadrant-resolved direction of X/Y in degrees, 0..360. X = 0 is handled on its own to
		// avoid dividing by zero; X = 0 with Y = 0 gives 90. Examples: (-1, 1) gives 135, (-1, -1)
		// gives 225, (1, -1) gives 315.
		if (smoothY>=0) {
			if (smoothX>=0) {
				if (smoothX == 0) {
					horFi = 90;
				} else {
					horFi = (float) (Math.atan(smoothY / smoothX) / Math.PI * 180);
				}
			} else {
				horFi = (float) (180-Math.atan(smoothY / (-smoothX)) / Math.PI * 180);
			}
		} else {																			
			if (smoothX>=0) {
				if (smoothX == 0) {
					horFi = 270;
				} else {
					horFi = (float) (360-Math.atan(-smoothY / (smoothX)) / Math.PI * 180);
				}
			} else {
				horFi=(float) (180+Math.atan(smoothY / smoothX) / Math.PI * 180);
			}
		}
		
	}
	
	/**
	 * Builds a time-weighted average of recent acceleration samples, applies the calibration scale
	 * and rotations, and derives tilt, pitch, roll and azimuth. It runs only after at least one
	 * GPS sample.
	 */
	public void integrateGyroscope() {
		
		// The peak weight falls at 200 ms of age, and the window ends at 6 * 200 = 1200 ms.
		int adaptive_time_dif = 200;
		
		long time_now = 0;
		int ci = 0;
		long time_last = 0;
		
		float sum_t = 0;
		
		// Polls in 1 ms sleeps until the other side releases the buffers. An interrupt is
		// swallowed and the wait continues.
		while (lockAccel) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {	}

		}
		
		bufferLock = true;
		
		// --
				
		if (GPS_sample_num > 0) {
						
			// Caps how many buffered samples the loops may consume.
			long numberPointGpsAccel = GPS_sample_num;
				
			time_now = System.currentTimeMillis();
				
			ci = dIPointAccel-1;
			if (ci < 0){ci = ci + 100;}
			time_last = dAccelTimeHodnota[ci];
								
			GPSaccel_avgZ = 0;
			GPSaccel_avgY = 0;
			GPSaccel_avgX = 0;
									
			// If even the newest sample is older than 1200 ms, it is used alone instead of an
			// empty average.
			if (time_now-time_last > adaptive_time_dif * 6) {
										
				GPSaccel_avgX = dAccelXHodnota[ci];
				GPSaccel_avgY = dAccelYHodnota[ci];
				GPSaccel_avgZ = dAccelZHodnota[ci];
										
			} else {
				
				sum_t = 0;
				
				// weighted average: weight rises with age up to adaptive_time_dif, then falls to zero at adaptive_time_dif * 6
				while (	((time_now-time_last) < (adaptive_time_dif)) && (numberPointGpsAccel>0) ) {
											
					// Weight 5 * age. A sample 100 ms old weighs 500, and one at 200 ms would
					// weigh 1000. That meets the second loop, where a 200 ms sample weighs 1200 -
					// 200 = 1000, so the weight curve has no jump.
					GPSaccel_avgX = (GPSaccel_avgX + dAccelXHodnota[ci] * (5 * (time_now-time_last)) );
					GPSaccel_avgY = (GPSaccel_avgY + dAccelYHodnota[ci] * (5 * (time_now-time_last)) );
					GPSaccel_avgZ = (GPSaccel_avgZ + dAccelZHodnota[ci] * (5 * (time_now-time_last)) );
					sum_t = sum_t + (5 * (time_now-time_last));
											
					numberPointGpsAccel--;
											
					ci--;
					if (ci<0) { ci = ci + 100; }
										
					time_last = dAccelTimeHodnota[ci];
											
				}					
										
				while (	((time_now-time_last) < (adaptive_time_dif*6)) &&  (numberPointGpsAccel>0) ) {
											
					// Weight 1200 - age. A sample 600 ms old weighs 600.
					GPSaccel_avgX = (GPSaccel_avgX + dAccelXHodnota[ci] * (adaptive_time_dif * 6 - (time_now-time_last)));
					GPSaccel_avgY = (GPSaccel_avgY + dAccelYHodnota[ci] * (adaptive_time_dif * 6 - (time_now-time_last)));
					GPSaccel_avgZ = (GPSaccel_avgZ + dAccelZHodnota[ci] * (adaptive_time_dif * 6 - (time_now-time_last)));
					sum_t = sum_t + (adaptive_time_dif * 6 - (time_now-time_last));
											
					numberPointGpsAccel--;
												
					ci--;
					if (ci<0) { ci = ci + 100;  }
										
					time_last = dAccelTimeHodnota[ci];
				}
									
				GPSaccel_avgX = GPSaccel_avgX / sum_t;
				GPSaccel_avgY = GPSaccel_avgY / sum_t;
				GPSaccel_avgZ = GPSaccel_avgZ / sum_t;
										
			}
										
			// Keeps the averaged vector as it was before the calibration scale and rotation.
			GPSaccel_avgX_from_GPS = GPSaccel_avgX ;
			GPSaccel_avgY_from_GPS = GPSaccel_avgY ;
			GPSaccel_avgZ_from_GPS = GPSaccel_avgZ ;
									
			// --------------
			
			if (rotX_GPS_to_phone == 0 && rotY_GPS_to_phone == 0) {
				GPSaccelKorigovaneX = GPSaccel_avgX * calib_scale_x;
				GPSaccelKorigovaneY = GPSaccel_avgY * calib_scale_y;
				GPSaccelKorigovaneZ = GPSaccel_avgZ * calib_scale_z;
			} else {
				float rotatedXY = (float) (GPSaccel_avgX * calib_scale_x * Math.cos(rotX_GPS_to_phone / 180 * Math.PI) + GPSaccel_avgY * calib_scale_y * Math.sin(rotX_GPS_to_phone / 180 * Math.PI));
				GPSaccelKorigovaneZ = (float) (GPSaccel_avgZ * calib_scale_z * Math.cos(rotY_GPS_to_phone / 180 * Math.PI) + Math.sin(rotY_GPS_to_phone / 180 * Math.PI) * rotatedXY);
				GPSaccelKorigovaneX = (float) (GPSaccel_avgZ * calib_scale_z * Math.cos((rotY_GPS_to_phone + 90) / 180 * Math.PI) + rotatedXY * Math.cos(rotY_GPS_to_phone / 180 * Math.PI));
				GPSaccelKorigovaneY = (float) (GPSaccel_avgX * calib_scale_x * Math.cos((rotX_GPS_to_phone + 90) / 180 * Math.PI) + GPSaccel_avgY * calib_scale_y * Math.sin((rotX_GPS_to_phone + 90) / 180 * Math.PI));
				// Beyond 90 degrees about Y, the X and Y results swap roles.
				if (rotY_GPS_to_phone > 90) {
					float swap = GPSaccelKorigovaneX;
					GPSaccelKorigovaneX = GPSaccelKorigovaneY;
					GPSaccelKorigovaneY = swap;
				}
			}
			
			// The filtered vector is stored before the Z rotation. The axis choice in
			// smoothAccelerometer therefore sees it without rotZ_GPS_to_phone.
			GPSaccelFilteredX = GPSaccelKorigovaneX;
			GPSaccelFilteredY = GPSaccelKorigovaneY;
			GPSaccelFilteredZ = GPSaccelKorigovaneZ;
			
			// rotate about Z by rotZ_GPS_to_phone
			float pomX = GPSaccelKorigovaneX;
					 
			GPSaccelKorigovaneX = (float) (GPSaccelKorigovaneX * Math.cos(rotZ_GPS_to_phone / 180 * Math.PI) - GPSaccelKorigovaneY * Math.sin(rotZ_GPS_to_phone / 180 * Math.PI));
			GPSaccelKorigovaneY = (float) (GPSaccelKorigovaneY * Math.cos(rotZ_GPS_to_phone / 180 * Math.PI) + pomX * Math.sin(rotZ_GPS_to_phone / 180 * Math.PI));
			
			vectDelkaAccel=(float) Math.sqrt(GPSaccelKorigovaneX * GPSaccelKorigovaneX + GPSaccelKorigovaneY * GPSaccelKorigovaneY + GPSaccelKorigovaneZ * GPSaccelKorigovaneZ);
			if (vectDelkaAccel>0) {
				tiltAngle = (float) (Math.acos(GPSaccelKorigovaneZ / vectDelkaAccel) / Math.PI * 180);
			}
			
			pitch = (float) (Math.atan2( - GPSaccelKorigovaneY,  GPSaccel_avgZ ) * 180 / Math.PI);
			roll = (float) (Math.atan( ( -GPSaccelKorigovaneX) / (float) Math.sqrt(GPSaccelKorigovaneY * GPSaccelKorigovaneY + GPSaccelKorigovaneZ * GPSaccelKorigovaneZ)) * 180 / Math.PI);					
			
			azimuth = vectDirection(GPSaccelKorigovaneY, GPSaccelKorigovaneX);
									
			// Wraps each angle into -180..180. A single add or subtract only corrects values that
			// are at most one turn out of range.
			if (pitch < -180) { pitch = pitch + 360; }
			if (pitch > 180) { pitch = pitch - 360; }
			if (roll < -180) { roll = roll + 360; }
			if (roll > 180) { roll = roll - 360; }
			if (azimuth < -180) { azimuth = azimuth + 360; }
			if (azimuth > 180) { azimuth = azimuth - 360; }
			
		}
		
		// Releases the buffers. This also runs when no GPS sample exists and nothing was read.
		bufferLock = false;
		
	}
	
}
