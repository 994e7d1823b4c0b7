// Stand-in for the consent SDK's consent information (also known as v2.c_2): it answers as for
// a user who must give consent. The update always succeeds, a form is available, privacy
// options are required, and ads may be requested once a form has been shown.
package consent;

import android.app.Activity;

import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;

public class ConsentInfo {
    /** Privacy-options requirement status. */
    public enum c_3 {
        REQUIRED
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    private boolean consentGiven;

    ConsentInfo() {
    }

    /** Whether a consent form is available. */
    public boolean a() {
        return true;
    }

    /** Privacy-options requirement status. */
    public c_3 c() {
        return c_3.REQUIRED;
    }

    /** Whether ads may be requested: only after a form has been shown. */
    public boolean d() {
        return consentGiven;
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener success,
                                         OnConsentInfoUpdateFailureListener failure) {
        success.onConsentInfoUpdateSuccess();
    }

    /** Called by the stand-in ConsentForm when it is shown. */
    public void recordConsent() {
        consentGiven = true;
    }
}
