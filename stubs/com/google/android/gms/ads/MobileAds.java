// Stand-in for the ad SDK (not rebuilt): keeps the request configuration, a() gets it and
// a(configuration) sets it; initialize reports completion to its listener at once.
package com.google.android.gms.ads;

import android.content.Context;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().a();

    public static RequestConfiguration a() {
        return requestConfiguration;
    }

    public static void a(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Called at once on the caller's thread in this stub. The real SDK finishes initializing
        // in the background and calls back later.
        listener.onInitializationComplete(new InitializationStatus() {
        });
    }
}
