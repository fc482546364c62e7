/*
 * Stand-in for the Kakao login SDK (com.kakao.sdk:v2-user), which no registry here serves. There is no
 * Kakao account behind it: nobody is signed in, so a login ends cancelled by the user and no user is found.
 */
package com.kakao.sdk.auth.model;

/** The tokens of a signed-in account. */
public class OAuthToken {
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }
}
