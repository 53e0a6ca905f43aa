package com.ralvalor.compass;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.SensorEventListener;
import android.view.View;

/**
 * Activity that takes its own touch and sensor events; the bitmaps it draws are sized from the
 * float fields below.
 */
public class Compass extends Activity implements View.OnTouchListener,SensorEventListener {
 
	/**
	 * Raised by one per step in generateBitmaps, so a full run from 0 ends at 30. If a decode
	 * gives null or a size truncates to 0, createScaledBitmap throws and the count stops short.
	 */
	int loadingprogress=0;

    /**
     * Set only by generateBitmaps, each already scaled to its drawn size, so they have to be
     * rebuilt whenever the sizes below change.
     */
    Bitmap bm_magneedle, bm_northneedle,bm_bubble_be,bm_ring,
		bm_greentick, bm_levelbackground_be, bm_bubbletop_be, 
		bm_cal_button,bm_cal_button_d,bm_cal_button_h,bm_cal_flat_tablet,bm_cal_perp_tablet,bm_worldmap,
		bm_magnet, bm_magnet_hl, bm_location, bm_location_hl,bm_heading,bm_heading_hl,bm_angle,bm_angle_hl,
		bm_settings,bm_info,bm_set,bm_from_gps,bm_from_network,bm_cancel,bm_gauge_top,bm_done;
	
	/**
	 * These sizes are truncated to whole pixels when scaling, and each must still be at least 1
	 * after the cast, or createScaledBitmap throws. Fields named *Size hold half a side, since
	 * their bitmap is built at twice the truncated value.
	 */
	float LEVEL_Width, 								// bubble level backgrd dimensions
		CALButtonSize,GreenTickSize,BubbleTopBeSize,BubbleBeSize,
		LEVEL_Height,
        Needle_Width,
        RollGauge_Width,
        RollGauge_Height,
        Ring_Width, 
        Needle_Height, 
        Ring_Height,
        Button_Width,
        Button_Height,
        Button_Settings_Width,
        Button_Settings_Height,
        Button_Info_Width,
        Button_Info_Height,
        SL_WorldMap_Width,
    	SL_WorldMap_Height,
    	SLButton_Set_Width,
     	SLButton_Set_Height,
    	SLButton_From_GPS_Width,
    	SLButton_From_GPS_Height,
    	SLButton_From_Network_Width,
    	SLButton_From_Network_Height,
    	SLButton_Done_Width,
    	SLButton_Done_Height,
    	SLButton_Cancel_Width,
    	SLButton_Cancel_Height;
	
	// Decodes and scales every bitmap, counting each step in loadingprogress
	private void generateBitmaps(){
		//Generate cal button bitmaps
		bm_cal_button = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				getResources(), R.drawable.cal_button_nh), (int)CALButtonSize*2,
				(int)CALButtonSize*2, true);
		loadingprogress++;
		// The cast binds before the multiply, so a CALButtonSize of 20.7 gives 20*2 = 40 pixels,
		// not 41, and these square sides are always even.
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
		// Here the multiply comes first: a LEVEL_Width of 301 gives 180 by 120, because (int)180.6
		// is 180 and (int)120.4 is 120. Both tablet images take this 3:2 shape whatever their
		// source proportions.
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

		// Unlike the bubble images, the gauge top is scaled to its full width and height, not
		// twice a half size.
		bm_gauge_top = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				getResources(), R.drawable.gauge_top), (int)RollGauge_Width,
				(int)RollGauge_Height, true);
		loadingprogress++;
		// Both needles use the same Needle_Width by Needle_Height, so changing one size changes
		// both.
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
}
