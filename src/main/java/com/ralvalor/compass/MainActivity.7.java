package com.ralvalor.compass;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.hardware.SensorEventListener;
import android.os.Vibrator;
import android.view.View;

public class MainActivity extends Activity implements SensorEventListener, View.OnTouchListener {

    static boolean npaAdModeRequested = false, active = false;
    static int consentStatus = -1;
    Paint dimmedPaint, grayscalePaint, lightGreyTextPaint, lightGreyTextPaint2, blueTextPaint, redTextPaint, redTextPaint2, yellowTextPaint, yellowTextPaint2, shadowWhitePaint, translucentPaint, shadowAquaPaint,
    outlineWhitePaint, outlineAquaPaint, outlineGreenPaint, blackPaint, strokeBluePaint, darkTextPaint, greyTextPaint,
    orangeTextPaint, orangeStrokePaint, yellowStrokePaint, yellowStrokePaint2, darkRedTextPaint, oliveTextPaint,
    redStrokePaint, oliveStrokePaint, greyStrokePaint, greyStrokePaint2, mauveStrokePaint, brownStrokePaint, labelPaint,
    mintTextPaint, beigeTextPaint, goldTextPaint, paleTextPaint, periwinkleTextPaint, tanTextPaint,
    salmonTextPaint, peachTextPaint, greyLabelPaint, calibrationTitlePaint, clearCalPaint, greenLabelPaint,
    clearCalHighlightPaint, cancelPaint, cancelHighlightPaint, translucentFillPaint, darkBluePaint, darkTealPaint, blueBackgroundPaint, blueBackgroundPaint2,
    pinkTextPaint, brightGreenTextPaint, aquaTextPaint, sageTextPaint;

    Paint beigeTextPaint2;
    float ringWidth, ringOffset, labelTextSize, darkRedTextSize, cancelHalfWidth, calibrationHalfWidth, buttonTextSize, goldTextSize, beigeTextSize, beigeTextSize2, redTextSizeA, redTextSizeB, smallTextSize, clearCalHalfWidth, mediumTextSize, titleTextSize, tinyTextSize, iconSizeA, labelSizeB, labelSizeC, labelSizeD, greenTextSize, arrowSize, arrowLength, arrowWidth, arrowThickness;
    float halfScaleUnit;
    float sampledX, sampledY, sampledZ;
    float storedX, storedY, storedZ;
    float savedX, savedY, savedZ;
    float maxAbsA, maxAbsB, maxAbsC;
    Vibrator vibrator;
    boolean enabled = true;
    float lastIntegratedX = 0.0f;
    float lastIntegratedY = 0.0f;
    float lastIntegratedZ = 0.0f;
    float adjustedX = 0.0f;
    float adjustedY = 0.0f;
    float adjustedZ = 0.0f;
    /**
     * At 1, stored values pass through unchanged until computeOrientation sets these.
     */
    float scaleX = 1.0f;
    float scaleY = 1.0f;
    float scaleZ = 1.0f;
    /**
     * All three alignment angles are in degrees.
     */
    float alignAngleX = 0.0f;
    float alignAngleY = 0.0f;
    float alignAngleZ = 0.0f;
    boolean processing = false;
    boolean accelWriting = false;


    // Angle of the vector (x, y) in degrees, 0..360
    public float vectorAngle(float x, float y) {
        if (y >= 0) {
            if (x >= 0) {
                if (x == 0) {
                    return 90;
                } else {
                    return (float) (Math.atan(y / x) / Math.PI * 180);
                }
            } else {
                return (float) (180 - Math.atan(y / -x) / Math.PI * 180);
            }
        } else {
            if (x >= 0) {
                if (x == 0) {
                    return 270;
                } else {
                    return (float) (360 - Math.atan(-y / x) / Math.PI * 180);
                }
            } else {
                // Both x and y are negative here, so y/x is positive without any sign change.
                return (float) (180 + Math.atan(y / x) / Math.PI * 180);
            }
        }
    }

    /**
     * Takes the current integrated vector as the reference sample. All three maxAbs fields get its
     * largest absolute component. On a tie between X and Y the choice falls to the Y/Z comparison.
     */
    public void storeSampleMagnitudes() {
        // Spins until accelWriting clears, so the three integrated components below are read
        // together rather than midway through a write.
        while (accelWriting) {
        }
        // processing stays true while the integrated values are copied and derived, and is cleared
        // only at the end.
        processing = true;
        sampledX = lastIntegratedX;
        sampledY = lastIntegratedY;
        sampledZ = lastIntegratedZ;
        float avgX = Math.abs(lastIntegratedX), avgY = Math.abs(lastIntegratedY), avgZ = Math.abs(lastIntegratedZ);
        if (avgX > avgY && avgX > avgZ) {
            maxAbsA = maxAbsB = maxAbsC = avgX;
        } else if (avgY > avgZ) {
            maxAbsA = maxAbsB = maxAbsC = avgY;
        } else {
            maxAbsA = maxAbsB = maxAbsC = avgZ;
        }
        processing = false;

    }

