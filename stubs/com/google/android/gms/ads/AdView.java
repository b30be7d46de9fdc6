/* Stand-in for the Google Mobile Ads SDK (AdMob, not served here): no ad network; lets the app's ad code run. */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** A plain view of its ad size; it loads nothing. */
public class AdView extends View {
    private AdSize adSize = AdSize.BANNER;
    private String adUnitId = "";

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension((int) (adSize.widthDp * density), (int) (adSize.heightDp * density));
    }
}
