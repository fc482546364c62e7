/*
 * Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which no registry here
 * serves. There is no ad service behind it: every ad load ends in a no-fill failure.
 */
package com.google.android.gms.ads;

/** Told when a shown full-screen ad is closed or could not be shown. */
public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
