/* Stand-in for Google's User Messaging Platform (consent, not served here): a user to whom no consent form applies. */
package com.google.android.ump;

public class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
