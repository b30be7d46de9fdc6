/* Stand-in for the Google Mobile Ads SDK (AdMob, not served here): no ad network; lets the app's ad code run. */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }
}
