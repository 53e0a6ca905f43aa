package com.ralvalor.compass;

import android.app.Activity;
import android.hardware.SensorEventListener;
import android.view.View;

/**
 * Activity that lays out every dial, gauge, button and menu relative to the LEVEL_* area. It also
 * takes touch and sensor events.
 */
public class Compass extends Activity implements View.OnTouchListener, SensorEventListener 
{
		/**
		 * The letterboxed drawing area in screen pixels. Every position below is an offset inside
		 * it.
		 */
		float LEVEL_Top,LEVEL_Left,LEVEL_Width,LEVEL_Height;
		
		float DialRingSize,DialBackgroundSize,DialPointerSize;
		float CALButtonSize,GreenTickSize;
		float GreenTickCenterX,GreenTickCenterY,GreenTick2CenterX,GreenTick2CenterY;
		float BubbleBeCenterX,BubbleBeCenterY,BubbleBeSize,BubbleBeDivSize,BubbleTopBeSize;
		float Needle_CenterX,Needle_CenterY,Needle_HalfWidth,Needle_HalfHeight,Needle_Width,Needle_Height;
		float CAL1ButtonCenterX,CAL1ButtonCenterY,CAL2ButtonCenterX,CAL2ButtonCenterY;
		float PauseButtonCenterX,PauseButtonCenterY,LockButtonCenterX,LockButtonCenterY,LockButtonSize;
		float BottomLevelCenterX, BottomLevelCenterY, BottomLevel_Width,BottomLevel_Height;
		
		float LocationTextSize,LocationTextSize2;
		float LocationTextX1,LocationTextY1,LocationTextY2,LocationTextY3,LocationTextY4,LocationTextY5;
		float HeadingTextCenterX,HeadingTextCenterY,HeadingTextCenterX2,HeadingTextCenterY2,HeadingTextCenterX3,HeadingTextCenterY3;
		float HeadingTextCenterX5,HeadingTextCenterY5;
		float HeadingTextSize,HeadingTextSize2,HeadingTextSize3,HeadingTextSize5;
		float MagneticTextX1,MagneticTextX2,MagneticTextX3,MagneticTextX4;
		float MagneticTextY1,MagneticTextY2,MagneticTextY3,MagneticTextY4;
		float MagneticTextSize1,MagneticTextSize2,MagneticTextSize3,MagneticTextSize4;
		
		float DialTextSize,DialText2Size,CALCompleteTextSize;
		float GaugeTextSize,CALTextSize;

		float DISPLAY_Width, DISPLAY_Height;

		
		float CALCompleteCenterX, CALCompleteCenterY;
		
		float Button_Width,Button_Height;
		float Button_Magnet_Top,Button_Magnet_Left;
		float Button_Heading_Top,Button_Heading_Left;
		float Button_Location_Top,Button_Location_Left;
		float Button_Angle_Top,Button_Angle_Left;
		
		float Button_Settings_Top,Button_Settings_Left;
		float Button_Settings_Width,Button_Settings_Height;
		
		float Button_Info_Top,Button_Info_Left;
		float Button_Info_Width,Button_Info_Height;
		
		float CALTitleTextSize,ClearCALTextSize, CancelTextSize;
		float ClearCAL_Top,ClearCAL_Left;
		float ClearCAL_Width,ClearCAL_Height;
		
		float Cancel_Top,Cancel_Left;
		float Cancel_Width,Cancel_Height;
		
		float OL_Options_Left,OL_Options_Top,OL_Options_Width,OL_Options_TextStartX,OL_Options_TextSze;
		int OL_Options_PixelsPerRow;
		
		float OL_Bubble_Left,OL_Bubble_Top,OL_Bubble_Width,OL_Bubble_PixelsPerRow,OL_Bubble_TextStartX;
		float OL_Needle_Left,OL_Needle_Top,OL_Needle_Width,OL_Needle_PixelsPerRow,OL_Needle_TextStartX;
		float OL_Location_Left,OL_Location_Top,OL_Location_Width,OL_Location_PixelsPerRow,OL_Location_TextStartX;
		float OL_SetManualLocation_Left,OL_SetManualLocation_Top,OL_SetManualLocation_Width,OL_SetManualLocation_PixelsPerRow,OL_SetManualLocation_TextStartX;

		float OL_Heading_Left,OL_Heading_Top,OL_Heading_Width,OL_Heading_PixelsPerRow,OL_Heading_TextStartX;

		float OL_Coordinates_Left,OL_Coordinates_Top,OL_Coordinates_Width,OL_Coordinates_PixelsPerRow,OL_Coordinates_TextStartX;

