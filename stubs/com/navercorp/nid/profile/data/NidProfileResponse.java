/*
 * Stand-in for the Naver login SDK (com.navercorp.nid:oauth), which no registry here serves. There is no
 * Naver account behind it: nobody is signed in, so a login ends cancelled by the user and there is no token.
 */
package com.navercorp.nid.profile.data;

/** The profile call's answer. */
public class NidProfileResponse {
    private NidProfile profile;

    public NidProfile getProfile() {
        return profile;
    }
}
