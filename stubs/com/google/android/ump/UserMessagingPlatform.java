// Stand-in for the consent SDK's UserMessagingPlatform: a form always loads, and the privacy
// options (c) show that form, both for the consent info that ConsentManager last handed out.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

import consent.ConsentManager;

public class UserMessagingPlatform {
    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener success,
                                       OnConsentFormLoadFailureListener failure) {
        success.onConsentFormLoadSuccess(new ConsentForm(ConsentManager.current()));
    }

    /** Shows the privacy options, here the form itself. */
    public static void c(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        new ConsentForm(ConsentManager.current()).show(activity, listener);
    }
}
