/*
 * Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which no registry here
 * serves. There is no ad service behind it: every ad load ends in a no-fill failure.
 */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.AdLoadCallback;

/** Told whether an interstitial loaded. */
public abstract class InterstitialAdLoadCallback extends AdLoadCallback<InterstitialAd> {
}
