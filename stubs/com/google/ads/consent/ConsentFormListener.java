// Stand-in for the consent SDK (not rebuilt): the consent form's callbacks, a() when it is loaded,
// b() when it is opened.
package com.google.ads.consent;

public abstract class ConsentFormListener {
    public void a() {
    }

    public void b() {
    }

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }

    public void onConsentFormError(String reason) {
    }
}
