package com.google.android.ump;

/** Stand-in for the UMP consent form (not served here): only its dismissal callback. */
public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
