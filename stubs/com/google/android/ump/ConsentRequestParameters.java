// Stand-in for the consent SDK's ConsentRequestParameters: the settings of a consent info
// request, which the stand-in takes and ignores.
package com.google.android.ump;

public class ConsentRequestParameters {
    public static class Builder {
        public Builder setTagForUnderAgeOfConsent(boolean tag) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
