package com.ralvalor.compass;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class MainActivity extends Activity implements SensorEventListener, View.OnTouchListener {
  
  boolean animating = true;

  boolean amazonStoreEnabled = false;

  boolean drawEnabled = true;

  boolean adShowing = false;

  boolean locationEnabled = false;

  boolean pressed = false;

  boolean keepScreenOn = true;

  boolean magneticSensorPresent = false;
  boolean magneticDataReceived = false;

  float[] accuracyBuffer = new float[220];
  float[] headingBuffer = new float[220];
  float[] historyZ    = new float[220];
  long [] historyTime = new long [220];
  int historyIndex = 0;

  float[] accelX    = new float[100];
  float[] accelY    = new float[100];
  float[] accelZ    = new float[100];
  long [] accelTimes = new long[100];
  int accelIndex = 0;
  long accelSampleCount = 0;

  float baseAngle = 0.0f;

  Sensor accelerometer;
  Sensor magnetometer;

  String sensorName;
  String sensorVendor;
  int sensorVersion;
  float sensorResolution;
  float sensorMaxRange;
  float sensorPower;

  float screenWidth, screenHeight;

  boolean bufferLocked = false;
  boolean accelWriting = false;

  RelativeLayout adLayout;

  static FrameLayout adContainer;
  static boolean adLayoutBuilt = false;
  static boolean adAttached = false;

  static int consentStatus = -1;

  /**
   * Builds and shows the info dialog. adShowing stays true until the dialog is dismissed.
   */
  public void showInfoDialog() {
    adShowing = true;
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    final ScrollView scrollView = new ScrollView(this);
    final LinearLayout linearLayout  = new LinearLayout(this);

    final TextView title = new TextView(this);
    final TextView moreApps = new TextView(this);

    linearLayout.setOrientation(LinearLayout.VERTICAL);

    LinearLayout topLayout  = new LinearLayout(this);
    topLayout.setOrientation(LinearLayout.HORIZONTAL);

    title.setText("Info");

    title.setTextSize(20);
    title.setPadding(4, 12, 4, 2);

    topLayout.addView(title);

    moreApps.setText("    Tap here for more apps from Examplesoft");
    moreApps.setTextColor(Color.rgb(30, 170, 250));
    moreApps.setTextSize(12);
    moreApps.setPadding(4, 12, 4, 8);

    topLayout.addView(moreApps);

    moreApps.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick (View v) { 

              // Change the colour of the text in the 'more apps' button
              // to visually give an indication to the user that it has been clicked.
     
              moreApps.setTextColor(Color.rgb(120, 100, 220));

              // Show the publisher's full list of apps in the store.
              if (animating) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://search?q=pub:examplesoft"));
                startActivity(intent);
              }

              // This check is independent of the one above, so both store pages open when both
              // flags are true.
              if (amazonStoreEnabled) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.amazon.com/gp/mas/dl/android?asin=YOUR_ASIN&showAll=1"));
                startActivity(intent);
              }
            }
    });
    linearLayout.addView(topLayout);

    // Link to the privacy policy statement.
    final TextView privacy = new TextView(this);
    privacy.setText("Tap here for Privacy Policy");
    privacy.setTextColor(Color.rgb(30, 170, 250));
    privacy.setTextSize(12);
    privacy.setPadding(4, 22, 4, 26);

    privacy.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick (View v) { 

              // Change the colour of the text in the 'privacy policy' button
              // to visually give an indication to the user that it has been clicked.
     
              privacy.setTextColor(Color.rgb(120, 100, 220));

              // Open the privacy policy statement
              Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.examplesoft.example/privacy_policy/pp40.html"));
              startActivity(intent);
            }
    });

    linearLayout.addView(privacy);

    // The location notice appears only while locationEnabled is false.
    if (locationEnabled == false) {
      final TextView location = new TextView(this);
      location.setText("Location Permission was not granted at some point.  "
        + "App functionality is reduced.  "
        + "To get location data from GPS/network, "
        + "check the app has the permission granted in the android settings.  "
        + "Also check that if there is a general location services setting, "
        + "that it is enabled.");

      location.setTextColor(Color.rgb(140, 140, 140));
      location.setTextSize(12);
      location.setPadding(4, 22, 4, 26);
      linearLayout.addView(location);
    }
    
    // The sensor detail fields are shown only when a magnetometer was found.
    if (magneticSensorPresent == false) {

      TextView magnetometerAbsent = new TextView(this);
      magnetometerAbsent.setText("No Magnetic Field Sensor Detected on this Device");
      magnetometerAbsent.setTextColor(Color.rgb(150, 150, 150));
      magnetometerAbsent.setPadding(4, 8, 4, 26);
      magnetometerAbsent.setTextSize(12);
      linearLayout.addView(magnetometerAbsent);
    } else {
      TextView magnetometerDetails = new TextView(this);
      magnetometerDetails.setText("Magnetic Sensor Details:");
      magnetometerDetails.setTextColor(Color.rgb(220, 220, 220));
      magnetometerDetails.setTextSize(12);
      linearLayout.addView(magnetometerDetails);

      magnetometerDetails = new TextView(this);
      magnetometerDetails.setText("  Name = " + sensorName);
      magnetometerDetails.setTextColor(Color.rgb(200, 150, 50));
      magnetometerDetails.setTextSize(12);
      linearLayout.addView(magnetometerDetails);

      magnetometerDetails = new TextView(this);
      magnetometerDetails.setText("  Vendor = " + sensorVendor);
      magnetometerDetails.setTextColor(Color.rgb(200, 150, 50));
      magnetometerDetails.setTextSize(12);
      linearLayout.addView(magnetometerDetails);

      magnetometerDetails = new TextView(this);
      magnetometerDetails.setText("  Version = " + String.valueOf(sensorVersion));
      magnetometerDetails.setTextColor(Color.rgb(200, 150, 50));
      magnetometerDetails.setTextSize(12);
      linearLayout.addView(magnetometerDetails);

      magnetometerDetails = new TextView(this);
      magnetometerDetails.setText("  Resolution = " + String.valueOf(sensorResolution));
      magnetometerDetails.setTextColor(Color.rgb(200, 150, 50));
      magnetometerDetails.setTextSize(12);
      linearLayout.addView(magnetometerDetails);

      magnetometerDetails = new TextView(this);
      magnetometerDetails.setText("  Max Range = " + String.valueOf(sensorMaxRange));
      magnetometerDetails.setTextColor(Color.rgb(200, 150, 50));
      magnetometerDetails.setTextSize(12);
      linearLayout.addView(magnetometerDetails);

      magnetometerDetails = new TextView(this);
      magnetometerDetails.setText("  Power = " + String.valueOf(sensorPower) + " mW");
      magnetometerDetails.setTextColor(Color.rgb(200, 150, 50));
      magnetometerDetails.setPadding(0, 0, 0, 14);
      magnetometerDetails.setTextSize(12);
      linearLayout.addView(magnetometerDetails);
    }

    // Add a WebView showing the bundled info page.
    WebView textFrame = new WebView(this);
    linearLayout.addView(textFrame);
    
    scrollView.addView(linearLayout);
    String pathToFileOnDisk = "file:///android_asset/index_compass.html";
    textFrame.loadUrl(pathToFileOnDisk);

    builder.setView(scrollView);

    AlertDialog tmp = builder.create();
    // On dismiss the ad layout is built on first need and attached only once. The flags are
    // static, so they carry across activity instances.
    tmp.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialogInterface) {
        adShowing = false;
        if (drawEnabled) {
          if (!adLayoutBuilt) {
            buildAdLayout();
          }
          // Re-check adLayoutBuilt, because buildAdLayout may not have set it; this avoids adding
          // a missing layout.
          if (adLayoutBuilt && !adAttached) {
            adContainer.addView(adLayout);
            adAttached = true;
          }
        }
      }
    });
    tmp.show();

    // Size the dialog to 95% of the screen and centre it, after show(). For example, a 1080 x 1920
    // screen gives 1026 x 1824.
    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
    lp.copyFrom(tmp.getWindow().getAttributes());
    lp.width  = (int)(screenWidth  * 0.95f); 
    lp.height = (int)(screenHeight * 0.95f);
    lp.x = 0;
    lp.y = 0;
    lp.gravity = Gravity.CENTER;

    tmp.getWindow().setAttributes(lp);
  }

  @Override
  public void onSensorChanged(SensorEvent event) {

    if (event.sensor == accelerometer) {
      // Spin until bufferLocked is released, checking once per millisecond. An interrupt is
      // swallowed, so only a cleared bufferLocked ends the wait, and this sensor callback blocks
      // until then.
      while (bufferLocked) {
        try {
          Thread.sleep(1);
        } catch (InterruptedException ie) {
          // Ignored; keep waiting for the buffer to be released.
        }
      }
      // accelWriting stays true until the sample, the index and the count have all been updated.
      accelWriting = true;

      float temp0 = event.values[0];
      float temp1 = event.values[1];
      float temp2 = event.values[2];

      accelX[accelIndex] = temp0;
      accelY[accelIndex] = temp1;
      accelZ[accelIndex] = temp2;
      // This is wall-clock time taken on arrival, not the event's own timestamp.
      accelTimes[accelIndex] = System.currentTimeMillis(); 
      
      accelIndex++;

      // Ring of 100 samples: after slot 99 the index returns to 0 and the oldest sample is
      // overwritten.
      if (accelIndex >= 100) {
        accelIndex = 0;
      }

      // Unlike accelIndex this never wraps, so a value of 100 or more shows the ring has been
      // filled at least once.
      accelSampleCount++;
      accelWriting = false;
    }

    if (event.sensor == magnetometer) {
      float x1 = event.values[0];
      float y1 = event.values[1];
      float z1 = event.values[2];

      float x2 = x1;
      float y2 = y1;

      // Rotate the x/y components according to the base angle.
      x1 = x2;
      y1 = y2;

      // Exact float comparison, so only 90, 180 or 270 rotate; any other baseAngle leaves x and y
      // unchanged. For (x, y) = (3, 4): 90 gives (-4, 3), 180 gives (-3, -4), 270 gives (4, -3).
      if (baseAngle == 90.0f) {
        x2 = -y1;
        y2 = x1;
      }

      // Feed the current result into the next check. baseAngle can equal only one of the three
      // values, so at most one rotation is ever applied.
      x1 = x2;
      y1 = y2;
      
      if (baseAngle == 180.0f) {
        x2 = -x1;
        y2 = -y1;
      }

      x1 = x2;
      y1 = y2;
      
      if (baseAngle == 270.0f) {
        x2 = y1;
        y2 = -x1;
      }
 
      // The rotated x goes into accuracyBuffer and the rotated y into headingBuffer; z is stored
      // unrotated.
      accuracyBuffer[historyIndex] = x2;
      headingBuffer[historyIndex]  = y2;

      historyZ[historyIndex] = z1;
      historyTime[historyIndex] = System.currentTimeMillis();
      historyIndex++;

      // Ring of 220 readings, wrapping the same way as the accelerometer ring.
      if (historyIndex >= 220) {
        historyIndex = 0;
      }

      // Set on the first magnetometer reading and never cleared here.
      if (magneticDataReceived == false) {
        magneticDataReceived = true;
      }
    }
  }
};
