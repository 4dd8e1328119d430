// Stand-in for play-services-ads' RewardedVideoAd (not in this build): loads at once (onRewardedVideoAdLoaded on the
// main looper); show() plays nothing and, on the main looper after it returns, opens, rewards and closes.
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    private RewardedVideoAdListener rewardedVideoAdListener;
    private boolean loaded;

    public RewardedVideoAdListener getRewardedVideoAdListener() { return rewardedVideoAdListener; }
    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) { rewardedVideoAdListener = listener; }
    public boolean isLoaded() { return loaded; }

    /**
     * The ad unit id and request are ignored, and onRewardedVideoAdFailedToLoad is never called,
     * where the real SDK fetches an ad over the network.
     */
    public void loadAd(String adUnitId, AdRequest request) {
        loaded = true;
        post(l -> l.onRewardedVideoAdLoaded());
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        post(l -> {
            l.onRewardedVideoAdOpened();
            l.onRewardedVideoStarted();
            l.onRewardedVideoCompleted();
            l.onRewarded(new RewardItem() {});
            l.onRewardedVideoAdClosed();
        });
    }

    private void post(java.util.function.Consumer<RewardedVideoAdListener> event) {
        new Handler(Looper.getMainLooper()).post(() -> { if (rewardedVideoAdListener != null) event.accept(rewardedVideoAdListener); });
    }
}
