/*
 * Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which no registry here
 * serves. There is no ad service behind it: every ad load ends in a no-fill failure.
 */
package com.google.android.gms.ads.rewardedinterstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

/** A loaded rewarded interstitial. None is ever loaded here, so none is ever shown. */
public abstract class RewardedInterstitialAd {
    /** Answers on the main thread with a no-fill failure. */
    public static void load(Context context, String adUnitId, AdRequest adRequest, final RewardedInterstitialAdLoadCallback loadCallback) {
        final LoadAdError error = new LoadAdError("No fill for ad unit " + adUnitId + ": no ad service is available");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loadCallback.onAdFailedToLoad(error);
            }
        });
    }

    public abstract RewardItem getRewardItem();

    public abstract void show(Activity activity, OnUserEarnedRewardListener listener);
}
