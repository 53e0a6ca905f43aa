package com.ralvalor.compass;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.hardware.SensorEventListener;
import android.view.View;

/**
 * Activity that takes touch and sensor callbacks and holds the calibration state and every Paint
 * used for drawing.
 */
public class Compass extends Activity implements View.OnTouchListener, SensorEventListener {
    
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
  Paint p_Info_hl; 
  Paint p_SLButtons_hl;

  float aXC=0,aYC=0,aZC=0,aX2=0,aY2=0,aZ2=0;
  /**
   * Multipliers of 1 and angles of 0 are the uncalibrated state, where the second reading is
   * copied unrotated.
   */
  float Xmf=1,Ymf=1,Zmf=1,Beta=0,Gamma=0,Epsilon=0;
  boolean calcalcs = false;
  boolean sensorread = false;
  /**
   * The first reading (aXCal1 and so on) is not stored here but must be set before goCalibrate
   * runs, since the angles are built from it.
   */
  float aXCal1,aYCal1,aZCal1,aXCal2,aYCal2,aZCal2,aXCal3,aYCal3,aZCal3;
  float Xmax,Ymax,Zmax;
 
  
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
  float CancelTextOffset;
  float CALTextSize;
  float CALTitleTextSize;
  float CALCompleteTextSize; 
  float CALCompleteTextOffset;
  float ClearCALTextSize; 
  float ClearCALTextOffset;  
  float OL_Options_TextSze;
  
  //Stores the second calibration reading
  public void calibrate2() {
    // Waits until sensorread is false before copying aXC, aYC and aZC, so the stored reading comes
    // from one sensor update.
    while (sensorread) {
      //wait
    }
    // calcalcs stays true while the calibration fields are written and is cleared only after the
    // last one.
    calcalcs = true;
    aXCal2 = aXC; aYCal2 = aYC; aZCal2 = aZC;
    //Get max values for conversion
    float aXCm=Math.abs(aXC),aYCm=Math.abs(aYC),aZCm=Math.abs(aZC);
    // Only the dominant axis updates its max. Ties fall through, so |X|=|Y|=5 with |Z|=1 sets
    // Ymax, and three equal magnitudes set Zmax. Example: (3, -9, 2) sets Ymax to 9.
    if (aXCm > aYCm && aXCm > aZCm) Xmax=aXCm;
    else if (aYCm > aZCm) Ymax=aYCm;
    else Zmax=aZCm;
    calcalcs = false;
  }
  
