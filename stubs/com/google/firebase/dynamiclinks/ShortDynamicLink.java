/*
 * Stand-in for Firebase Dynamic Links (com.google.firebase:firebase-dynamic-links), which no
 * registry here serves. Links are built locally: the long link carries the parameters in its query,
 * and the short link is the domain prefix plus a hash of the long link.
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

/** A shortened dynamic link. */
public interface ShortDynamicLink {
    /** How long the short link's path is: SHORT keeps it to 4 characters. */
    @interface Suffix {
        int SHORT = 2;
    }

    Uri getShortLink();
}
