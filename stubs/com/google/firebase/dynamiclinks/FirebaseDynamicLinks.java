/*
 * Stand-in for Firebase Dynamic Links (com.google.firebase:firebase-dynamic-links), which no
 * registry here serves. Links are built locally: the long link carries the parameters in its query,
 * and the short link is the domain prefix plus a hash of the long link.
 */
package com.google.firebase.dynamiclinks;

/** Entry point for building dynamic links. */
public class FirebaseDynamicLinks {
    private static FirebaseDynamicLinks instance;

    public static synchronized FirebaseDynamicLinks getInstance() {
        if (instance == null) {
            instance = new FirebaseDynamicLinks();
        }
        return instance;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }
}