  //Stores the third calibration reading and calculates the calibration angles
  public void goCalibrate() {
    // Same wait as in calibrate2, so the third reading also comes from one sensor update.
    while (sensorread) {
      //wait
    }
    calcalcs = true;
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
      // Gamma is the angle in degrees between the first reading and the Z axis, from 0 to 180.
      // Example: (0, 0, 9.8) gives 0 and (9.8, 0, 0) gives 90. A zero-length reading leaves Gamma
      // at its previous value.
      float RmagC = (float) Math.sqrt(aXCal1*aXCal1+aYCal1*aYCal1+aZCal1*aZCal1);
      if (RmagC > 0) Gamma = (float) (Math.acos(aZCal1/RmagC)/Math.PI*180);
      Beta = calcAng(aXCal1,aYCal1);
      // One correction only: an angle within one turn outside -180..180 is folded back, for
      // example -190 becomes 170.
      if (Beta < -180) Beta = Beta+360;
      if (Beta > 180) Beta = Beta-360;

    
      // With both angles zero the rotation below would give the same values, except for the tiny
      // residue of cos(90°) in floating point, so the scaled reading is copied directly.
      if (Beta==0 && Gamma==0) {
        aX2 = aXCal2*Xmf; aY2 = aYCal2*Ymf; aZ2 = aZCal2*Zmf;
      }
      else {
        //Rotate the second reading by Beta and Gamma
        float mm;
        // mm is the second reading's horizontal component along the direction Beta.
        mm=(float) (aXCal2*Xmf*Math.cos(Beta/180*Math.PI)+aYCal2*Ymf*Math.sin(Beta/180*Math.PI));
        // Tilts by Gamma in the plane of Z and mm: aZ2 = Z·cosG + mm·sinG and aX2 = mm·cosG −
        // Z·sinG, since cos(G+90°) = −sinG.
        aZ2 = (float) (aZCal2*Zmf*Math.cos(Gamma/180*Math.PI)+mm*Math.sin(Gamma/180*Math.PI));
        aX2 = (float) (aZCal2*Zmf*Math.cos((Gamma+90)/180*Math.PI)+mm*Math.cos(Gamma/180*Math.PI));
        // Horizontal component at right angles to Beta: −X·sinB + Y·cosB, since cos(B+90°) = −sinB
        // and sin(B+90°) = cosB.
        aY2 = (float) (aXCal2*Xmf*Math.cos((Beta+90)/180*Math.PI)+aYCal2*Ymf*Math.sin((Beta+90)/180*Math.PI));
        if (Gamma>90) {
          float temp=aX2;
          aX2=aY2;
          aY2=temp;
        }
        
      }
      // Epsilon is 90 minus the rotated reading's angle in the X/Y plane, folded once into
      // -180..180. Example: 30 gives 60, and -100 gives 190, which becomes -170.
      Epsilon = calcAng(aX2,aY2);
      Epsilon = 90 - Epsilon;
      if (Epsilon < -180) Epsilon = Epsilon+360;
      if (Epsilon > 180) Epsilon = Epsilon-360;
    // Cleared only after Beta, Gamma and Epsilon are all written.
    calcalcs = false;
  }
  
  /** OTHER FUNCTIONS */ 
  
  
  private void init_paints() {
    
    // The text-size fields must be set before init_paints runs. Each paint takes the size at call
    // time, and a size still at 0 also makes the centring offsets 0.
    p_CALcompleteText = new Paint();           //Calibration complete / Clear Cal text
    p_CALcompleteText.setColor(Color.argb(255, 255, 255, 255));
    // The (int) cast drops the fraction, so a size of 23.7 becomes 23.
    p_CALcompleteText.setTextSize((int) CALCompleteTextSize);
    String checkSize = "Calibration Complete ";
    // Half the measured width, used to centre the text. It must come after setTextSize, and the
    // trailing space is included in the width.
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
    // Alpha 205 of 255 draws the crosshair about 80% opaque.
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
 
    // Hue rotation by 90 degrees about the green axis (axis 1) gives the blue filter. Axis 0 below
    // is red.
    ColorMatrix cm = new ColorMatrix();
    cm.reset();
    //rotate the hue
    cm.setRotate(1, 90);
    //create a ColorMatrixColorFilter based on cm
    ColorMatrixColorFilter bluefilter = new ColorMatrixColorFilter(cm);
   
    p_Info_hl = new Paint();
    p_Info_hl.setColorFilter(bluefilter);
    // Set after the filter. Alpha 100 of 255 is about 39% opaque.
    p_Info_hl.setAlpha(100);

    // Puts the matrix back to identity before it is reused for the second filter.
    cm.reset();
    //rotate the hue
    cm.setRotate(0, 90);
    //create a ColorMatrixColorFilter based on cm
    ColorMatrixColorFilter orangefilter = new ColorMatrixColorFilter(cm);
   
    p_SLButtons_hl = new Paint();
    p_SLButtons_hl.setColorFilter(orangefilter);
    
    p_OL_Text = new Paint();
    p_OL_Text.setColor(Color.argb(255, 222,222,222));
    // Unlike the other text sizes this is not cast to int, so the fraction is kept.
    p_OL_Text.setTextSize(OL_Options_TextSze);
    p_OL_Text.setStyle(Paint.Style.FILL_AND_STROKE);
    
    p_OL_Text_dis = new Paint();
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
    // Arrows are three quarters of the option text size, for example 40 gives 30.
    p_OL_Text_Arrow.setTextSize(OL_Options_TextSze*0.75f);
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
  
}
