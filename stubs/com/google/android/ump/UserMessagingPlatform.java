// Stand-in for the consent SDK's UserMessagingPlatform: it hands out a fresh consent information
// per call and keeps the last one. A form always loads, and the privacy options form is that form;
// both record consent on that last consent information.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform {
    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }

    private static ConsentInformation current;

    public static ConsentInformation getConsentInformation(Context context) {
        // Each call makes a fresh object with consent unset; the SDK returns one shared instance.
        current = new ConsentInformation();
        return current;
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener success,
                                       OnConsentFormLoadFailureListener failure) {
        success.onConsentFormLoadSuccess(new ConsentForm(current));
    }

    public static void showPrivacyOptionsForm(Activity activity,
                                              ConsentForm.OnConsentFormDismissedListener listener) {
        new ConsentForm(current).show(activity, listener);
    }
}
