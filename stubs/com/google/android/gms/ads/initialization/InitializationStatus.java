// Stand-in for the ad SDK (not rebuilt): the status handed to the initialization callback.
package com.google.android.gms.ads.initialization;

/**
 * Has no getAdapterStatusMap() here, unlike the real interface.
 */
public interface InitializationStatus {
}
