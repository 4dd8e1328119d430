// Stand-in for play-services-ads' MobileAds (not in this build): no ad network; settings are ignored.
package com.google.android.gms.ads;

import android.content.Context;
import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {}
    public static void setAppVolume(float volume) {}
    public static void setAppMuted(boolean muted) {}
    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) { return new RewardedVideoAd(); }
}
