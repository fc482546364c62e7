/*
 * Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which no registry here
 * serves. There is no ad service behind it: every ad load ends in a no-fill failure.
 */
package com.google.android.gms.ads;

/** Why an ad could not be loaded or shown. */
public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