		float OL_MagNorth_Left,OL_MagNorth_Top,OL_MagNorth_Width,OL_MagNorth_PixelsPerRow,OL_MagNorth_TextStartX;
		
	 	/**
	 	 * Recomputes the whole layout from DISPLAY_Width and DISPLAY_Height, so those must be set
	 	 * first. A zero display size gives zero sizes throughout. Each call overwrites every
	 	 * value, so it can run again after a size change.
	 	 */
	 	private void init_graphics() 
		{   

			// Fit a 960x1600 (3:5) design canvas inside the display and centre it. Whichever axis
			// gives the smaller scale sets the size. For example, 1080x1920 gives 1920/1600=1.2
			// and 1080/960=1.125, so the else branch runs: width 1080, height 1800, top 60.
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
			
			// Sizes ending in Size are half sizes (radii) taken after integer truncation. For
			// width 1080, 1080/1.6=675, so this is 337.5.
			DialBackgroundSize = (int)(LEVEL_Width/1.6f) / 2.0f;
			DialRingSize = (int)((LEVEL_Width*1112)/1600) / 2.0f;
			
			// The cast applies only to LEVEL_Width, not to the product. The needle centre sits
			// half a width above the bottom, so the full-width ring fills the bottom square of the
			// area.
			Needle_CenterX = LEVEL_Left+ ((int)LEVEL_Width * 0.5f);
			Needle_CenterY = LEVEL_Top+LEVEL_Height-  (int)LEVEL_Width * 0.5f ;

			Needle_HalfWidth= (int)LEVEL_Width * 0.05f ;
			Needle_Width  = Needle_HalfWidth + Needle_HalfWidth ;  
			Needle_HalfHeight = (int)LEVEL_Width * 0.4f;
			Needle_Height = Needle_HalfHeight + Needle_HalfHeight ;
		
			// Ring half sizes equal half the area width, so the ring spans the full width.
			Ring_HalfHeight = Ring_HalfWidth = (int)LEVEL_Width * 0.50f;
			Ring_Width = Ring_HalfWidth + Ring_HalfWidth;
			Ring_Height = Ring_HalfHeight + Ring_HalfHeight;
			
			
			DialPointerSize = DialRingSize;

			// Half of 322/1600 of the width. For width 1080 this is 217/2=108.5.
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
	
			// This replaces the value assigned to ResetButtonSize above, so the final reset button
			// radius is 0.6 of ZeroButtonSize.
			ResetButtonSize = ZeroButtonSize * 0.6f;
			
			GaugeTextSize	= (int)(LEVEL_Width*0.04f);
			CALTextSize 	= (int)(LEVEL_Width*0.06f);
	
			
			CALCompleteCenterX = LEVEL_Left+ ((int)LEVEL_Width * 0.5f);
			CALCompleteCenterY = LEVEL_Top+ ((int)LEVEL_Height * 0.5f);
			
			// Positions use the 960x1600 canvas: x scales by LEVEL_Width/960 and y by
			// LEVEL_Height/1600.
			PitchGauge_Left = 		LEVEL_Left + (int)((float)LEVEL_Width*725/960);
			PitchGauge_Top = 		LEVEL_Top  + (int)((float)LEVEL_Height*150/1600);
			PitchGauge_Width = 		(int)(LEVEL_Width * 0.125f);
			PitchGauge_Height = 	(int)(LEVEL_Height * 0.25f);
			
			RollGauge_Left = 		LEVEL_Left + (int)((float)LEVEL_Width*125/960);
			RollGauge_Top = 		LEVEL_Top  + (int)((float)LEVEL_Height*420/1600);
			// The roll gauge is the pitch gauge laid on its side, so its width and height are
			// swapped.
			RollGauge_Width =		PitchGauge_Height;
			RollGauge_Height =		PitchGauge_Width;
			
			PitchGaugeTextCenterX = LEVEL_Left + (int)((float)LEVEL_Width*620/960);
			PitchGaugeTextCenterY = LEVEL_Top + (int)((float)LEVEL_Height*280/1600);
		
			RollGaugeTextCenterX = LEVEL_Left + (int)((float)LEVEL_Width*210/960);
			RollGaugeTextCenterY = LEVEL_Top + (int)((float)LEVEL_Height*380/1600);

			//Bubbles
			float fBC = 1.22f;
			BubbleBeSize = (int)((LEVEL_Width*75)/1600) * fBC;
			BubbleBeDivSize = (int)((LEVEL_Width*100)/1600) * fBC;
			BubbleTopBeSize = (int)((LEVEL_Width*500)/1600) * fBC;
			
			// Both level bubbles share one centre line. The top and bottom bar dimensions mirror
			// each other, as below.
			BottomLevelCenterY = TopLevelCenterY =      LEVEL_Top + (int)(LEVEL_Height * 0.19791667f);
			TopLevelCenterX = LEVEL_Left + (int)(LEVEL_Width * 0.73437494f);
			BottomLevelCenterX =       LEVEL_Left + (int)(LEVEL_Width * 0.265625f);
			
			
			// These scale by width only, so the bars keep their 150:500 ratio.
			BottomLevel_Height = TopLevel_Width = (int)(LEVEL_Width * (150.0f/1600.0f));
			BottomLevel_Width = TopLevel_Height = (int)(LEVEL_Width * (500.0f/1600.0f));
			
			// Only LEVEL_Height is truncated. The product stays fractional.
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
		
			// Translating by centre minus half size puts the bitmap's top-left corner at the right
			// place. This depends on the sizes being half sizes. reset() first keeps repeated
			// calls from stacking offsets.
			matrix_cal1.reset();
			matrix_cal1.postTranslate(CAL1ButtonCenterX-CALButtonSize,CAL1ButtonCenterY-CALButtonSize);
		
			matrix_cal2.reset();
			matrix_cal2.postTranslate(CAL2ButtonCenterX-CALButtonSize,CAL2ButtonCenterY-CALButtonSize);
			
			matrix_gt1.reset();
			matrix_gt1.postTranslate(GreenTickCenterX-GreenTickSize,GreenTickCenterY-GreenTickSize);
		
			matrix_gt2.reset();
			matrix_gt2.postTranslate(GreenTick2CenterX-GreenTickSize,GreenTick2CenterY-GreenTickSize);
			
			matrixPitchGauge.reset();
			// Rotating 90 degrees about the origin moves drawn content into negative x. The
			// translate adds the gauge width to bring it back to PitchGauge_Left. Swapping the
			// rotate and the translate would rotate the offset too.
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
			
			// The left edges step by 96/960, exactly one Button_Width, so the four buttons sit
			// edge to edge.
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

			
			// One menu row is 90/1600 of the height, and text is half a row. For height 1800 a row
			// is 101 and the text size is 50.5.
			OL_Options_PixelsPerRow = (int)((float)LEVEL_Height * (90f/1600f));
			OL_Options_TextSze = OL_Options_PixelsPerRow * 0.5f;
						
			OL_Options_Width = OL_Options_PixelsPerRow * 3.9f;
			OL_Options_Left = LEVEL_Left+ (OL_Options_PixelsPerRow * 0.2f);
			// This is an offset from OL_Options_Left. The submenu TextStartX values below already
			// include their Left.
			OL_Options_TextStartX = OL_Options_TextSze;
			// The options list starts six rows below 750/1600.
			OL_Options_Top = LEVEL_Top + (int)((float)LEVEL_Height * (750f/1600f)) + (OL_Options_PixelsPerRow*6);
			
			OL_Bubble_Left = OL_Options_Left + OL_Options_Width + (OL_Options_PixelsPerRow * 0.15f);
			// Each submenu opens beside the options list. Its top is moved up a whole number of
			// rows to line up with the option that opens it.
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
			
			
			
			// This panel opens to the right of the location submenu, not beside the options list.
			OL_SetManualLocation_Left = OL_Location_Left + OL_Location_Width + (OL_Options_PixelsPerRow * 0.15f);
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
			// This sits half a row off the row grid, between the second and first option rows.
			OL_MagNorth_Top = OL_Options_Top - (OL_Options_PixelsPerRow*1.5f) ;
			OL_MagNorth_Width = OL_Options_PixelsPerRow * 4.6f;
			OL_MagNorth_PixelsPerRow = OL_Options_PixelsPerRow;
			OL_MagNorth_TextStartX = OL_MagNorth_Left+OL_Options_TextSze;
			
			
			SL_WorldMap_Width = LEVEL_Width;
			// The map is kept at 2:1 width to height and starts at the vertical middle of the
			// area.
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
			
			// The text is placed 100/1600 of the height below the bottom of the map.
			SL_MagDec_TextY = SL_WorldMap_Top + SL_WorldMap_Height + (int)((float)LEVEL_Height * (100f/1600f));
			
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
			
			// The network button starts at 480/960, while the GPS button ends at 30+450=480. The
			// two buttons meet with no gap.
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
			
			
			// Called last, once every position above has been set.
			updateCrossHair();
			
				
		}
}
