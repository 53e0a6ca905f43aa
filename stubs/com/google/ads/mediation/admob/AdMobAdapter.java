// Stand-in for the ad SDK's mediation adapter (not rebuilt): the app only names its class as the key
// of the network extras (the "npa" bundle).
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
