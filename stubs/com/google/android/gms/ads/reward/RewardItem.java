// Stand-in for play-services-ads' RewardItem (not in this build); the app reads nothing from it.
package com.google.android.gms.ads.reward;

/**
 * Declares no getType or getAmount, unlike the real interface.
 */
public interface RewardItem {}
