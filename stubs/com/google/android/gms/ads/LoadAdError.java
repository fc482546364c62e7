/*
 * Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which no registry here
 * serves. There is no ad service behind it: every ad load ends in a no-fill failure.
 */
package com.google.android.gms.ads;

/** Why an ad request failed to load. */
public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }
}
