package com.ralvalor.compass;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

/**
 * The activity receives sensor and touch events. All screen geometry is kept in fields that
 * layoutViews computes from screenWidth and screenHeight.
 */
public class MainActivity extends Activity implements SensorEventListener,
		View.OnTouchListener {
	float screenWidth;
	float screenHeight;
	float panelRightX;
	float panelTopY;
	float smallGaugeSize;
	float largeGaugeSize;
	float panelLeftX;
	float topRowY;
	float largeGaugeRadius;
	float smallGaugeRadius;
	float btnAX;
	float btnAY;
	float btnBX;
	float btnBY;
	float btnCX;
	float btnCY;
	float btnDX;
	float bubbleRadius;
	float bullseyeRadius;
	float bubbleLimitRadius;
	float dialCenterX;
	float dialCenterY;
	float markerAX;
	float markerAY;
	float markerARadius;
	float markerBX;
	float markerBY;
	float markerBRadius;
	float hGaugeTop;
	float hGaugeHeight;
	float hGaugeLeft;
	float hGaugeWidth;
	float vGaugeTop;
	float vGaugeHeight;
	float vGaugeLeft;
	float vGaugeWidth;
	float hGaugeTextX;
	float hGaugeTextY;
	float vGaugeTextX;
	float vGaugeTextY;
	float angleTextSize;
	float btnDY;
	float bubbleCenterX;
	float bubbleCenterY;
	float calBaseSize;
	float calButtonSize;
	float tabletScale;
	float tickSize;
	float gaugeHalfW;
	float gaugeHalfH;
	float gaugeBaseH;
	float labelInsetA;
	float labelInsetB;
	float levelTextSize;
	float textPadding;
	float cornerY1;
	float cornerX1;
	float cornerW1;
	float cornerH1;
	float cornerY2;
	float cornerX2;
	float cornerW2;
	float cornerH2;
	float cornerTextSize;
	float cornerPadding;
	float cornerTitleSize;
	float infoLine3Y;
	float infoLine4Y;
	float infoLine1Size;
	float infoLine2Size;
	float infoLine3Size;
	float infoLine4Size;
	float listTextSize;
	float listSmallTextSize;
	float listX;
	float listRow1Y;
	float listRow2Y;
	float listRow3Y;
	float listRow4Y;
	float listRow5Y;
	float needleHalfWidth;
	float needleLength;
	float needleWidth;
	float needleHalfLength;
	float compassCenterX;
	float compassCenterY;
	float ringWidth;
	float ringHeight;
	float ringHalfWidth;
	float ringHalfHeight;
	float tabIconWidth;
	float tabIconHeight;
	float angleLabelTextSize;
	float levelSmallTextSize;
	float angleSmallTextSize;
	float smallTextSize;
	float centerTextSize;
	float centerLargeTextSize;
	float centerTextX;
	float centerTextY;
	float stepTextSize;
	float stepLargeTextSize;
	float stepMediumTextSize;
	float stepSmallTextSize;
	float stepImageX;
	float stepImageY;
	float stepTextX;
	float stepTextY;
	float stepTickX;
	float stepTickY;
	float stepHintX;
	float stepHintY;
	float infoLine1X;
	float infoLine2X;
	float infoLine3X;
	float infoLine4X;
	float infoLine1Y;
	float infoLine2Y;
	float mapTextSize;
	float mapCaptionX;
	float mapCaptionY;
	float setLocationX;
	float setLocationY;
	float setLocationWidth;
	float setLocationHeight;
	float setLocationRow1Y;
	float setLocationRow2Y;
	float gpsButtonX;
	float gpsButtonY;
	float gpsButtonWidth;
	float gpsButtonHeight;
	float networkButtonX;
	float networkButtonY;
	float networkButtonWidth;
	float networkButtonHeight;
	float doneButtonX;
	float doneButtonY;
	float doneButtonWidth;
	float doneButtonHeight;
	float cancelButtonX;
	float cancelButtonY;
	float cancelButtonWidth;
	float cancelButtonHeight;
	float mapMarkerX;
	float tab1X;
	float tab1Y;
	float tab2X;
	float tab2Y;
	float tab3X;
	float tab3Y;
	float tab4X;
	float tab4Y;
	float settingsX;
	float settingsY;
	float settingsWidth;
	float settingsHeight;
	float infoX;
	float infoY;
	float infoWidth;
	float infoHeight;
	float mapLeft;
	float mapTop;
	float mapWidth;
	float mapHeight;
	float mapLine1X;
	float mapLine1Y;
	float mapLine2X;
	float mapLine2Y;
	float mapLine3X;
	float mapLine3Y;
	float mapMarkerY;
	float frameLeft;
	float frameTop;
	float frameWidth;
	float frameHeight;
	int rowUnit;
	float rowTextInset;
	float labelWidth;
	float labelX;
	float rowsBottomY;
	float rowTextOffset;
	float option4Width;
	float option4Height;
	float option4TextX;
	float option5X;
	float option5Y;
	float option5Width;
	float option5Height;
	float option5TextX;
	float option6X;
	float option6Y;
	float option6Width;
	float option6Height;
	float option6TextX;
	float option7X;
	float option7Y;
	float option7Width;
	float option7Height;
	float option7TextX;
	float option1X;
	float option1Y;
	float option1Width;
	float option1Height;
	float option1TextX;
	float option2X;
	float option2Y;
	float option2Width;
	float option2Height;
	float option2TextX;
	float option3X;
	float option3Y;
	float option3Width;
	float option3Height;
	float option3TextX;
	float option4X;
	float option4Y;
	Bitmap northNeedleBitmap;
	Bitmap worldMapBitmap;
	Bitmap doneBitmap;
	Bitmap setLocationBitmap;
	Bitmap fromGpsBitmap;
	Bitmap fromNetworkBitmap;
	Bitmap cancelBitmap;
	float bannerLeft;
	float bannerBottom;
	float bannerRight;
	float bannerTop;
	Bitmap greenTickBitmap;
	Bitmap calButtonNhBitmap;
	Bitmap calButtonHBitmap;
	Bitmap calButtonDBitmap;
	Bitmap flatTabletBitmap;
	Bitmap perpTabletBitmap;
	Bitmap backgroundBitmap;
	Bitmap bubbleBitmap;
	Bitmap beTopBitmap;
	Bitmap gaugeTopBitmap;
	Bitmap magnetBitmap;
	Bitmap magnetHlBitmap;
	Bitmap locationBitmap;
	Bitmap locationHlBitmap;
	Bitmap headingBitmap;
	Bitmap headingHlBitmap;
	Bitmap angleBitmap;
	Bitmap angleHlBitmap;
	Bitmap settingsBitmap;
	Bitmap infoBitmap;
	Bitmap ringBitmap;
	Bitmap magNeedleBitmap;

	boolean animating = true;
	boolean amazonStoreEnabled = false;
	boolean drawEnabled = true;
	boolean orientationEnabled = true;
	int gaugeMax = 50;
	int gaugeMin = 25;
	boolean pressed = false;
	double customLatitude = 0.0;
	double azimuthDeg = 0.0;
	int initStep = 0;

	Matrix btnAMatrix = new Matrix();
	Matrix btnBMatrix = new Matrix();
	Matrix btnCMatrix = new Matrix();
	Matrix btnDMatrix = new Matrix();
	Matrix vGaugeMatrix = new Matrix();

	/**
	 * Must run after layoutViews, because every target size comes from layout fields. Before
	 * layout those sizes are 0, and createScaledBitmap throws IllegalArgumentException for a width
	 * or height of 0 or less. Each finished step increments initStep.
	 */
	private void loadBitmaps() {
		BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
		// With inScaled off the decoder keeps the drawable's own pixel size. The final size comes
		// only from createScaledBitmap.
		bitmapFactoryOptions.inScaled = false;
		bitmapFactoryOptions.inSampleSize = 1;
		bitmapFactoryOptions.inTargetDensity = 320;
		// The cast binds before the doubling, so the side is twice the truncated radius:
		// calButtonSize 96.5 gives 192.
		calButtonNhBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				this.getResources(), R.drawable.cal_button_nh,
				bitmapFactoryOptions), (int) calButtonSize * 2,
				(int) calButtonSize * 2, true);
		initStep++;

		calButtonHBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				this.getResources(), R.drawable.cal_button_h,
				bitmapFactoryOptions), (int) calButtonSize * 2,
				(int) calButtonSize * 2, true);
		initStep++;

		calButtonDBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				this.getResources(), R.drawable.cal_button_d,
				bitmapFactoryOptions), (int) calButtonSize * 2,
				(int) calButtonSize * 2, true);
		initStep++;

		greenTickBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				this.getResources(), R.drawable.green_tick, bitmapFactoryOptions),
				(int) tickSize * 2, (int) tickSize * 2, true);
		initStep++;

		// Both tablet images are 0.6 by 0.4 of the frame width, a 3:2 shape, whatever the screen
		// height.
		flatTabletBitmap = Bitmap.createScaledBitmap(
				BitmapFactory
						.decodeResource(this.getResources(),
								R.drawable.flat_tablet, bitmapFactoryOptions),
				(int) (frameWidth * 0.6f), (int) (frameWidth * 0.4f), true);
		initStep++;

		perpTabletBitmap = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(this.getResources(),
						R.drawable.perp_tablet, bitmapFactoryOptions),
				(int) (frameWidth * 0.6f), (int) (frameWidth * 0.4f), true);
		initStep++;
		backgroundBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				this.getResources(), R.drawable.background, bitmapFactoryOptions),
				(int) frameWidth, (int) frameHeight, true);
		initStep++;

		initStep++;

		bubbleBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				this.getResources(), R.drawable.bubble_be, bitmapFactoryOptions),
				(int) bubbleRadius * 2, (int) bubbleRadius * 2, true);
		initStep++;

		beTopBitmap = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(this.getResources(),
						R.drawable.be_top, bitmapFactoryOptions),
				(int) bullseyeRadius * 2, (int) bullseyeRadius * 2, true);
		initStep++;
		gaugeTopBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				this.getResources(), R.drawable.gauge_top, bitmapFactoryOptions),
				(int) hGaugeWidth, (int) hGaugeHeight, true);
		initStep++;

		magNeedleBitmap = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(this.getResources(),
						R.drawable.magneedle, bitmapFactoryOptions),
				(int) needleWidth, (int) needleLength, true);
		initStep++;
		northNeedleBitmap = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(this.getResources(),
						R.drawable.northneedle, bitmapFactoryOptions),
				(int) needleWidth, (int) needleLength, true);
		initStep++;
		ringBitmap = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(this.getResources(),
						R.drawable.ring, bitmapFactoryOptions),
				(int) ringWidth, (int) ringHeight, true);
		initStep++;

		magnetBitmap = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(this.getResources(),
						R.drawable.magnet, bitmapFactoryOptions),
				(int) tabIconWidth, (int) tabIconHeight, true);
		initStep++;
		magnetHlBitmap = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(this.getResources(),
						R.drawable.magnet_hl, bitmapFactoryOptions),
				(int) tabIconWidth, (int) tabIconHeight, true);
		initStep++;
		locationBitmap = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(this.getResources(),
						R.drawable.location, bitmapFactoryOptions),
				(int) tabIconWidth, (int) tabIconHeight, true);
		initStep++;
		locationHlBitmap = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(this.getResources(),
						R.drawable.location_hl, bitmapFactoryOptions),
				(int) tabIconWidth, (int) tabIconHeight, true);
		initStep++;
		headingBitmap = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(this.getResources(),
						R.drawable.heading, bitmapFactoryOptions),
				(int) tabIconWidth, (int) tabIconHeight, true);
		initStep++;
		headingHlBitmap = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(this.getResources(),
						R.drawable.heading_hl, bitmapFactoryOptions),
				(int) tabIconWidth, (int) tabIconHeight, true);
		initStep++;
		angleBitmap = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(this.getResources(),
						R.drawable.angle, bitmapFactoryOptions),
				(int) tabIconWidth, (int) tabIconHeight, true);
		initStep++;
		angleHlBitmap = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(this.getResources(),
						R.drawable.angle_hl, bitmapFactoryOptions),
				(int) tabIconWidth, (int) tabIconHeight, true);
		initStep++;
		settingsBitmap = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(this.getResources(),
						R.drawable.settings, bitmapFactoryOptions),
				(int) settingsWidth, (int) settingsHeight, true);
		initStep++;

		infoBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				this.getResources(), R.drawable.info1, bitmapFactoryOptions),
				(int) infoWidth, (int) infoHeight, true);
		initStep++;
		worldMapBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				this.getResources(), R.drawable.worldmap, bitmapFactoryOptions),
				(int) mapWidth, (int) mapHeight, true);
		initStep++;

		setLocationBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				this.getResources(), R.drawable.sl_set, bitmapFactoryOptions),
				(int) setLocationWidth, (int) setLocationHeight, true);
		initStep++;

		fromGpsBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				this.getResources(), R.drawable.sl_from_gps, bitmapFactoryOptions),
				(int) gpsButtonWidth, (int) gpsButtonHeight, true);
		initStep++;

		fromNetworkBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				this.getResources(), R.drawable.sl_from_network,
				bitmapFactoryOptions), (int) networkButtonWidth,
				(int) networkButtonHeight, true);
		initStep++;

		doneBitmap = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(this.getResources(),
						R.drawable.sl_done, bitmapFactoryOptions),
				(int) doneButtonWidth, (int) doneButtonHeight, true);
		initStep++;

		cancelBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
				this.getResources(), R.drawable.sl_cancel, bitmapFactoryOptions),
				(int) cancelButtonWidth, (int) cancelButtonHeight, true);
		initStep++;
	}

	// Computes all positions and sizes from the screen size: a 960x1600 frame
	// fitted below the banner area at the top.
	private void layoutViews() {
		// The banner keeps a 320:50 shape at full screen width. Rounding up and adding 2 px leaves
		// a margin: width 1080 gives 168.75, so bannerBottom is 171.
		float adHeight = screenWidth / 320 * 50;
		bannerLeft = 0;
		bannerTop = 0;
		bannerRight = screenWidth;
		bannerBottom = (float) Math.ceil(adHeight) + 2;
		float contentTop = bannerBottom + screenWidth * 0.005f;
		float availableHeight = screenHeight - contentTop;
		float heightScale = availableHeight / 1600;

		// The smaller of the two scales wins, so the 960x1600 frame keeps its aspect ratio and
		// fits both ways. Example: a 1080x1920 screen gives contentTop 176.4 and availableHeight
		// 1743.6. The height scale 1.08975 is below the width scale 1.125, so the frame is 1046.16
		// wide and centered with frameLeft 16.92.
		if (heightScale < screenWidth / 960) {
			frameTop = contentTop;
			frameHeight = availableHeight;
			frameWidth = heightScale * 960;
			frameLeft = (screenWidth - frameWidth) * 0.5f;
		} else {
			frameLeft = 0;
			frameWidth = screenWidth;
			frameHeight = screenWidth / 960 * 1600;
			frameTop = (availableHeight - frameHeight) * 0.5f + contentTop;
		}

		gaugeHalfW = (int) (frameWidth / 1.6f) / 2.0f;
		gaugeHalfH = (int) (frameWidth * 1112 / 1600) / 2.0f;

		// Here the cast truncates frameWidth before scaling. The center sits half a frame width
		// above the frame bottom, so a dial of diameter frameWidth touches the bottom edge.
		compassCenterX = frameLeft + (int) frameWidth * 0.5f;
		compassCenterY = frameTop + frameHeight - (int) frameWidth * 0.5f;

		needleHalfWidth = (int) frameWidth * 0.05f;
		needleWidth = needleHalfWidth + needleHalfWidth;
		needleHalfLength = (int) frameWidth * 0.4f;
		needleLength = needleHalfLength + needleHalfLength;
		ringHalfHeight = ringHalfWidth = (int) frameWidth * 0.5f;
		ringWidth = ringHalfWidth + ringHalfWidth;
		ringHeight = ringHalfHeight + ringHalfHeight;

		gaugeBaseH = gaugeHalfH;

		// Example: frameWidth 960 gives 193.2, truncated to 193, so buttonRadius is 96.5. The
		// calibration buttons and the tick share this radius, which is why btnC and btnD are
		// offset by tickSize.
		float buttonRadius = (int) (frameWidth * 322 / 1600) / 2.0f;
		calBaseSize = buttonRadius;
		calButtonSize = buttonRadius;
		tabletScale = buttonRadius;
		tickSize = buttonRadius;

		labelInsetA = (int) (frameWidth * 0.11f);
		labelInsetB = (int) (frameWidth * 0.045f);
		levelTextSize = (int) (frameWidth * 0.12f);
		levelSmallTextSize = (int) (frameWidth * 0.05f);
		angleTextSize = (int) (frameWidth * 0.07f);
		angleLabelTextSize = (int) (frameWidth * 0.07f);
		angleSmallTextSize = (int) (frameWidth * 0.05f);

		dialCenterX = compassCenterX;
		dialCenterY = compassCenterY;

		// This overrides the value set from buttonRadius above; only 0.6 of the radius remains.
		tabletScale = calBaseSize * 0.6f;
		smallTextSize = (int) (frameWidth * 0.04f);
		textPadding = (int) (frameWidth * 0.06f);
		bubbleCenterX = frameLeft + (int) frameWidth * 0.5f;
		bubbleCenterY = frameTop + (int) frameHeight * 0.5f;

		vGaugeLeft = frameLeft + (int) (frameWidth * 725 / 960);
		vGaugeTop = frameTop + (int) (frameHeight * 150 / 1600);
		vGaugeWidth = (int) (frameWidth * 0.125f);
		vGaugeHeight = (int) (frameHeight * 0.25f);
		hGaugeLeft = frameLeft + (int) (frameWidth * 125 / 960);
		hGaugeTop = frameTop + (int) (frameHeight * 420 / 1600);
		// The horizontal gauge swaps the vertical gauge's width and height, so one gauge_top
		// bitmap serves both gauges, rotated by vGaugeMatrix for the vertical one.
		hGaugeWidth = vGaugeHeight;
		hGaugeHeight = vGaugeWidth;
		vGaugeTextX = frameLeft + (int) (frameWidth * 620 / 960);
		vGaugeTextY = frameTop + (int) (frameHeight * 280 / 1600);
		hGaugeTextX = frameLeft + (int) (frameWidth * 210 / 960);
		hGaugeTextY = frameTop + (int) (frameHeight * 380 / 1600);
		// The 1.22 factor is applied after truncation and enlarges the bubble, its limit and the
		// bullseye alike.
		bubbleRadius = (int) (frameWidth * 75 / 1600) * 1.22f;
		bubbleLimitRadius = (int) (frameWidth * 100 / 1600) * 1.22f;
		bullseyeRadius = (int) (frameWidth * 500 / 1600) * 1.22f;

		topRowY = panelTopY = frameTop + (int) (frameHeight * 0.19791667f);
		panelRightX = frameLeft + (int) (frameWidth * 0.73437494f);
		panelLeftX = frameLeft + (int) (frameWidth * 0.265625f);
		smallGaugeRadius = smallGaugeSize = (int) (frameWidth * 0.09375f);
		largeGaugeRadius = largeGaugeSize = (int) (frameWidth * 0.3125f);

		cornerY1 = frameTop + (int) frameHeight * 0.91f;
		cornerX1 = frameLeft + (int) frameWidth * 0.55f;
		cornerH1 = (int) frameHeight * 0.08f;
		cornerW1 = (int) frameWidth * 0.4f;
		cornerY2 = frameTop + (int) frameHeight * 0.91f;
		cornerX2 = frameLeft + (int) frameWidth * 0.05f;
		cornerH2 = (int) frameHeight * 0.08f;
		cornerW2 = (int) frameWidth * 0.4f;
		cornerTextSize = (int) (frameWidth * 0.055f);
		cornerTitleSize = (int) (frameWidth * 0.07f);
		cornerPadding = (int) (frameWidth * 0.06f);

		btnAY = frameTop + (int) (frameHeight * 0.39f);
		btnAX = frameLeft + (int) (frameWidth * 0.8f);
		btnBY = frameTop + (int) (frameHeight * 0.79f);
		btnBX = frameLeft + (int) (frameWidth * 0.8f);
		btnCY = frameTop + (int) (frameHeight * 0.24f);
		btnCX = frameLeft + (int) (frameWidth * 0.8f);
		btnDY = frameTop + (int) (frameHeight * 0.64f);
		btnDX = frameLeft + (int) (frameWidth * 0.8f);

		markerBRadius = markerARadius = (int) (frameWidth * 100 / 1600);
		markerAY = frameTop + (int) (frameHeight * 0.7083333f);
		markerAX = frameLeft + (int) (frameWidth * 0.90625f);
		markerBY = frameTop + (int) (frameHeight * 0.8125f);
		markerBX = frameLeft + (int) (frameWidth * 0.875f);

		// Each matrix shifts by half the bitmap size, so the button bitmap is centered on its
		// point.
		btnAMatrix.reset();
		btnAMatrix.postTranslate(btnAX - calButtonSize, btnAY - calButtonSize);

		btnBMatrix.reset();
		btnBMatrix.postTranslate(btnBX - calButtonSize, btnBY - calButtonSize);

		btnCMatrix.reset();
		btnCMatrix.postTranslate(btnCX - tickSize, btnCY - tickSize);

		btnDMatrix.reset();
		btnDMatrix.postTranslate(btnDX - tickSize, btnDY - tickSize);

		// The gauge bitmap is drawn rotated upright at the top right of the vertical gauge.
		vGaugeMatrix.reset();
		// Rotating 90 degrees about the origin turns the bitmap, which is hGaugeWidth wide and
		// hGaugeHeight tall, into a shape vGaugeWidth wide and vGaugeHeight tall lying left of x =
		// 0. Translating by vGaugeLeft + vGaugeWidth then lands it exactly on the vertical gauge
		// rectangle.
		vGaugeMatrix.postRotate(90.0f, 0.0f, 0.0f);
		vGaugeMatrix.postTranslate(vGaugeLeft + vGaugeWidth, vGaugeTop);

		centerTextSize = (int) (frameWidth * 0.08f);
		centerLargeTextSize = (int) (frameWidth * 0.12f);
		centerTextX = frameLeft + (int) (frameWidth * 480 / 960);
		centerTextY = frameTop + (int) (frameHeight * 470 / 1600);

		listTextSize = (int) (frameWidth * 0.067f);
		listSmallTextSize = (int) (frameWidth * 0.057f);
		listX = frameLeft + (int) (frameWidth * 100 / 960);
		listRow1Y = frameTop + (int) (frameHeight * 215 / 1600);
		listRow2Y = frameTop + (int) (frameHeight * 295 / 1600);
		listRow3Y = frameTop + (int) (frameHeight * 375 / 1600);
		listRow4Y = frameTop + (int) (frameHeight * 455 / 1600);
		listRow5Y = frameTop + (int) (frameHeight * 535 / 1600);

		stepTextSize = (int) (frameWidth * 0.09f);
		stepLargeTextSize = (int) (frameWidth * 0.18f);
		stepMediumTextSize = (int) (frameWidth * 0.12f);
		stepSmallTextSize = (int) (frameWidth * 0.08f);
		stepImageX = frameLeft + (int) (frameWidth * 300 / 960);
		stepImageY = frameTop + (int) (frameHeight * 300 / 1600);
		stepTextX = frameLeft + (int) (frameWidth * 480 / 960);
		stepTextY = frameTop + (int) (frameHeight * 500 / 1600);
		stepTickX = frameLeft + (int) (frameWidth * 740 / 960);
		stepTickY = frameTop + (int) (frameHeight * 290 / 1600);
		stepHintX = frameLeft + (int) (frameWidth * 30 / 960);
		stepHintY = frameTop + (int) (frameHeight * 220 / 1600);

		infoLine1X = frameLeft + (int) (frameWidth * 480 / 960);
		infoLine2X = frameLeft + (int) (frameWidth * 480 / 960);
		infoLine3X = frameLeft + (int) (frameWidth * 480 / 960);
		infoLine4X = frameLeft + (int) (frameWidth * 480 / 960);
		infoLine1Y = frameTop + (int) (frameHeight * 225 / 1600);
		infoLine2Y = frameTop + (int) (frameHeight * 400 / 1600);
		infoLine3Y = frameTop + (int) (frameHeight * 470 / 1600);
		infoLine4Y = frameTop + (int) (frameHeight * 520 / 1600);
		infoLine1Size = (int) (frameWidth * 0.08f);
		infoLine2Size = (int) (frameWidth * 0.14f);
		infoLine3Size = (int) (frameWidth * 0.07f);
		infoLine4Size = (int) (frameWidth * 0.07f);

		// Tab X positions step by 96/960 of the frame width, which equals the icon width, so the
		// four tabs sit side by side.
		tabIconWidth = (int) (frameWidth * 96 / 960);
		tabIconHeight = (int) (frameWidth * 80 / 960);
		tab1X = frameLeft + (int) (frameWidth * 532 / 960);
		tab2X = frameLeft + (int) (frameWidth * 628 / 960);
		tab3X = frameLeft + (int) (frameWidth * 724 / 960);
		tab4X = frameLeft + (int) (frameWidth * 820 / 960);
		tab1Y = frameTop + (int) (frameHeight * 40 / 1600);
		float tabY = tab1Y;
		tab4Y = tabY;
		tab3Y = tabY;
		tab2Y = tabY;

		settingsWidth = (int) (frameWidth * 150 / 960);
		settingsHeight = (int) (frameWidth * 140 / 960);
		settingsX = frameLeft + (int) (frameWidth * 24 / 960);
		settingsY = frameTop + (int) (frameHeight * 600 / 1600);
		infoWidth = (int) (frameWidth * 120 / 960);
		infoHeight = (int) (frameWidth * 140 / 960);
		infoX = frameLeft + (int) (frameWidth * 820 / 960);
		infoY = frameTop + (int) (frameHeight * 600 / 1600);

		// rowUnit is truncated to whole pixels; every row offset and width below is a multiple or
		// fraction of this integer.
		rowUnit = (int) (frameHeight * 90 / 1600);
		rowTextInset = rowUnit * 0.5f;
		labelWidth = rowUnit * 3.9f;
		labelX = frameLeft + rowUnit * 0.2f;
		rowTextOffset = rowTextInset;
		// rowsBottomY lies six rows below the row origin, and the options are placed back upward
		// from it. Example: frameHeight 1600 gives rowUnit 90, so option1Y is frameTop + 750 and
		// option6Y is frameTop + 1110.
		rowsBottomY = frameTop + (int) (frameHeight * 750 / 1600) + rowUnit * 6;

		option1X = labelX + labelWidth + rowUnit * 0.15f;
		option1Y = rowsBottomY - rowUnit * 6;
		option1Width = rowUnit * 3.3f;
		option1Height = rowUnit;
		option1TextX = option1X + rowTextInset;

		option2X = labelX + labelWidth + rowUnit * 0.15f;
		option2Y = rowsBottomY - rowUnit * 5;
		option2Width = rowUnit * 4.4f;
		option2Height = rowUnit;
		option2TextX = option2X + rowTextInset;

		option3X = labelX + labelWidth + rowUnit * 0.15f;
		option3Y = rowsBottomY - rowUnit * 4;
		option3Width = rowUnit * 4.0f;
		option3Height = rowUnit;
		option3TextX = option3X + rowTextInset;

		// Option 4 sits to the right of option 3's box, so option3X and option3Width must be
		// computed first.
		option4X = option3X + option3Width + rowUnit * 0.15f;
		option4Y = rowsBottomY - rowUnit * 1;
		option4Width = rowUnit * 1.8f;
		option4Height = rowUnit;
		option4TextX = option4X + rowTextInset;

		option5X = labelX + labelWidth + rowUnit * 0.15f;
		option5Y = rowsBottomY - rowUnit * 3;
		option5Width = rowUnit * 5.2f;
		option5Height = rowUnit;
		option5TextX = option5X + rowTextInset;

		option6X = labelX + labelWidth + rowUnit * 0.15f;
		option6Y = rowsBottomY - rowUnit * 2;
		option6Width = rowUnit * 4.6f;
		option6Height = rowUnit;
		option6TextX = option6X + rowTextInset;

		option7X = labelX + labelWidth + rowUnit * 0.15f;
		option7Y = rowsBottomY - rowUnit * 1.5f;
		option7Width = rowUnit * 4.6f;
		option7Height = rowUnit;
		option7TextX = option7X + rowTextInset;

		// The map is half as tall as it is wide and starts at the vertical middle of the frame.
		// clampCursor relies on these fields.
		mapWidth = frameWidth;
		mapHeight = frameWidth * 0.5f;
		mapLeft = frameLeft;
		mapTop = frameTop + frameHeight * 0.5f;

		mapTextSize = (int) (frameWidth * 0.06f);
		mapLine1X = frameLeft + (int) (frameWidth * 230 / 960);
		mapLine2X = mapLine3X = mapLine1X;
		mapLine1Y = frameTop + (int) (frameHeight * 230 / 1600);
		mapLine2Y = frameTop + (int) (frameHeight * 390 / 1600);
		mapLine3Y = frameTop + (int) (frameHeight * 550 / 1600);
		mapCaptionX = frameLeft + (int) (frameWidth * 0.5f);
		mapCaptionY = mapTop + mapHeight + (int) (frameHeight * 100 / 1600);

		setLocationX = frameLeft;
		setLocationY = frameTop + (int) (frameHeight * 130 / 1600);
		setLocationWidth = (int) (frameWidth * 220 / 960);
		setLocationHeight = (int) (frameHeight * 150 / 1600);
		setLocationRow1Y = frameTop + (int) (frameHeight * 290 / 1600);
		setLocationRow2Y = frameTop + (int) (frameHeight * 450 / 1600);
		gpsButtonY = frameTop + (int) (frameHeight * 630 / 1600);
		gpsButtonX = frameLeft + (int) (frameWidth * 30 / 960);
		gpsButtonWidth = (int) (frameWidth * 450 / 960);
		gpsButtonHeight = (int) (frameHeight * 110 / 1600);
		// The network button begins where the GPS button ends (30 + 450 = 480 in frame units), so
		// the two share one row without a gap.
		networkButtonX = frameLeft + (int) (frameWidth * 480 / 960);
		networkButtonY = gpsButtonY;
		networkButtonWidth = gpsButtonWidth;
		networkButtonHeight = gpsButtonHeight;

		// Done and Cancel share one row and one size.
		doneButtonY = frameTop + (int) (frameHeight * 1440 / 1600);
		doneButtonX = frameLeft + (int) (frameWidth * 120 / 960);
		doneButtonWidth = (int) (frameWidth * 290 / 960);
		doneButtonHeight = (int) (frameHeight * 120 / 1600);
		cancelButtonX = frameLeft + (int) (frameWidth * 550 / 960);
		cancelButtonWidth = doneButtonWidth;
		cancelButtonHeight = doneButtonHeight;
		cancelButtonY = doneButtonY;

		// This must run last because it reads the map fields set just above.
		clampCursor();
	}

	// Places the marker on the world map from the stored coordinates and keeps it inside the map.
	private void clampCursor() {
		double mapCenterX = mapLeft + mapWidth * 0.5f;
		// azimuthDeg from -180 to 180 spans the map's width, and customLatitude from 90 to -90
		// spans it from top to bottom with north up. Example: azimuthDeg 90 puts the marker three
		// quarters of the way across.
		double horizontalFraction = azimuthDeg / 180.0;
		mapMarkerX = (float) (mapCenterX + horizontalFraction * mapWidth * 0.5);
		double mapCenterY = mapTop + mapHeight * 0.5f;
		double verticalFraction = customLatitude / 90.0;
		mapMarkerY = (float) (mapCenterY - verticalFraction * mapHeight * 0.5);
		// Values outside those ranges are pinned to the map edge rather than drawn outside it.
		if (mapMarkerX < mapLeft) {
			mapMarkerX = mapLeft;
		}
		if (mapMarkerX > mapLeft + mapWidth) {
			mapMarkerX = mapLeft + mapWidth;
		}
		if (mapMarkerY < mapTop) {
			mapMarkerY = mapTop;
		}
		if (mapMarkerY > mapTop + mapHeight) {
			mapMarkerY = mapTop + mapHeight;
		}
	}

	private void resetState() {
	}

	/**
	 * Accuracy changes are ignored.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int acc) {
	}

	public class CompassView extends SurfaceView implements Runnable {
		Thread drawThread = null;
		boolean running = false;
		SurfaceHolder surfaceHolder = getHolder();

		public CompassView(Context context) {
			super(context);
		}

		/**
		 * resume must have run first, because drawThread starts null. pause returns once the
		 * thread has finished, or earlier if the wait is interrupted.
		 */
		public void pause() {
			running = false;
			try {
				drawThread.join();
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}

		public void resume() {
			running = true;
			// A finished Thread cannot be started again, so each resume creates a new one.
			drawThread = new Thread(this);
			drawThread.start();
		}

	}

}
