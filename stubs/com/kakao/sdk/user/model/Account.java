/*
 * Stand-in for the Kakao login SDK (com.kakao.sdk:v2-user), which no registry here serves. There is no
 * Kakao account behind it: nobody is signed in, so a login ends cancelled by the user and no user is found.
 */
package com.kakao.sdk.user.model;

/** What the user agreed to share: the e-mail and the profile. */
public class Account {
    private String email;
    private Profile profile;

    public String getEmail() {
        return email;
    }

    public Profile getProfile() {
        return profile;
    }
}
