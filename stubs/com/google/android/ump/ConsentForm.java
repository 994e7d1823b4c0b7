// Stand-in for the consent SDK's ConsentForm: showing it records consent as given on the
// consent info it belongs to and reports a dismissal with no error. It draws nothing.
package com.google.android.ump;

import android.app.Activity;

public class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    private final ConsentInformation info;

    ConsentForm(ConsentInformation info) {
        this.info = info;
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        if (info != null) {
            // Given with no prompt; the SDK waits for the user.
            info.recordConsent();
        }
        listener.onConsentFormDismissed(null);
    }
}