    /**
     * Takes the current integrated vector as the stored sample. Only one maxAbs field is updated,
     * in reverse axis order: a dominant X goes to maxAbsC, Y to maxAbsB and Z to maxAbsA.
     */
    public void storeRawSample() {
        while (accelWriting) {
        }
        processing = true;
        storedX = lastIntegratedX;
        storedY = lastIntegratedY;
        storedZ = lastIntegratedZ;
        float avgX = Math.abs(lastIntegratedX), avgY = Math.abs(lastIntegratedY), avgZ = Math.abs(lastIntegratedZ);
        if (avgX > avgY && avgX > avgZ) {
            maxAbsC = avgX;
        } else if (avgY > avgZ) {
            maxAbsB = avgY;
        } else {
            maxAbsA = avgZ;
        }
        processing = false;
    }


    /**
     * Takes the current integrated vector as savedX/Y/Z. It then finds the tilt (alignAngleY) and
     * azimuth (alignAngleX) of the reference sample, rotates the stored sample into that frame,
     * and derives a heading in alignAngleZ. storeSampleMagnitudes and storeRawSample must have run
     * first, or the zero initial values are used.
     */
    public void computeOrientation() {
        while (accelWriting) {
        }
        processing = true;
        savedX = lastIntegratedX;
        savedY = lastIntegratedY;
        savedZ = lastIntegratedZ;
        float avgX = Math.abs(lastIntegratedX), avgY = Math.abs(lastIntegratedY), avgZ = Math.abs(lastIntegratedZ);
        if (avgX > avgY && avgX > avgZ) {
            maxAbsC = avgX;
        } else if (avgY > avgZ) {
            maxAbsB = avgY;
        } else {
            maxAbsA = avgZ;
        }
        scaleX = 10 / (maxAbsC);
        scaleY = 10 / (maxAbsB);
        scaleZ = 10 / (maxAbsA);
        // All three scales end at 1, so the multiplications below keep the samples in their own
        // units.
        scaleX = scaleY = scaleZ = 1;
        // The reference sample is scaled in place, so any scale other than 1 would compound on
        // each call.
        sampledX *= scaleX;
        sampledY *= scaleY;
        sampledZ *= scaleZ;
        float sampleVectorSize = (float) Math.sqrt(sampledX * sampledX + sampledY * sampledY + sampledZ * sampledZ);
        // tilt of the reference sample away from the Z axis
        if (sampleVectorSize > 0) {
            // acos gives 0..180 degrees. 0 means the sample lies along +Z and 180 means along -Z.
            // A zero-length sample skips this and keeps the previous alignAngleY.
            alignAngleY = (float) (Math.acos(sampledZ / sampleVectorSize) / Math.PI * 180);
        }
        alignAngleX = vectorAngle(sampledX, sampledY);
        // vectorAngle gives 0..360, so this folds the result into -180..180. For example, 270
        // becomes -90.
        if (alignAngleX < -180) {
            alignAngleX += 360;
        }
        if (alignAngleX > +180) {
            alignAngleX -= 360;
        }
        // When both angles are 0 the reference already lies along +Z, so the stored sample is only
        // scaled, not rotated.
        if (alignAngleX != 0 || alignAngleY != 0) {

            // rotate the stored sample into the frame of the reference sample
            float projected = (float) (storedX * scaleX * Math.cos(alignAngleX / 180f * Math.PI) + storedY * scaleY * Math.sin(alignAngleX / 180f * Math.PI));
            adjustedZ = (float) (storedZ * scaleZ * Math.cos(alignAngleY / 180f * Math.PI) + Math.sin(alignAngleY / 180f * Math.PI) * projected);
            // cos(b+90) is -sin(b), so this is projected·cos(b) - z·sin(b). Together with
            // adjustedZ above, it rotates the (projected, z) pair by the tilt b.
            adjustedX = (float) (storedZ * scaleZ * Math.cos((alignAngleY + 90f) / 180f * Math.PI) + projected * Math.cos(alignAngleY / 180f * Math.PI));
            // cos(a+90) is -sin(a) and sin(a+90) is cos(a), so this is -x·sin(a) + y·cos(a): the
            // horizontal component at right angles to the reference's azimuth.
            adjustedY = (float) (storedX * scaleX * Math.cos((alignAngleX + 90f) / 180f * Math.PI) + storedY * scaleY * Math.sin((alignAngleX + 90f) / 180f * Math.PI));
            // A reference tilted more than 90 degrees from +Z points downward, so the two
            // horizontal axes trade places here to keep the heading from flipping.
            if (alignAngleY > 90) {
                float temp = adjustedY;
                adjustedY = adjustedX;
                adjustedX = temp;
            }

        } else {
            adjustedX = storedX * scaleX;
            adjustedY = storedY * scaleY;
            adjustedZ = storedZ * scaleZ;
        }
        alignAngleZ = vectorAngle(adjustedX, adjustedY);
        // Measures from +Y instead of +X. (0,1) gives 90 and then 0, (1,0) gives 90, and (-1,0)
        // gives 180 and then -90.
        alignAngleZ = 90 - alignAngleZ;
        // Before wrapping the value lies in -270..90. For example, (0.5,-1) gives about 296.6 and
        // then -206.6, which wraps to 153.4.
        if (alignAngleZ < -180) {
            alignAngleZ += 360;
        }
        if (alignAngleZ > +180) {
            alignAngleZ -= 360;
        }

        processing = false;
    }


