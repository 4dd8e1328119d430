// Stand-in for play-services-ads' AdListener (not in this build).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {}
}
