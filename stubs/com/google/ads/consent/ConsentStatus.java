// Stand-in for the consent SDK (not rebuilt): the consent states that the app switches on.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
