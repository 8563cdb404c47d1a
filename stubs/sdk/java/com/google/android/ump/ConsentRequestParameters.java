package com.google.android.ump;

/** Stand-in for UMP's consent request parameters (not served here): there is no consent service to send them to. */
public class ConsentRequestParameters {
    public static final class Builder {
        public Builder setTagForUnderAgeOfConsent(boolean underAge) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
