/* Stand-in for the Google Mobile Ads SDK (AdMob, not served here): no ad network; lets the app's ad code run. */
package com.google.ads.mediation.admob;

/** Names the AdMob network when extras (such as npa) are added to a request. */
public class AdMobAdapter {
}