    /**
     * Text sizes are cast to int, so fractional sizes are truncated. The size fields and
     * halfScaleUnit must be set before this runs, because each Paint keeps the value it is given
     * here. Paints that share a colour but differ in size are kept separate for that reason.
     */
    private void initPaints() {

        calibrationTitlePaint = new Paint();
        calibrationTitlePaint.setColor(Color.argb(255, 255, 255, 255));
        calibrationTitlePaint.setTextSize((int) titleTextSize);
        // Half widths come from the same paints used to draw the text, so centring stays right.
        // The trailing space is counted in this width.
        calibrationHalfWidth = calibrationTitlePaint.measureText("Calibration Complete ") * 0.5f;

        clearCalPaint = new Paint();
        clearCalPaint.setColor(Color.argb(255, 255, 255, 255));
        clearCalPaint.setTextSize((int) mediumTextSize);
        clearCalHalfWidth = clearCalPaint.measureText("Clear CAL") * 0.5f;

        clearCalHighlightPaint = new Paint();
        clearCalHighlightPaint.setColor(Color.argb(255, 50, 255, 200));
        clearCalHighlightPaint.setTextSize((int) mediumTextSize);

        greenLabelPaint = new Paint();
        greenLabelPaint.setColor(Color.argb(255, 200, 255, 200));
        greenLabelPaint.setTextSize((int) tinyTextSize);

        cancelPaint = new Paint();
        cancelPaint.setColor(Color.argb(255, 255, 255, 255));
        cancelPaint.setTextSize((int) buttonTextSize);
        cancelHalfWidth = cancelPaint.measureText("Cancel") * 0.5f;

        cancelHighlightPaint = new Paint();
        cancelHighlightPaint.setColor(Color.argb(255, 50, 255, 200));
        cancelHighlightPaint.setTextSize((int) buttonTextSize);

        darkBluePaint = new Paint();
        darkBluePaint.setColor(Color.argb(255, 0, 25, 50));
        darkTealPaint = new Paint();
        darkTealPaint.setColor(Color.argb(255, 0, 50, 75));
        blueBackgroundPaint = new Paint();
        blueBackgroundPaint.setColor(Color.argb(255, 25, 80, 120));
        blueBackgroundPaint2 = new Paint();
        blueBackgroundPaint2.setColor(Color.argb(255, 25, 80, 120));

        blackPaint = new Paint();
        blackPaint.setColor(Color.argb(255, 0, 0, 0));

        strokeBluePaint = new Paint();
        strokeBluePaint.setColor(Color.argb(255, 0, 150, 255));
        strokeBluePaint.setStrokeWidth(5);

        orangeTextPaint = new Paint();
        orangeTextPaint.setColor(Color.argb(255, 255, 200, 25));
        orangeTextPaint.setTextSize((int) smallTextSize);

        greyTextPaint = new Paint();
        greyTextPaint.setColor(Color.argb(255, 70, 70, 70));
        greyTextPaint.setTextSize((int) smallTextSize);

        darkTextPaint = new Paint();
        darkTextPaint.setColor(Color.argb(255, 25, 25, 45));
        darkTextPaint.setTextSize((int) smallTextSize);

        orangeStrokePaint = new Paint();
        orangeStrokePaint.setColor(Color.argb(255, 245, 135, 20));
        orangeStrokePaint.setStrokeWidth(2);

        yellowStrokePaint = new Paint();
        yellowStrokePaint.setColor(Color.argb(205, 225, 225, 20));
        yellowStrokePaint.setStrokeWidth(1);

        yellowStrokePaint2 = new Paint();
        yellowStrokePaint2.setColor(Color.argb(155, 205, 205, 20));
        yellowStrokePaint2.setStrokeWidth(3);


        redTextPaint = new Paint();
        redTextPaint.setColor(Color.argb(255, 255, 50, 50));
        redTextPaint.setTextSize((int) redTextSizeA);
        redTextPaint2 = new Paint();
        redTextPaint2.setColor(Color.argb(255, 255, 50, 50));
        redTextPaint2.setTextSize((int) redTextSizeB);
        yellowTextPaint = new Paint();
        yellowTextPaint.setColor(Color.argb(255, 230, 230, 0));
        yellowTextPaint.setTextSize((int) ringWidth);
        yellowTextPaint2 = new Paint();
        yellowTextPaint2.setColor(Color.argb(255, 230, 230, 0));
        yellowTextPaint2.setTextSize((int) ringOffset);

        darkRedTextPaint = new Paint();
        darkRedTextPaint.setColor(Color.argb(255, 150, 0, 0));
        darkRedTextPaint.setTextSize((int) darkRedTextSize);
        oliveTextPaint = new Paint();
        oliveTextPaint.setColor(Color.argb(255, 130, 130, 0));
        oliveTextPaint.setTextSize((int) darkRedTextSize);
        redStrokePaint = new Paint();
        redStrokePaint.setColor(Color.argb(255, 200, 0, 0));
        redStrokePaint.setStrokeWidth(3);
        oliveStrokePaint = new Paint();
        oliveStrokePaint.setColor(Color.argb(255, 180, 180, 0));
        oliveStrokePaint.setStrokeWidth(3);

        greyStrokePaint = new Paint();
        greyStrokePaint.setColor(Color.argb(255, 100, 100, 100));
        greyStrokePaint.setStrokeWidth(2);

        greyStrokePaint2 = new Paint();
        greyStrokePaint2.setColor(Color.argb(255, 100, 100, 100));
        greyStrokePaint2.setStrokeWidth(1);
        mauveStrokePaint = new Paint();
        mauveStrokePaint.setColor(Color.argb(255, 150, 100, 110));
        mauveStrokePaint.setStrokeWidth(3);
        brownStrokePaint = new Paint();
        brownStrokePaint.setColor(Color.argb(255, 150, 120, 100));
        brownStrokePaint.setStrokeWidth(3);


        beigeTextPaint = new Paint();
        beigeTextPaint.setColor(Color.argb(255, 230, 230, 200));
        beigeTextPaint.setTextSize((int) beigeTextSize);
        beigeTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        beigeTextPaint2 = new Paint();
        beigeTextPaint2.setColor(Color.argb(255, 230, 230, 200));
        beigeTextPaint2.setTextSize((int) beigeTextSize2);
        beigeTextPaint2.setStyle(Paint.Style.FILL_AND_STROKE);
        mintTextPaint = new Paint();
        mintTextPaint.setColor(Color.argb(255, 140, 230, 150));
        mintTextPaint.setTextSize((int) greenTextSize);
        mintTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        paleTextPaint = new Paint();
        paleTextPaint.setColor(Color.argb(255, 220, 230, 220));
        paleTextPaint.setTextSize((int) labelSizeB);
        paleTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        blueTextPaint = new Paint();
        blueTextPaint.setColor(Color.argb(255, 120, 150, 220));
        blueTextPaint.setTextSize((int) labelSizeB);
        blueTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        salmonTextPaint = new Paint();
        salmonTextPaint.setColor(Color.argb(255, 200, 70, 70));
        salmonTextPaint.setTextSize((int) labelSizeC);
        salmonTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        peachTextPaint = new Paint();
        peachTextPaint.setColor(Color.argb(255, 200, 140, 120));
        peachTextPaint.setTextSize((int) labelSizeD);
        peachTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        periwinkleTextPaint = new Paint();
        periwinkleTextPaint.setColor(Color.argb(255, 90, 120, 200));
        periwinkleTextPaint.setTextSize((int) labelSizeD);
        periwinkleTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        pinkTextPaint = new Paint();
        pinkTextPaint.setColor(Color.argb(255, 250, 100, 100));
        pinkTextPaint.setTextSize((int) arrowSize);
        pinkTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        brightGreenTextPaint = new Paint();
        brightGreenTextPaint.setColor(Color.argb(255, 100, 250, 100));
        brightGreenTextPaint.setTextSize((int) arrowLength);
        brightGreenTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        lightGreyTextPaint = new Paint();
        lightGreyTextPaint.setColor(Color.argb(255, 220, 220, 220));
        lightGreyTextPaint.setTextSize((int) arrowWidth);
        lightGreyTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        lightGreyTextPaint2 = new Paint();
        lightGreyTextPaint2.setColor(Color.argb(255, 220, 220, 220));
        lightGreyTextPaint2.setTextSize((int) arrowThickness);
        lightGreyTextPaint2.setStyle(Paint.Style.FILL_AND_STROKE);
        tanTextPaint = new Paint();
        tanTextPaint.setColor(Color.argb(255, 180, 140, 80));
        tanTextPaint.setTextSize((int) iconSizeA);
        tanTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        aquaTextPaint = new Paint();
        aquaTextPaint.setColor(Color.argb(255, 120, 220, 200));
        aquaTextPaint.setTextSize((int) iconSizeA);
        aquaTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        sageTextPaint = new Paint();
        sageTextPaint.setColor(Color.argb(255, 120, 220, 120));
        sageTextPaint.setTextSize((int) iconSizeA);
        sageTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        greyLabelPaint = new Paint();
        greyLabelPaint.setColor(Color.argb(255, 220, 220, 220));
        greyLabelPaint.setTextSize((int) goldTextSize);
        greyLabelPaint.setStyle(Paint.Style.FILL_AND_STROKE);


        goldTextPaint = new Paint();
        goldTextPaint.setColor(Color.argb(255, 230, 200, 120));
        goldTextPaint.setTextSize((int) goldTextSize);
        goldTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);


        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.reset();
        // Rotates hue 90 degrees about the green axis (axis 1). Alpha 100 of 255 draws at about
        // 39% opacity.
        colorMatrix.setRotate(1, 90);
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
        dimmedPaint = new Paint();
        dimmedPaint.setColorFilter(colorFilter);
        dimmedPaint.setAlpha(100);
        // Reset clears the green-axis rotation so the second filter holds only a 90 degree
        // rotation about the red axis (axis 0).
        colorMatrix.reset();
        colorMatrix.setRotate(0, 90);
        ColorMatrixColorFilter colorFilter2 = new ColorMatrixColorFilter(colorMatrix);
        grayscalePaint = new Paint();
        grayscalePaint.setColorFilter(colorFilter2);

