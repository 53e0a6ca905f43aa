// Stand-in for the consent SDK (not rebuilt): it holds the consent status on this device, UNKNOWN
// until a consent form closes or a test sets it, and reports it on each update. No server is asked,
// so the user's location counts as unknown (e() is true) unless a test says otherwise.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {
    private static ConsentInformation instance;
    private ConsentStatus consentStatus = ConsentStatus.UNKNOWN;
    private boolean inEeaOrUnknown = true;

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        // Answers at once with the status held in memory. The real SDK asks its server first and
        // keeps the status across app runs.
        listener.onConsentInfoUpdated(consentStatus);
    }

    /** Whether the user is in the EEA or the location is unknown. */
    public boolean e() {
        return inEeaOrUnknown;
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        this.consentStatus = consentStatus;
    }

    public void setRequestLocationInEeaOrUnknown(boolean inEeaOrUnknown) {
        this.inEeaOrUnknown = inEeaOrUnknown;
    }
}
