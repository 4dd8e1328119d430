// Stand-in for play-services-ads' InterstitialAd (not in this build): loads at once; show() closes the ad on the
// main looper after it returns, through the listener set by then.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {}

    public String getAdUnitId() { return adUnitId; }
    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }
    public AdListener getAdListener() { return adListener; }
    public void setAdListener(AdListener adListener) { this.adListener = adListener; }
    /**
     * This stub loads even when no ad unit ID was set, which the library refuses with an
     * exception.
     */
    public void loadAd(AdRequest request) { loaded = true; }
    public boolean isLoaded() { return loaded; }

    public void show() {
        if (!loaded) return;
        loaded = false;
        new Handler(Looper.getMainLooper()).post(() -> { if (adListener != null) adListener.onAdClosed(); });
    }
}