        shadowWhitePaint = new Paint();
        shadowWhitePaint.setColor(Color.argb(255, 222, 222, 222));
        // Shadow of radius 2, offset 1 right and 2 down.
        shadowWhitePaint.setShadowLayer(2.0f, 1.0f, 2.0f, Color.argb(255, 50, 50, 70));
        shadowWhitePaint.setTextSize(halfScaleUnit);
        shadowWhitePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        translucentPaint = new Paint();
        // Alpha 105 of 255 draws at about 41% opacity.
        translucentPaint.setColor(Color.argb(105, 150, 150, 150));
        translucentPaint.setTextSize(halfScaleUnit);
        translucentPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        shadowAquaPaint = new Paint();
        shadowAquaPaint.setColor(Color.argb(255, 55, 250, 210));
        shadowAquaPaint.setShadowLayer(2.0f, 1.0f, 2.0f, Color.argb(255, 50, 70, 70));
        shadowAquaPaint.setTextSize(halfScaleUnit);
        shadowAquaPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        translucentFillPaint = new Paint();
        translucentFillPaint.setColor(Color.argb(235, 100, 192, 155));
        translucentFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        outlineWhitePaint = new Paint();
        outlineWhitePaint.setColor(Color.argb(255, 222, 222, 222));
        // STROKE draws outlined glyphs at three quarters of halfScaleUnit.
        outlineWhitePaint.setTextSize(halfScaleUnit * .75f);
        outlineWhitePaint.setStyle(Paint.Style.STROKE);
        outlineAquaPaint = new Paint();
        outlineAquaPaint.setColor(Color.argb(255, 55, 250, 210));
        outlineAquaPaint.setTextSize(halfScaleUnit * .75f);
        outlineAquaPaint.setStyle(Paint.Style.STROKE);
        outlineGreenPaint = new Paint();
        outlineGreenPaint.setColor(Color.argb(200, 60, 150, 110));
        outlineGreenPaint.setStrokeWidth(1);
        outlineGreenPaint.setStyle(Paint.Style.STROKE);
        labelPaint = new Paint();
        labelPaint.setColor(Color.argb(255, 220, 220, 220));
        labelPaint.setTextSize((int) labelTextSize);
        labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }


}
