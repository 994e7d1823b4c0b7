// Stand-in for the consent SDK's ConsentInformation: it answers as for a user who must give
// consent. The update always succeeds, a form is available, privacy options are required, and ads
// may be requested once a form has been shown.
package com.google.android.ump;

import android.app.Activity;

public class ConsentInformation {
    public enum PrivacyOptionsRequirementStatus {
        REQUIRED
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    private boolean consentGiven;

    ConsentInformation() {
    }

    public boolean isConsentFormAvailable() {
        return true;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return PrivacyOptionsRequirementStatus.REQUIRED;
    }

    /** Only after a form has been shown. */
    public boolean canRequestAds() {
        return consentGiven;
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener success,
                                         OnConsentInfoUpdateFailureListener failure) {
        // Called before this method returns; the SDK asks a server first and may call failure
        // instead.
        success.onConsentInfoUpdateSuccess();
    }

    /** Called by the stand-in ConsentForm when it is shown. */
    void recordConsent() {
        consentGiven = true;
    }
}
